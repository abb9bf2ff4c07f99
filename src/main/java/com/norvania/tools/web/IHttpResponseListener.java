package com.norvania.tools.web;

/**
 * 网络请求状态监听器
 * 需要返回信息状态监听器，需要请实现此接口重写函数，
 * 一般由{@link HttpConnectionHelper}在执行请求时调用 */
public interface IHttpResponseListener {

	/**
	 * HttpResponse返回时调用
	 */
	void onReceiveResponseSucceed();
	
	/**
	 * 返回数据解析成功时调用
	 */
	void onParseResponseSucceed();
	
}
