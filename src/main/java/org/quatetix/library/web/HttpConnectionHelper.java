/*
 * Singleton wrapper around HTTP GET and POST. The overloads fill in the configured server URL and
 * response class, then go to executeRequest (blocking, one attempt) or executeRequestAsync (a
 * background task that retries). Both paths first need a connected network from getNetworkStatus.
 * doExecuteRequest then builds the Apache request and copies headers and entity from an
 * HttpRequest. It runs the request through HttpClient and fills a new HttpResponse with status,
 * headers and body before calling its parse(). Settings on the shared instance (URL, timeout,
 * retry count, default response class) apply to every later call from any caller.
 */
package org.quatetix.library.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.quatetix.library.async.PlusAsyncTask;
import com.norvania.tools.log.Log;
import org.quatetix.library.web.exception.HttpException;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.library.web.exception.UnParseableResponseDataException;

/**
 * 功能描述：<br>
 * Http请求封装工具类，同时需构造HttpRequest和HttpResponse，
 * 开发者只需要关注于HttpRequest和HttpResponse的转换<br>
 * 
 * 
 */
public class HttpConnectionHelper {

    /** 保证单例 */
    private static HttpConnectionHelper mHttpConnectionHelper;

    /**
     * Default target for the overloads without a url argument; it stays empty until setServerUrl
     * is called.
     */
    private String mServerUrl = "";
    /**
     * Number of attempts the async task makes; setMaxConnectCount never lets it drop below 3.
     */
    private int mConnectCount = 3;
    /**
     * Passed unchanged to HttpClient.newInstance on every request, and 0 until setTimeOut is
     * called.
     */
    private int mTimeOut;
    private Class<? extends HttpRequest> mRequestClass;
    /**
     * Fallback response type when a call passes a null responseClass. It is instantiated by
     * reflection on every request, so it needs an accessible no-argument constructor.
     */
    private Class<? extends HttpResponse> mResponseClass;

    /**
     * 构造方法
     */
    private HttpConnectionHelper() {
    }

    /**
     * 为这个helper类配置一个标准的request和response的类， 这样以后就都可以用这个request或者response的子类了
     * 采用子类实质应该是等同于对于这个request或者response的类型的解析 此设置，可以在application的时候完成
     * 
     * @param requestKlass
     *            request的class
     * @param responseKlass
     *            response的class
     */
    public void setClass(Class<? extends HttpRequest> requestKlass,
            Class<? extends HttpResponse> responseKlass) {
        mRequestClass = requestKlass;
        // A null responseKlass makes calls without an explicit class fall back to a plain
        // HttpResponse, whose parse() does nothing.
        mResponseClass = responseKlass;
    }

    /**
     * 获取HttpConnectionHelper单例，先初始化再获取
     * @return
     */
    public static synchronized HttpConnectionHelper getInstance() {
        // Created lazily under the class lock, so concurrent first calls still share one instance.
        if (mHttpConnectionHelper == null) {
            mHttpConnectionHelper = new HttpConnectionHelper();
        }
        return mHttpConnectionHelper;
    }

    /**
     * 设置重连的最大次数
     * 
     * @param count
     */
    public void setMaxConnectCount(int count) {
        // Example: 1 becomes 3 and 5 stays 5; any value below the default is raised to it.
        mConnectCount = count < 3 ? 3 : count;
    }

    /**
     * 创建服务器链接地址
     * 
     * @param serverUrl
     *            服务器地址
     */
    public void setServerUrl(String serverUrl) {
        this.mServerUrl = serverUrl;
    }

    /**
     * 设置超时时间
     * 
     * @param timeout
     */
    public void setTimeOut(int timeout) {
        mTimeOut = timeout;
    }

