package org.quatetix.library.downloader.http;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.quatetix.library.web.HttpClient;

/**
 * Starts downloads: one thread-safe client and an executor of as many threads as downloads may
 * run at once.
 */
public class HttpDownload
{
  private static final int DEFAULT_THREAD_COUNT = 3;
  private static final int TIMEOUT = 20000;
  /**
   * One context is shared by every download, wrapped so that its attributes can be read and set
   * from several threads.
   */
  private final HttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
  private int threadCount = DEFAULT_THREAD_COUNT;
  private AbstractHttpClient client;
  private ExecutorService executor;

  public synchronized void setHttpThreadCount(int count)
  {
    // The new count applies from the next download. Downloads already started keep the old pool.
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
    // A null executor means either the first download or a changed count. The client is rebuilt
    // with one connection per thread.
    if (this.executor == null) {
      this.client = HttpClient.createDefaultHttpClient(TIMEOUT, this.threadCount);
      // Downloads beyond threadCount wait in this pool's queue.
      this.executor = Executors.newFixedThreadPool(this.threadCount);
    }
    HttpHandler<File> handler = new HttpHandler<File>(this.client, this.httpContext, callback, url);
    // Runs on this pool, not on AsyncTask's shared default executor.
    handler.executeOnExecutor(this.executor, new DownloadParams(context, new HttpGet(url), target, isResume));
    return handler;
  }
}
