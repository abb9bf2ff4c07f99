package org.quatetix.library.downloader.http;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Starts downloads: one thread-safe client and an executor of as many threads as downloads may
 * run at once.
 */
public class HttpDownload
{
  private static final int DEFAULT_THREAD_COUNT = 3;
  private static final int TIMEOUT = 20000;
  private final HttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
  private int threadCount = DEFAULT_THREAD_COUNT;
  private AbstractHttpClient client;
  private ExecutorService executor;

  public synchronized void setHttpThreadCount(int count)
  {
    this.threadCount = count;
    // The next download builds a client and an executor of the new size; the old executor ends
    // once its tasks have.
    if (this.executor != null) {
      this.executor.shutdown();
    }
    this.executor = null;
  }

  /**
   * Starts the download and returns at once.
   */
  public synchronized HttpHandler<File> download(Context context, String url, String target, boolean isResume, AjaxCallBack<File> callback)
  {
    if (this.executor == null) {
      this.client = createClient(this.threadCount);
      this.executor = Executors.newFixedThreadPool(this.threadCount);
    }
    HttpHandler<File> handler = new HttpHandler<File>(this.client, this.httpContext, callback, url);
    handler.executeOnExecutor(this.executor, new Object[] { new DownloadParams(context, new HttpGet(url), target, isResume) });
    return handler;
  }

  private static AbstractHttpClient createClient(int threadCount)
  {
    HttpParams params = new BasicHttpParams();
    params.setParameter("http.connection.timeout", TIMEOUT);
    params.setParameter("http.socket.timeout", TIMEOUT);
    SchemeRegistry schemeRegistry = new SchemeRegistry();
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(schemeRegistry);
    manager.setDefaultMaxPerRoute(threadCount);
    manager.setMaxTotal(threadCount);
    return new DefaultHttpClient(manager, params);
  }
}
