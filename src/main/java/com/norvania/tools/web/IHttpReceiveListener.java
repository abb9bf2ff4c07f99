package com.norvania.tools.web;

/**
 * 需要返回信息监听器，需要请实现此接口重写函数，
 * 一般由{@link HttpConnectionHelper#executeRequestAsync(android.content.Context, String, HttpRequest, String, Class, IHttpReceiveListener)}调用 */
public interface IHttpReceiveListener {
	
	/**
	 * 当没有网络或者请求出错、服务器状态码错误的时候调用，会返回错误信息
	 * @param exception 出错的信息抛出
	 */
	void onError(Exception exception);
	
	/**
	 * 当服务器请求成功返回时调用，会返回请求参数和服务器返回的相应
	 * @param request 请求的参数
	 * @param response 服务器返回的结果
	 */
	void onReceive(HttpRequest request, HttpResponse response);
	
}
