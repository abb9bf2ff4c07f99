/*
 * Holds the headers and optional body that HttpConnectionHelper applies to an outgoing request;
 * the body is sent only for POST.
 */
package org.quatetix.library.web;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 功能描述：<br>
 * HTTP请求信息
 */
public class HttpRequest {
    /** headers信息 */
    protected List<Header> mHeaders;

    protected HttpEntity mEntity;

    /**
     * 为服务器添加头部信息
     * @param name 头信息名
     * @param value 头信息值
     */
    public void addHeader(String name, String value) {
        // The list is created on the first addHeader, so getHeaders returns null until then, and
        // the sender checks for that.
        if (mHeaders == null) {
            mHeaders = new LinkedList<Header>();
        }
        mHeaders.add(new BasicHeader(name, value));
    }

    /**
     * 获取头信息
     * @return 头信息
     */
    public List<Header> getHeaders() {
        return mHeaders;
    }

    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }

    public HttpEntity getEntity() {
        return mEntity;
    }
}
