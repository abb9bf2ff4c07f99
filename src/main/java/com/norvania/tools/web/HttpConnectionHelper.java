package com.norvania.tools.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norvania.tools.async.PlusAsyncTask;
import com.norvania.tools.log.Log;
import org.quatetix.library.web.exception.HttpException;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.library.web.HttpClient;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * 对HttpConnection进行封装的Helper类，包含了同步和异步的网络请求方法,
 * 可以直接在非UI线程调用，也提供了异步调用的接口，<br>
 * 在异步调用时响应一般是在UI线程响应。<br>
 * 可最大可能出错重连的次数{@link #setMaxConnectCount(int)}, */
public class HttpConnectionHelper{
    //------------------------Static变量------------------------
	private static HttpConnectionHelper mHttpConnectionHelper;
	
    //------------------------成员变量------------------------
	private String mServerUrl = "";
	
	/** 最大重连计数 */
	private int mConnectCount = 3;
	
	/**超时时间 */
    private int mTimeOut;
    
    /**设置的请求类(继承自HttpRequest的类) */
    private Class<? extends HttpRequest> mRequestClass;
    
    /**设置的响应类(继承自HttpResponse的类) */
    private Class<? extends HttpResponse> mResponseClass;
    
    //------------------------构造函数------------------------
    
	/**
	 * 构造函数,私有，为了唯一性
	 */
	private HttpConnectionHelper() {
	}
	
	/**
	 * 设置Http访问时的类
	 * @param reqClass 请求类
	 * @param respClass 响应类
	 */
	public void setClass(Class<? extends HttpRequest> reqClass, Class<? extends HttpResponse> respClass){
		// Both may be null. A non-null responseClass passed per call takes precedence over
		// mResponseClass. If neither is set, the plain HttpResponse is used.
		mRequestClass = reqClass;
		mResponseClass = respClass;
	}
    
    /**
	 * 获取一份{@link HttpConnectionHelper}的对象，为单例方式
	 * @return 一份{@link HttpConnectionHelper}的对象
	 */
    public static synchronized HttpConnectionHelper getInstance(){
        // The instance is created lazily under the class lock. Every setter below changes state
        // shared by all callers of this singleton.
        if(mHttpConnectionHelper == null){
        	mHttpConnectionHelper = new HttpConnectionHelper();
        }
        return mHttpConnectionHelper;
    }
    
    
    //------------------------成员方法------------------------
    
    /**
	 * 设置最大出错的重连次数，默认为3次，小于3时按3次处理
	 * @param connectCount 最大出错的重连次数
	 */
    public void setMaxConnectCount(int connectCount){
    	// The value is clamped to a minimum of 3. For example, 1 becomes 3 and 5 stays 5. The
    	// async task makes at most this many attempts.
    	mConnectCount = connectCount < 3 ? 3 : connectCount;
    }
    
    /**
     * 设置Server的URL,使用不带URL参数的get或post方法时使用此地址
     * @param url 存储服务器的URL
     */
    public void setServerUrl(String url){
    	// An empty string is kept as given. This is the URL used by every overload without a
    	// serverUrl parameter.
    	mServerUrl = url;
    }
    
    /**
     * 设置响应的超时时间
     * @param timeOut 响应的超时时间
     */
    public void setTimeOut(int timeOut){
    	// This value is passed to HttpClient.newInstance on each request. If it is never set, it
    	// stays at the int default of 0.
    	mTimeOut = timeOut;
    }
    
    //------------------------get方法------------------------
    
    /**
     * {@link #get(Context, String, HttpRequest, Class)}<br>
     * 同步方法，这里不分格式的，默认使用设置的响应类.
     * @param context 上下文对象
     * @param httpRequest http请求的内容
     * @return 返回{@link HttpResponse}
     * @throws NetworkDisconnectedExecption 当网络不可用时会抛出此自定义异常
     * @throws UnParseableResponseDataException 当返回的内容不能被解析时抛出此异常
     * @throws IOException 当{@link #executeRequest(Context, String, HttpRequest, String, Class)}执行错误时抛出此异常
     */
	public HttpResponse get(Context context, HttpRequest httpRequest)
			throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
		// A null responseClass falls back to mResponseClass, as resolved in doExecuteRequest.
		return get(context, httpRequest, null);
	}
	
	/**
	 * {@link #get(Context, String, HttpRequest, Class)}<br>
	 * 同步方法,服务器地址为已设置的地址,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
	 * @param context 上下文对象
	 * @param httpRequest 请求内容继承自HttpRequest的类
	 * @param responseClass 返回响应类,继承自HttpResponse类
	 * @return 返回响应类{@link HttpResponse}的子类
	 * @throws NetworkDisconnectedExecption
	 * @throws UnParseableResponseDataException
	 * @throws IOException
	 */
	public HttpResponse get(Context context, HttpRequest httpRequest, Class<? extends HttpResponse> responseClass)
			throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
		return get(context, mServerUrl, httpRequest, responseClass);
	}
	
    /**
     * 同步方法，如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param serverUrl 连接的服务器地址
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @return 返回不同类型的HttpResponse类
     * @throws NetworkDisconnectedExecption
     * @throws UnParseableResponseDataException
     * @throws IOException
     */
    public HttpResponse get(Context context, String serverUrl,
    		HttpRequest httpRequest, Class<? extends HttpResponse> responseClass)
    				throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
        return executeRequest(context, serverUrl, httpRequest,
        		                   "GET", responseClass);
    }
    
    /**
     * {@link #getAsync(Context, HttpRequest, Class, IHttpReceiveListener)}<br>
     * 异步方法，这里不分格式的，默认使用设置的响应类.
     * @param context 上下文对象
     * @param httpRequest http请求的内容
     * @param receiveListener 返回监听器
     */
    public void getAsync(Context context, HttpRequest httpRequest, IHttpReceiveListener receiveListener){
    	getAsync(context, httpRequest, null, receiveListener);
    }
    
    /**
     * {@link #getAsync(Context, String, HttpRequest, Class, IHttpReceiveListener)}<br>
     * 异步方法,服务器地址为已设置的地址,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @param receiveListener 返回监听器
     */
    public void getAsync(Context context, HttpRequest httpRequest,
    		Class<? extends HttpResponse> responseClass, IHttpReceiveListener receiveListener){
    	getAsync(context, mServerUrl, httpRequest, responseClass, receiveListener);
    }
    
    /**
     * 异步方法,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param serverUrl 连接的服务器地址
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @param receiveListener 返回监听器
     */
    public void getAsync(Context context, String serverUrl,
    		HttpRequest httpRequest, Class<? extends HttpResponse> responseClass,
    		IHttpReceiveListener receiveListener){
        executeRequestAsync(context, serverUrl, httpRequest,
        		         "GET", responseClass, receiveListener);
    }
    
    //------------------------post方法------------------------
    
    /**
     * {@link #post(Context, String, HttpRequest, Class)}<br>
     * 同步方法，这里不分格式的，默认使用设置的响应类.
     * @param context 上下文对象
     * @param httpRequest http请求的内容
     * @return 返回{@link HttpResponse}
     * @throws NetworkDisconnectedExecption 当网络不可用时会抛出此自定义异常
     * @throws UnParseableResponseDataException 当返回的内容不能被解析时抛出此异常
     * @throws IOException 当{@link #executeRequest(Context, String, HttpRequest, String, Class)}执行错误时抛出此异常
     */
    public HttpResponse post(Context context, HttpRequest httpRequest) 
    		throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
    	return post(context, httpRequest, null);
    }
    
    /**
     * {@link #post(Context, String, HttpRequest, Class)}<br>
     * 同步方法,服务器地址为已设置的地址,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @return 返回响应类{@link HttpResponse}的子类
     * @throws NetworkDisconnectedExecption
     * @throws UnParseableResponseDataException
     * @throws IOException
     */
    public HttpResponse post(Context context, HttpRequest httpRequest,
    		Class<? extends HttpResponse> responseClass) 
    				throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
    	return post(context, mServerUrl, httpRequest, responseClass);
    }
    
    /**
     * 同步方法，如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param serverUrl 连接的服务器地址
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @return 返回不同类型的HttpResponse类
     * @throws NetworkDisconnectedExecption
     * @throws UnParseableResponseDataException
     * @throws IOException
     */
    public HttpResponse post(Context context, String serverUrl, HttpRequest httpRequest,
    		Class<? extends HttpResponse> responseClass) 
    				throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
    	return executeRequest(context, serverUrl, httpRequest,
    			                   "POST", responseClass);
    }
    
    /**
     * {@link #postAsync(Context, HttpRequest, Class, IHttpReceiveListener)}<br>
     * 异步方法，这里不分格式的，默认使用设置的响应类.
     * @param context 上下文对象
     * @param httpRequest http请求的内容
     * @param receiveListener 返回监听器
     */
    public void postAsync(Context context, HttpRequest httpRequest, IHttpReceiveListener receiveListener){
    	postAsync(context, httpRequest, null, receiveListener);
    }
    
    /**
     * {@link #postAsync(Context, String, HttpRequest, Class, IHttpReceiveListener)}<br>
     * 异步方法,服务器地址为已设置的地址,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param httpRequest httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @param receiveListener 返回监听器
     */
    public void postAsync(Context context, HttpRequest httpRequest,
    		Class<? extends HttpResponse> responseClass, IHttpReceiveListener receiveListener){
    	postAsync(context, mServerUrl, httpRequest, responseClass, receiveListener);
    }
    
    /**
     * 异步方法,如果responseClass不为null的话,以responseClass为准，否则以设置的响应类为准
     * @param context 上下文对象
     * @param serverUrl 连接的服务器地址
     * @param httpRequest 请求内容继承自HttpRequest的类
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @param receiveListener 返回监听器
     */
    public void postAsync(Context context, String serverUrl,
    		HttpRequest httpRequest, Class<? extends HttpResponse> responseClass, IHttpReceiveListener receiveListener){
    	executeRequestAsync(context, serverUrl, httpRequest,
    			                 "POST", responseClass, receiveListener);
    }
    
    //------------------------核心执行方法------------------------
    
    /**
     * 由{@link #get(Context, String, HttpRequest, Class)}或{@link #post(Context, String, HttpRequest, Class)}调用<br>
     * 同步方式执行Request.
     * 执行请求,会先进行网络检查，如果有网络再进行请求，反之抛出异常.
     * @param context 上下文
     * @param serverUrl 存储服务器的URL
     * @param httpRequest 请求类,继承自HttpRequest
     * @param method 请求的方法,如POST或GET
     * @param responseClass 响应类
     * @return 返回继承自HttpResponse的响应类
     * @throws NetworkDisconnectedExecption 当网络不可用时会抛出此自定义异常
     * @throws UnParseableResponseDataException 当{@link HttpResponse#parse()}执行错误时抛出此异常
     * @throws IOException 当{@link #doExecuteRequest(String, HttpRequest, String, IHttpResponseListener, Class)}执行错误时抛出此异常
     */
    public HttpResponse executeRequest(Context context,
    		String serverUrl, HttpRequest httpRequest, String method, Class<? extends HttpResponse> responseClass)
    				throws NetworkDisconnectedExecption, UnParseableResponseDataException, IOException {
        // The check only asks whether any network is connected, not whether the server is
        // reachable. A null context is reported as disconnected.
        NetworkInfo networkInfo = getNetworkStatus(context);
        if (networkInfo == null) {
        	throw new NetworkDisconnectedExecption("Network Disconnected!");
        }
        // The sync path passes no response listener. A non-200 status does not throw, so the
        // caller must check getStatusCode() on the result.
        return doExecuteRequest(serverUrl, httpRequest, method, null, responseClass);
    }

    /**
     * 由{@link #getAsync(Context, String, HttpRequest, Class, IHttpReceiveListener)}或
     * {@link #postAsync(Context, String, HttpRequest, Class, IHttpReceiveListener)}调用<br>
     * 异步执行Request.
     * 执行请求,会先进行网络检查，如果有网络再进行请求，反之通过监听器返回错误.
     * @param context 上下文
     * @param serverUrl 存储服务器的URL
     * @param httpRequest 请求类,继承自HttpRequest
     * @param method 请求的方法,如POST或GET
     * @param responseClass 响应类
     * @param receiveListener 返回监听器,注意它是在UI线程响应的
     */
	public void executeRequestAsync(Context context,
			String serverUrl, HttpRequest httpRequest, String method, Class<? extends HttpResponse> responseClass,
			IHttpReceiveListener receiveListener) {
		// Offline errors are delivered to the listener on the calling thread, before any task
		// exists. Nothing is delivered when the listener is null.
		NetworkInfo networkInfo = getNetworkStatus(context);
		if (networkInfo == null) {
			if (receiveListener != null) {
				receiveListener.onError(new NetworkDisconnectedExecption(
						"Network Disconnected!"));
			}
			return;
		}
		HttpRequsetTask task = new HttpRequsetTask();
		// After the leading null, the argument order must match the indexes read in
		// doInBackground: url, request, listener, method, response class. Reordering either side
		// breaks the casts there.
		task.execute(null, serverUrl, httpRequest, receiveListener, method, responseClass);
	}
    
    
    /**
     * 运行一个HttpRequest,可以直接运行,但是不能够在UI线程运行，会产生NetworkOnMainThread错误.
     * @param serverUrl 存储服务器的URL
     * @param httpRequest 请求的数据类,继承自HttpRequest
     * @param method 请求的方法,POST或GET
     * @param responseListener 响应状态监听器,可为null：<br>
     * 1. {@link IHttpResponseListener#onReceiveResponseSucceed()}只有当服务器有响应返回时触发<br>
     * 2. {@link IHttpResponseListener#onParseResponseSucceed()}只有当{@link HttpResponse#parse()}成功时触发
     * @param responseClass 返回响应类,继承自HttpResponse类
     * @return 返回不同类型的HttpResponse类
     * @throws IOException 当执行错误时抛出此异常
     *
     * @throws UnParseableResponseDataException 当{@link HttpResponse#parse()}执行错误时抛出此异常
     */
    private HttpResponse doExecuteRequest(String serverUrl, HttpRequest httpRequest, String method,
    		IHttpResponseListener responseListener, Class<? extends HttpResponse> responseClass)
    				throws IOException, UnParseableResponseDataException {
    	HttpResponse httpResponse = null;
    	try {
			// The response class is chosen in this precedence: the per-call class, then the
			// configured class, then the base HttpResponse. The base class's parse() does nothing,
			// so the body is left raw.
			if(responseClass != null){
				httpResponse = responseClass.newInstance();
			}else if(mResponseClass != null){
				httpResponse = mResponseClass.newInstance();
			}else{
				Log.LOG_W(this, "responseClass is null");
				httpResponse = new HttpResponse();
			}
		} catch (IllegalAccessException e) {
			throw new UnParseableResponseDataException(e.toString());
		} catch (InstantiationException e) {
			throw new UnParseableResponseDataException(e.toString());
		}
        HttpUriRequest request = null;
        HttpClient client = null;
        HttpEntity entity;
        try {
            // The method string is compared case-sensitively, and only "POST" and "GET" build a
            // request. The request body is attached for POST only.
            if("POST".equals(method)){
                HttpPost post = new HttpPost(serverUrl);
                //获取请求体
                entity = httpRequest.getEntity();
                if(entity != null){
                    post.setEntity(entity);
                }
                request = post;
            }else if("GET".equals(method)){
                HttpGet get = new HttpGet(serverUrl);
                request = get;
            }
            // A new client is created for every call, including each async retry, and it is closed
            // in the finally block.
            client = HttpClient.newInstance(mTimeOut);

            //添加自定义的head
            if(httpRequest.getHeaders() != null){
                for (Header head : httpRequest.getHeaders()) {
                    request.setHeader(head);
                }
            }

            org.apache.http.HttpResponse response = client.execute(request);
            // This fires as soon as any response arrives, before the status code is known. A 500
            // still triggers it.
            if(response != null && responseListener != null){
            	responseListener.onReceiveResponseSucceed();
            }
            //获取请求返回的StatusCode
            int statusCode = -1;
            statusCode = response.getStatusLine().getStatusCode();

            // The status code and every response header are copied for every status. The body is
            // read and parse() runs only for 200.
            httpResponse.setStatusCode(statusCode);
            for (Header head : response.getAllHeaders()) {
                httpResponse.addHeader(head.getName(), head.getValue());
            }

            if (statusCode == HttpStatus.SC_OK) {
                //获取返回对象entity
                entity = response.getEntity();
                // The whole body is buffered into memory here. This must happen before the finally
                // block aborts the request, which would otherwise cut off the stream.
                byte[] array = EntityUtils.toByteArray(entity);
                httpResponse.setBytesEntity(array);
                //由响应类自己解析返回的数据
                httpResponse.parse();
                
                if(responseListener != null){
                	responseListener.onParseResponseSucceed();
                }
            }else{
            	// A non-200 status is only logged. The response is returned with a status but no
            	// body, so getJson() returns null.
            	Log.LOG_E(this, "server error: statusCode=", statusCode);
            }
        } finally {
            // The request is always aborted and the client always closed, whether the call
            // returned or threw. The body has already been copied by then.
            if (request != null) {
                request.abort();
            }
            if (client != null) {
                client.close();
            }
        }
        return httpResponse;
    }

	/**
	 * 获取网络的状况，返回第一个已连接的网络.
	 * @param context 上下文
	 * @return 返回当前状态的网络信息,没有已连接的网络或context为null时返回null
	 */
    private NetworkInfo getNetworkStatus(Context context) {
    	if(context != null){
	        NetworkInfo ret = null;
	        ConnectivityManager connectivityManager = (ConnectivityManager) context
	                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        // The first connected network found is returned. If none is connected, the result is
	        // null.
	        for (NetworkInfo info : connectivityManager
	                .getAllNetworkInfo()) {
	            if (info.isConnected()) {
	                ret = info;
	                break;
	            }
	        }
	        return ret;
    	}
    	return null;
    }
    
    //------------------------成员类------------------------
    
    /**
     * 服务器请求的AsyncTask的类,主要作用就是异步执行Request,由{@link HttpConnectionHelper#executeRequestAsync(Context, String, HttpRequest, String, Class, IHttpReceiveListener)}调用
        execute,doInBackground,publishProgress,onProgressUpdate这几个方法是AsyncTask的流程，
    其他是自定义方法 * 
     * @see com.norvania.tools.async.PlusAsyncTask
     */
    private class HttpRequsetTask extends PlusAsyncTask {
    	
    	/** 1=成功状态 */
    	private final static int STATE_SUCCEED = 1;
    	/** 2=错误状态 */
    	private final static int STATE_ERROR = 2;
    	
    	/**
    	 * 在后台运行，除了请求外，处理了最大可能出错重连的次数<br>
    	 * 如果重连都出错或状态码不正确，触发{@link IHttpReceiveListener#onError(Exception)}<br>
    	 * 如果有成功的响应，触发{@link IHttpReceiveListener#onReceive(HttpRequest, HttpResponse)}
    	 */
		@Override
		public Object doInBackground(Object... args) {
			String serverUrl = (String)args[0];
			HttpRequest httpRequest = (HttpRequest)args[1];
			IHttpReceiveListener receiveListener = (IHttpReceiveListener)args[2];
			String method = (String)args[3];
			Class<? extends HttpResponse> responseClass = (Class<? extends HttpResponse>)args[4];
			int errorCount = 0;
			// Only thrown exceptions count as failures and cause a retry. Any response, including
			// a non-200 one, ends the loop after a single report. For example, with mConnectCount
			// 3 there are at most 3 attempts, with no delay between them.
			while(errorCount < mConnectCount){
				HttpResponse httpResponse = null;
				try {
					httpResponse = HttpConnectionHelper.this.doExecuteRequest(serverUrl, httpRequest,
							method, null, responseClass);
					// A parse failure throws inside doExecuteRequest, so it is retried like a
					// network error.
					int statusCode = httpResponse.getStatusCode();
					if(statusCode == HttpStatus.SC_OK){
						//成功，跳出
						publishProgress(STATE_SUCCEED, httpRequest, httpResponse, receiveListener);
						break;
					}else{
						//状态码不正确，报错
						publishProgress(STATE_ERROR, httpRequest, null, receiveListener, new HttpException(-6,
				                "server status code error, code=" + httpResponse.getStatusCode()));
						break;
					}
				} catch (Exception e) {
					errorCount++;
					// The error is published only on the final failure, so the listener receives
					// exactly one callback per request. Earlier failures are silent.
					if(errorCount == mConnectCount){
						//错误，报错
						Log.LOG_W(this, "HttpConnection Retry Error:", e.getClass().getSimpleName());
						publishProgress(STATE_ERROR, httpRequest, null, receiveListener, e);
					}
					continue;
				}
			}
			// The result is always null. Outcomes reach the listener only through publishProgress.
			return null;
		}

		@Override
		public void onProgressUpdate(Object... values) {
			// This method runs on the thread that handles progress updates, which is the UI thread
			// according to this class's contract.
			super.onProgressUpdate(values);
			int state = (Integer)values[0];
			HttpRequest httpRequest = (HttpRequest)values[1];
			HttpResponse httpResponse = (HttpResponse)values[2];
			IHttpReceiveListener receiveListener = (IHttpReceiveListener)values[3];
			Exception e = null;
			if(STATE_ERROR == state){
				e = (Exception)values[4];
			}
			if(receiveListener != null){
				// A present response wins over any exception. The fallback error with code -1
				// covers an error state that carries no exception.
				if(httpResponse != null){
					receiveListener.onReceive(httpRequest, httpResponse);
				}else if(e != null){
					receiveListener.onError(e);
				}else{
					receiveListener.onError(new HttpException(-1, "http error"));
				}
			}
		}
    }

}
