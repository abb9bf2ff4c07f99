package com.norvania.tools.web;

import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.library.json.JsonUtil;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Http网络服务返回时信息的封装类，
 * {@link #mStatusCode}为服务器返回的StatusCode、<br>
 * {@link #mHeaders}为服务器返回的Header、<br>
 * {@link #mBytesEntity}为服务器返回的实体数据. */
public class HttpResponse {

	/** HttpEntity存入的数据 */
	protected byte[] mBytesEntity;
	
	/** 返回的header数据 */
	protected List<Header> mHeaders;
	
	/** 服务器返回的状态码 */
	protected int mStatusCode;
	
    //------------------------成员方法------------------------
	
	/**
	 * 解析方法，空的方法，需要自己去实现，解析{@link #mBytesEntity}的数据，在请求成功返回后调用
	 * @throws UnParseableResponseDataException 当解析失败时会抛出此异常
	 */
    public void parse() throws UnParseableResponseDataException {
    };
    
    /**
	 * 添加返回头,一般在请求返回时由{@link HttpConnectionHelper}调用
	 * @param key 键值
	 * @param value 对象值
	 * @throws IllegalArgumentException
	 */
	public void addHeader(String key, String value){
		// The list is created lazily. When a response repeats a header, each occurrence is kept in
		// the order received.
		if(mHeaders == null){
			mHeaders = new LinkedList<Header>();
		}
		BasicHeader header =  new BasicHeader(key, value);
		mHeaders.add(header);
	}
    
    /**
     * 设置返回头的List数据
     * @param headers List类的字段
     */
    public void setHeaders(List<Header> headers){
    	// This replaces the list by reference, including any headers already added with addHeader.
    	mHeaders = headers;
    }

    /**
     * 获取返回头的List
     * @return 返回头List数据
     */
    public List<Header> getHeaders(){
        return mHeaders;
    }
    
    /**
     * 设置返回的实体数据byte[],一般在请求返回时由{@link HttpConnectionHelper}赋值
     * @param array 数组类
     */
    public void setBytesEntity(byte[] array){
    	// This is set, and parse() called, only for status 200. For other statuses it stays null.
    	mBytesEntity = array;
    }
    
    /**
     * 得到返回实体的原始byte[]数据
     * @return 数组类
     */
    public byte[] getBytesEntity(){
    	return mBytesEntity;
    }
    
    /**
     * 得到请求返回的状态码
     * @return 返回状态码
     */
    public int getStatusCode(){
    	return mStatusCode;
    }
    
    /**
     * 设置状态码，一般在请求返回时由{@link HttpConnectionHelper}设置
     * @param statusCode 返回状态码
     */
    public void setStatusCode(int statusCode){
    	mStatusCode = statusCode;
    }
    
    /**
     * 直接得到Json字符串
     * @return 返回json字符串数据,没有实体数据时返回null
     */
    public String getJson(){
    	// The bytes are decoded with the platform default charset, not a charset taken from the
    	// response headers.
    	return mBytesEntity == null ? null : new String(mBytesEntity);
    }
    
    /**
     * 根据指定类型去解析{@link #mBytesEntity}的数据，返回指定类型的实例,泛型，需要指明返回的Class类型
     * @param cls 返回的Class类型
     * @return 返回指定类型的实例
     * @throws Exception 解析出错时抛出
     */
    public <T> T toModel(Class<T> cls) throws Exception{
    	// When there is no body, getJson() yields null, and that null is passed to
    	// JsonUtil.fromJson.
    	return JsonUtil.fromJson(getJson(), cls);
    }
    
    /**
     * 根据指定类型去解析{@link #mBytesEntity}的数据，返回指定的对象类型如List等,泛型
     * @param type 返回的Type类型，如List<Class>、Map<Object>等
     * @return 返回指定类型的实例
     * @throws Exception 解析出错时抛出
     */
    public <T> T toModelList(Type type) throws Exception{
    	// Use this with a generic Type, such as a List of a model class, where a Class object
    	// cannot express the element type.
    	return JsonUtil.fromJson(getJson(), type);
    }

}
