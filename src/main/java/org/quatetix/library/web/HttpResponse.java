/*
 * Result object that HttpConnectionHelper fills with status, headers and raw body before calling
 * parse(). Subclasses override parse(), and they or callers can turn the body into models through
 * getJson and JsonUtil.
 */
package org.quatetix.library.web;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.web.exception.UnParseableResponseDataException;

/**
 * 功能描述：<br>
 * HTTP请求返回信息
 */
public class HttpResponse {
    /** 头信息 */
    protected List<Header> mHeaders;
    /** 返回状态码 */
    protected int mStatusCode;
    /** 二进制主体信息 */
    protected byte[] mBytesEntity;

    /**
     * 简单的数据类型，使用gson进行解析
     * 稍微复杂的数据类型，重载此函数
     * @throws UnParseableResponseDataException 数据异常
     */
    public void parse() throws UnParseableResponseDataException {
        // 由子类重新定义
    }

    /**
     * 为服务器添加头信息
     * @param name 头信息名称
     * @param value 头信息主体
     */
    public void addHeader(String name, String value) {
        // Created lazily, so getHeaders returns null for a response with no headers added.
        if (mHeaders == null) {
            mHeaders = new LinkedList<Header>();
        }
        mHeaders.add(new BasicHeader(name, value));
    }

    public void setHeaders(List<Header> headers) {
        mHeaders = headers;
    }

    public List<Header> getHeaders() {
        return mHeaders;
    }

    /**
     * 获取头name的对应的value值
     * @param name 头名称
     * @return 头名称对应值
     */
    public String getHeadValue(String name) {
        String value = null;
        if (name != null && mHeaders != null && !mHeaders.isEmpty()) {
            for (Header head : mHeaders) {
                // Exact, case-sensitive match with no break, so the last header of that name wins;
                // two headers named X with values a and b yield b.
                if (head.getName().equals(name)) {
                    value = head.getValue();
                }
            }
        }
        return value;
    }

    public void setBytesEntity(byte[] entity) {
        mBytesEntity = entity;
    }

    public byte[] getBytesEntity() {
        return mBytesEntity;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * 获取服务器返回的数据的json格式字符串
     * @return json格式字符串
     */
    public String getJson() {
        // Decodes with the platform default charset, not a charset declared in the response
        // headers.
        return (mBytesEntity == null) ? null : new String(mBytesEntity);
    }

    /**
     * 取得目标类型，进行解析
     * @param klass 要解析目标类型
     * @return 解析后的数据
     * @throws Exception 解析异常
     */
    public <T> T toModel(Class<T> klass) throws Exception {
        // With no body, getJson yields null and that null is what JsonUtil.fromJson receives.
        return JsonUtil.fromJson(getJson(), klass);
    }

    /**
     * 取得数组型的目标类型，进行解析
     * @param type 数组型的目标类型
     * @return 解析后的数据
     * @throws Exception 解析异常
     */
    public <T> T toModelList(Type type) throws Exception {
        return JsonUtil.fromJson(getJson(), type);
    }
}
