package com.norvania.tools.web;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * 网络请求类，可以添加head，和设置请求体entity
 */
public class HttpRequest {

    //-----------------------Members------------------------

	/** 请求的head数据 */
	protected List<Header> mHeaders;
	
	/** 请求体的内容(作为POST数据) */
    protected HttpEntity mEntity;

    //-----------------------Methods------------------------

	/**
	 * 添加请求头，一个{@link HttpRequest}类可以添加多项
	 * @param key 键值
	 * @param value 对象值
	 * @throws IllegalArgumentException
	 */
	public void addHeader(String key, String value){
		// The list is created lazily, so getHeaders() returns null until the first header is
		// added. Repeated keys are all kept, in the order they were added.
		if(mHeaders == null){
			mHeaders = new LinkedList<Header>();
		}
		BasicHeader header =  new BasicHeader(key, value);
		mHeaders.add(header);
	}

    /**
     * 获取请求头的数据List
     * @return 返回请求头List数据
     */
    public List<Header> getHeaders(){
        return mHeaders;
    }
    
    /**
     * 设置请求的实体数据
     * @param entity 为继承{@link HttpEntity}的类的实例
     */
    public void setEntity(HttpEntity entity){
    	// The entity is attached only to POST requests. GET ignores it.
    	mEntity = entity;
    }
    
    /**
     * 获取继承自{@link HttpEntity}的实例对象
     * @return 返回请求实体数据
     */
    public HttpEntity getEntity(){
    	return mEntity;
    }
}
