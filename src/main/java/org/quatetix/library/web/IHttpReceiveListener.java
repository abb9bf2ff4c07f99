package org.quatetix.library.web;

/**
 * 功能描述：<br>
 * HTTP 接收监听器
 */
public interface IHttpReceiveListener {

    /**
     * 接收数据完成
     * 
     * @param request
     *            请求内容
     * @param response
     *            收到的数据类型
     */
    public void onReceive(HttpRequest request, HttpResponse response);

    /**
     * HTTP请求过程异常处理
     * @param e 异常内容
     */
    public void onError(Exception e);

}