    /**
     * get方式请求服务器
     * 
     * @param request
     *            请求数据内部装有服务器返回的重要数据类型，以及返回response的类型
     * 
     * @return 返回的数据类型
     * @throws NetworkDisconnectedExecption 网络不可用
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     */
    public HttpResponse get(Context context, HttpRequest request)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        // A null responseClass leaves the choice to doExecuteRequest: the class from setClass if
        // set, otherwise a plain HttpResponse.
        return get(context, request, null);
    }

    /**
     * get方式请求服务器
     * 
     * @param request
     *            请求数据
     * @param responseClass
     *            将要解析的xml为那个class，例如StoriesResponse.class,单独定制
     * @return 返回的数据类型
     * @throws UnParseableResponseDataException 解析失败
     * @throws HttpException HTTP请求异常
     * @throws IOException IO异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse get(Context context, HttpRequest request,
            Class<? extends HttpResponse> responseClass)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        // Reads mServerUrl at call time, so a later setServerUrl affects only later calls.
        return get(context, mServerUrl, request, responseClass);
    }

    /**
     * get方式请求服务器
     * 
     * @param url
     *            单独定制url来覆盖通过setServerUrl()生成的url
     * @param request
     *            请求数据
     * @param responseClass
     *            将要解析的xml为那个class，例如StoriesResponse.class,单独定制
     * @return 返回的数据类型
     * @throws UnParseableResponseDataException 解析失败
     * @throws HttpException HTTP请求异常
     * @throws IOException IO异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse get(Context context, String url, HttpRequest request,
            Class<? extends HttpResponse> responseClass)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        // The synchronous path makes a single attempt with no retry; any failure surfaces as one
        // of the declared exceptions.
        return executeRequest(context, url, request, HttpGet.METHOD_NAME, responseClass);
    }

    /**
     * get方式异步请求服务器
     * 
     * @param request
     *            请求数据内部装有服务器返回的重要数据类型，以及返回response的类型
     * ，例如StoriesResponse.class
     * @param listener
     *            异步结果回调函数
     */
    public void getAsync(Context context, HttpRequest request, IHttpReceiveListener listener) {
        getAsync(context, request, null, listener);
    }

    /**
     * get方式异步请求服务器
     * 
     * @param request
     *            请求数据内部装有服务器返回的重要数据类型，以及返回response的类型
     * @param responseClass 将要解析的xml为那个class
     * @param listener
     *            异步结果回调函数
     */
    public void getAsync(Context context, HttpRequest request,
            Class<? extends HttpResponse> responseClass, IHttpReceiveListener listener) {
        getAsync(context, mServerUrl, request, responseClass, listener);
    }

    /**
     * get方式异步请求服务器
     * 
     * @param url
     *            单独定制url来覆盖通过setServerUrl()生成的url
     * @param request
     *            请求数据内部装有服务器返回的重要数据类型，以及返回response的类型
     * @param responseClass 将要解析的xml为那个class
     * @param listener
     *            异步结果回调函数
     */
    public void getAsync(Context context, String url, HttpRequest request,
            Class<? extends HttpResponse> responseClass, IHttpReceiveListener listener) {
        // Returns at once. The outcome reaches only the listener, so with a null listener it is
        // dropped.
        executeRequestAsync(context, url, request, HttpGet.METHOD_NAME, responseClass, listener);
    }

    /**
     * post方式请求服务器
     * 
     * @param request
     *            请求数据内部装有服务器返回的重要数据类型，以及返回response的类型
     * @return
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse post(Context context, HttpRequest request)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        return post(context, request, null);
    }

    /**
     * post方式请求服务器
     * 
     * @param request
     *            请求数据
     * @param responseClass
     *            将要解析的xml为那个class，例如StoriesResponse.class,单独定制
     * @return
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse post(Context context, HttpRequest request,
            Class<? extends HttpResponse> responseClass)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        return post(context, mServerUrl, request, responseClass);
    }

    /**
     * post方式请求服务器
     * 
     * @param url
     *            单独定制的url来覆盖通过setServerUrl()生成的url
     * @param request
     * @param responseClass
     * @return
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse post(Context context, String url, HttpRequest request,
            Class<? extends HttpResponse> responseClass)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {
        // Same pipeline as get; only the method name differs, and it decides in doExecuteRequest
        // whether the request entity is sent as the body.
        return executeRequest(context, url, request, HttpPost.METHOD_NAME, responseClass);
    }

    /**
     * post方式异步请求服务器
     * 
     * @param request
     *            请求数据
     * @param listener
     *            异步结果回调函数
     */
    public void postAsync(Context context, HttpRequest request, IHttpReceiveListener listener) {
        postAsync(context, request, null, listener);
    }

    /**
     * post方式异步请求服务器
     * 
     * @param request
     *            请求数据
     * @param responseClass
     *            服务器返回的response类型，通过解析xml获得
     * @param listener
     *            异步结果回调函数
     */
    public void postAsync(Context context, HttpRequest request,
            Class<? extends HttpResponse> responseClass, IHttpReceiveListener listener) {
        postAsync(context, mServerUrl, request, responseClass, listener);
    }

    /**
     * post方式异步请求服务器
     * 
     * @param url
     *            单独定制url来覆盖通过setServerUrl()生成的url
     * @param request
     *            请求数据
     * @param responseClass
     *            服务器返回的response类型，通过解析xml获得
     * @param listener
     *            异步结果回调函数
     */
    public void postAsync(Context context, String url, HttpRequest request,
            Class<? extends HttpResponse> responseClass, IHttpReceiveListener listener) {
        executeRequestAsync(context, url, request, HttpPost.METHOD_NAME, responseClass, listener);
    }

    // **************************************************************
    //
    // 以下是底层请求实现
    //
    // **************************************************************

    /**
     * 使http请求
     * 
     * @param url
     *            服务器的url
     * @param httpRequest
     *            返回请求类型
     * @param methodName
     *            请求方法
     * @param responseClass
     *            服务器返回的response类型，通过解析xml获得
     * @return 服务器返回的数据类型
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     * @throws NetworkDisconnectedExecption 网络不可用
     */
    public HttpResponse executeRequest(Context context, String url, HttpRequest httpRequest,
            String methodName, Class<? extends HttpResponse> responseClass)
            throws NetworkDisconnectedExecption, UnParseableResponseDataException,
            IOException, HttpException {

        // A null result means no connected network, and a null context counts as that too. This is
        // reported before any response object or request is built.
        NetworkInfo status = getNetworkStatus(context);
        if (status == null) {
            throw new NetworkDisconnectedExecption("Network Disconnected!");
        } else {
            return doExecuteRequest(url, httpRequest, methodName, null, responseClass);
        }
    }

    /**
     * 执行http异步请求
     * 
     * @param httpRequest
     *            返回请求类型
     * @param methodName
     *            请求方法
     * @param responseClass
     *            服务器返回的response类型，通过解析xml获得
     * @param listener
     *            异步结果返回函数
     */
    public void executeRequestAsync(Context context, String url, HttpRequest httpRequest,
            String methodName, Class<? extends HttpResponse> responseClass,
            IHttpReceiveListener listener) {

        // Here the network failure is reported to the listener directly on the calling thread,
        // before any task starts.
        NetworkInfo status = getNetworkStatus(context);
        if (status == null) {
            if (listener != null) {
                listener.onError(new NetworkDisconnectedExecption("Network Disconnected!"));
            }
        } else {
            // The leading null is the task id; the task reads the arguments after it from index 0.
            new HttpRequsetTask().execute(null, url, httpRequest, listener, methodName,
                    responseClass);

        }
    }

    /**
     * 执行http请求
     * 
     * @param url
     *            服务器的url
     * @param httpRequest
     *            返回请求类型
     * @param methodName
     *            请求方法
     * @param listener
     *            操作回调
     * @param responseClass
     *            服务器返回的response类型，通过解析xml获得
     * @return 服务器返回的数据类型
     * @throws UnParseableResponseDataException 解析失败
     * @throws IOException IO异常
     * @throws HttpException HTTP请求异常
     */
    @SuppressWarnings("resource")
    private HttpResponse doExecuteRequest(String url, HttpRequest httpRequest, String methodName,
            IHttpResponseListener listener, Class<? extends HttpResponse> responseClass)
            throws IOException, UnParseableResponseDataException, HttpException {
        // Picks the response type in this order: the per-call class, then the default from
        // setClass, then a plain HttpResponse. Reflection failures become
        // UnParseableResponseDataException before any network traffic.
        HttpResponse resultResponse = null;

        // 由子类构造出我们需要的类型
        try {
            if (responseClass != null) {
                resultResponse = responseClass.newInstance();
            } else if (mResponseClass != null) {
                resultResponse = mResponseClass.newInstance();
            } else {
                Log.LOG_W(this, "responseClass is null");
                resultResponse = new HttpResponse();
            }
        } catch (IllegalAccessException e) {
            throw new UnParseableResponseDataException(e.toString());
        } catch (InstantiationException e) {
            throw new UnParseableResponseDataException(e.toString());
        }

        // Declared outside the try so that the finally block can release whatever was created,
        // even if execution fails midway.
        HttpUriRequest httpUriRequest = null;
        HttpClient client = null;
        try {
            // 构造请求类型
            if (HttpPost.METHOD_NAME.equals(methodName)) {
                httpUriRequest = new HttpPost(url);
                HttpEntity entity = httpRequest.getEntity();
                if (entity != null) {
                    ((HttpPost) httpUriRequest).setEntity(entity);
                }
            } else if (HttpGet.METHOD_NAME.equals(methodName)) {
                httpUriRequest = new HttpGet(url);
            }

            // A new client is made for each call and closed in finally, so nothing is shared
            // between requests.
            client = HttpClient.newInstance(mTimeOut);
            // 设置headers信息
            if (httpRequest.getHeaders() != null) {
                // setHeader overwrites an earlier header of the same name, so duplicate names
                // added to the HttpRequest end up with only the last value.
                for (Header httpHead : httpRequest.getHeaders()) {
                    httpUriRequest.setHeader(httpHead);
                }
            }

            // 执行请求
            org.apache.http.HttpResponse httpResponse = client.execute(httpUriRequest);
            if (httpResponse != null) {
                if (listener != null) {
                    listener.onReceiveResponseSucceed();
                }
            }

            // Only 200 counts as success; a 201 or 304, for example, ends in an HttpException with
            // code -6.
            int status = httpResponse.getStatusLine().getStatusCode();
            // Status and all response headers are copied before the status check, but on a non-200
            // status the exception means the caller never receives this object.
            resultResponse.setStatusCode(status);
            for (Header head : httpResponse.getAllHeaders()) {
                resultResponse.addHeader(head.getName(), head.getValue());
            }

            // 判断是否请求成功
            if (status == HttpStatus.SC_OK) {

                HttpEntity httpEntity = httpResponse.getEntity();
                byte[] bytesEntity = null;
                // The whole body is buffered in memory before parse(), so a subclass can read it
                // there through getBytesEntity or getJson.
                bytesEntity = EntityUtils.toByteArray(httpEntity);
                // 设置返回的entity
                resultResponse.setBytesEntity(bytesEntity);

                // 解析结果
                resultResponse.parse();
                if (listener != null) {
                    listener.onParseResponseSucceed();
                }

            } else {
                Log.LOG_E(this, "server error: statusCode=", status);
                // Thrown inside the try, so the finally cleanup still runs, and the async task
                // catches it like any other failure.
                throw new HttpException(-6,
                        "server status code error, code=" + status);
            }

            // 抛弃异常处理，异常交给外面处理
        } finally {
            // 关闭请求与请求客户端
            if (httpUriRequest != null) {
                // Called on success and failure alike; on success the body has already been read
                // into memory.
                httpUriRequest.abort();
            }
            if (client != null) {
                client.close();
            }
        }

        // Reached only for status 200 after parse() completed without throwing.
        return resultResponse;
    }

    /**
     * 采用异步任务加载方式
     */
    private class HttpRequsetTask extends PlusAsyncTask {

        /** 成功执行 */
        private static final int STATE_SUCCEED = 1;
        /** 执行异常 */
        private static final int STATE_ERROR = 2;

        /**
         * Reads its arguments by fixed index in the order url, request, listener, method name,
         * response class, casting each one.
         */
        @Override
        public Object doInBackground(Object... params) {
            String url = (String) params[0];
            HttpRequest httpRequest = (HttpRequest) params[1];
            IHttpReceiveListener listener = (IHttpReceiveListener) params[2];
            String methodName = (String) params[3];
            Class<? extends HttpResponse> responseClass = (Class<? extends HttpResponse>) params[4];

            // Retries only on exceptions, and each run publishes a result once. Example: with
            // mConnectCount 3, two IOExceptions followed by a 200 publish success; three failures
            // publish the third exception.
            for (int i = 0; i < mConnectCount; i++) {
                try {
                    HttpResponse httpResponse = doExecuteRequest(url, httpRequest,
                            methodName, null, responseClass);
                    // doExecuteRequest throws on every non-200 status, so those statuses also go
                    // through the catch block and are retried.
                    if (httpResponse.getStatusCode() == HttpStatus.SC_OK) {
                        publishProgress(STATE_SUCCEED, httpRequest, httpResponse, listener);
                        break;
                    } else {
                        publishProgress(STATE_ERROR, httpRequest, null, listener,
                                new HttpException(-6, 
                                        "server status code error, code=" 
                                        + httpResponse.getStatusCode()));
                        break;
                    }
                } catch (Exception e) {
                    // Earlier failed attempts are swallowed without logging; only the final one is
                    // logged and passed on.
                    if ((i + 1) == mConnectCount) {
                        Log.LOG_W(this, "HttpConnection Retry Error:", e.getClass().getSimpleName());
                        publishProgress(STATE_ERROR, httpRequest, null, listener, e);
                    }
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Object... params) {
            super.onProgressUpdate(params);
            // Index 4 holds the exception only for STATE_ERROR; a success publish carries just
            // four entries.
            int status = (Integer) params[0];
            HttpRequest httpRequest = (HttpRequest) params[1];
            HttpResponse response = (HttpResponse) params[2];
            IHttpReceiveListener listener = (IHttpReceiveListener) params[3];
            Exception e = null;
            if (STATE_ERROR == status) {
                e = (Exception) params[4];
            }
            // A response takes priority over an exception; if neither is present, a generic
            // HttpException with code -1 goes to onError.
            if (listener != null) {
                if (response != null) {
                    listener.onReceive(httpRequest, response);
                } else if (e != null) {
                    listener.onError(e);
                } else {
                    listener.onError(new HttpException(-1, "http error"));
                }
            }
        }
    }

    // **************************************************************
    //
    // 一些网络判断的内部函数
    //
    // **************************************************************

    private NetworkInfo getNetworkStatus(Context context) {
        // Any connected interface counts, and callers only test the result against null, never
        // inspecting which network it is.
        if (context != null) {
            // 检查网络
            ConnectivityManager conMan = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            for (NetworkInfo info : conMan.getAllNetworkInfo()) {
                if (info.isConnected()) {
                    return info;
                }
            }
            return null;
        }
        return null;
    }
}
