package org.quatetix.library.web;

/**
 * 功能描述：<br>
 * HTTP 接收响应监听器
 */
public interface IHttpResponseListener {

    /**
     * 接收到服务器响应时
     */
    public void onReceiveResponseSucceed();

    /**
     * 接收到之后解析数据成功
     */
    public void onParseResponseSucceed();

}
