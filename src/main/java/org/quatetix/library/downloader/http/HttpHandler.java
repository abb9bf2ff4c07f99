/*
 * Runs one HTTP download as a background task. doInBackground takes a DownloadParams, and
 * makeRequestWithRetries executes the request, adding a Range header when resuming an existing
 * file and retrying failures through the client's retry handler. handleResponse checks the status,
 * the total length and free space, then hands the entity to FileEntityHandler with this object as
 * its EntityCallBack. Start, loading, success and failure events travel as publishProgress arrays
 * whose first element is an UPDATE_ code, and onProgressUpdate unpacks them into AjaxCallBack
 * calls. downloadedLen is shared state: it is first the resume offset, then the byte count at the
 * last speed sample.
 */
package org.quatetix.library.downloader.http;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.quatetix.library.downloader.core.CustomThreadAsyncTask;
import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.downloader.exception.DownloadException;
import org.quatetix.library.downloader.http.entityhandler.EntityCallBack;
import org.quatetix.library.downloader.http.entityhandler.FileEntityHandler;
import org.quatetix.library.downloader.util.Logger;
import org.quatetix.library.downloader.util.NetworkUnit;

public class HttpHandler<T> extends CustomThreadAsyncTask<Object, Object, Object> implements EntityCallBack
{
  /**
   * Codes for values[0].
   */
  private static final int UPDATE_START = 1;
  private static final int UPDATE_LOADING = 2;
  private static final int UPDATE_FAILURE = 3;
  private static final int UPDATE_SUCCESS = 4;
  private final AbstractHttpClient client;
  private final HttpContext httpContext;
  private final FileEntityHandler mFileEntityHandler = new FileEntityHandler();
  private final AjaxCallBack<T> callback;
  /**
   * Counts failed attempts across the whole retry loop, so the retry handler sees 1, 2, 3 and so
   * on.
   */
  private int executionCount = 0;
  private long downloadedLen = 0L;
  private String url = null;
  private String savePath = null;
  private volatile boolean mStop;
  private boolean isResume;
  private boolean mOnlyWifi;
  /**
   * Uptime in milliseconds of the last loading event; reset when the entity starts being read, so
   * the first speed sample measures from then.
   */
  private long time;

  public HttpHandler(AbstractHttpClient client, HttpContext context, AjaxCallBack<T> callback, String url)
  {
    this.client = client;
    this.httpContext = context;
    this.callback = callback;
    this.url = url;
  }

  /**
   * Loops until an attempt completes, stop is requested or the retry handler refuses. If stop is
   * set before the first pass, no cause exists, and ERROR_UNKNOWN is thrown.
   */
  private void makeRequestWithRetries(Context context, HttpUriRequest request)
    throws DownloadException {
    boolean retry = true;
    DownloadException cause = null;

    HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
    while (retry && !this.mStop) {
      // Checked on every attempt, so a retry made after switching off Wi-Fi fails at once instead
      // of retrying.
      if (this.mOnlyWifi && !NetworkUnit.isWifi(context)) {
        throw new DownloadException(DownloadError.ERROR_ONLY_WIFI, 0);
      }

      // Reset on each pass and re-read from the partial file, so a retry resumes after whatever
      // the previous attempt wrote.
      this.downloadedLen = 0L;
      if (this.isResume && this.savePath != null)
      {
        File downloadFile = new File(this.savePath);
        if (downloadFile.exists() && downloadFile.isFile()) {
          this.downloadedLen = downloadFile.length();
        }

        // For example, a 4096-byte partial file gives "bytes=4096-", asking for everything from
        // offset 4096; setHeader replaces the value, so retries do not pile up headers.
        if (this.downloadedLen > 0L)
          request.setHeader("RANGE", "bytes=" + this.downloadedLen + "-");
      }
      try
      {
        if (!isCancelled()) {
          HttpResponse response = this.client.execute(request, this.httpContext);
          if (!isCancelled()) {
            handleResponse(context, response);
          }
        }

        // Reached after any attempt that did not throw; handleResponse reports bad statuses itself
        // through publishProgress, so those are not retried.
        return;
      } catch (UnknownHostException e) {
        // An unknown host stays unknown: no retry.
        retry = false;
        cause = new DownloadException(DownloadError.ERROR_SERVICE, 0);
      }
      catch (IOException e) {
        Logger.show("[on retry] " + e + " " + this.url);

        // The handler decides from the exception and the attempt count; false ends the loop and
        // the last cause is thrown.
        retry = retryHandler.retryRequest(e, ++this.executionCount, this.httpContext);

        // Chooses the reported kind: with a network available the failure counts as an IO error,
        // otherwise as a lost connection.
        if (NetworkUnit.isNetworkAvailable(context)) {
          cause = new DownloadException(DownloadError.ERROR_IOEXCEPTION, 0);
        }
        else {
          cause = new DownloadException(DownloadError.ERROR_NETWORK_DISCONNECTED, 0);
        }
      }
      catch (NullPointerException e) {
        // NPE and other exceptions are wrapped as IOException so the retry handler can judge them;
        // they leave cause unchanged, so ERROR_UNKNOWN results if nothing else failed.
        retry = retryHandler.retryRequest(new IOException("NPE in HttpClient" + e.getMessage()), ++this.executionCount, this.httpContext);
      }
      catch (Exception e)
      {
        retry = retryHandler.retryRequest(new IOException("Exception" + e.getMessage()), ++this.executionCount, this.httpContext);
      }

    }

    if (cause != null)
      throw cause;
    throw new DownloadException(DownloadError.ERROR_UNKNOWN, 0);
  }

  /**
   * params[0] must be a DownloadParams; with params null or params[0] null, nothing runs and no
   * callback fires. It always returns null, because results leave only through progress events.
   */
  protected Object doInBackground(Object[] params)
  {
    if (params != null && params[0] != null) {
      DownloadParams param = (DownloadParams)params[0];
      this.savePath = param.savePath;
      this.isResume = param.isResume;
      try {
        publishProgress(UPDATE_START, param.context);

        makeRequestWithRetries(param.context, param.request);
      } catch (DownloadException e) {
        publishProgress(UPDATE_FAILURE, param.context, e);
      }
    }

    return null;
  }

  @SuppressWarnings("unchecked")
  protected void onProgressUpdate(Object[] values) {
    // Array layouts: START is code and context; LOADING adds count, current, speed and remainTime;
    // FAILURE adds the Throwable; SUCCESS adds the body and total length. Parsing through
    // String.valueOf lets the Integer zeros sent by callBack be read as float and long.
    int update = Integer.parseInt(String.valueOf(values[0]));
    Context context = (Context)values[1];
    switch (update)
    {
    case UPDATE_START:
      if (this.callback != null)
        this.callback.onStart(context, this, this.url, this.savePath);
      break;
    case UPDATE_LOADING:
      if (this.callback != null)
        this.callback.onLoading(context, this, this.url, Long.parseLong(String.valueOf(values[2])), Long.parseLong(String.valueOf(values[3])), Float.parseFloat(String.valueOf(values[4])), Long.parseLong(String.valueOf(values[5])));
      break;
    case UPDATE_FAILURE:
      if (this.callback != null) {
        this.callback.onFailure(context, this, this.url, (Throwable)values[2]);
      }

      break;
    case UPDATE_SUCCESS:
      if (this.callback != null)
        this.callback.onSuccess(context, this, this.url, (T)values[2], Long.parseLong(String.valueOf(values[3])));
    }
    super.onProgressUpdate(values);
  }

  /**
   * Reads the entity handler's flag, which stop sets together with mStop.
   */
  public boolean isStop()
  {
    return this.mFileEntityHandler.isStop();
  }

  /**
   * mStop is volatile because stop is called from another thread while the loop runs; setting both
   * flags lets stop act between attempts, before the response is handled, and inside the entity
   * handler.
   */
  public void stop() {
    this.mStop = true;
    this.mFileEntityHandler.setStop(true);
  }

  public void setOnlyWifi(boolean isOnlyWifi)
  {
    this.mOnlyWifi = isOnlyWifi;
  }

  /**
   * Failures here go to publishProgress instead of being thrown, so they end the download without
   * a retry; only IOException escapes to the retry loop.
   */
  private void handleResponse(Context context, HttpResponse response)
    throws IOException
  {
    if (this.mStop) {
      publishProgress(UPDATE_FAILURE, context, new DownloadException(DownloadError.USER_SOTP, 0));

      return;
    }

    Logger.show("[start handleResponse] " + this.url);
    StatusLine status = response.getStatusLine();
    if (status.getStatusCode() >= 300) {
      DownloadException exception = new DownloadException(DownloadError.ERROR_SERVICE, status.getStatusCode());

      // When resuming, a 416 means the saved offset lies beyond the server's file, so it is
      // reported as an out-of-range position instead of a generic service error.
      if (status.getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && this.isResume) {
        exception = new DownloadException(DownloadError.ERROR_FILE_POSITION_OVER_RANGE, status.getStatusCode());
      }

      publishProgress(UPDATE_FAILURE, context, exception);
    }
    else
    {
      try {
        // A 200 carries the whole file, not the requested range.
        if (status.getStatusCode() == HttpStatus.SC_OK) {
          this.downloadedLen = 0L;
        }
        HttpEntity entity = response.getEntity();
        // Computed after the 200 reset, so a full response is not counted twice as resumed bytes
        // plus the whole body.
        long length = getFileLength(response);
        if (entity != null) {
          // Compares only this response's length with free space; an unknown length of -1 always
          // passes.
          checkAvailableMemory(entity);

          this.time = SystemClock.uptimeMillis();

          // The offset goes in as a value, so callBack may later overwrite downloadedLen without
          // moving the write position.
          Object responseBody = this.mFileEntityHandler.handleEntity(entity, this, this.savePath, this.isResume, this.downloadedLen, context);

          publishProgress(UPDATE_SUCCESS, context, responseBody, length);
        }
      }
      catch (DownloadException e) {
        publishProgress(UPDATE_FAILURE, context, e);
      }
    }
  }

  private void checkAvailableMemory(HttpEntity entity) throws DownloadException {
    if (entity.getContentLength() > getAvailableSDCardMemory())
      throw new DownloadException(DownloadError.ERROR_NOT_ENOUGH_SPACE, 0);
  }

  /**
   * Uses external storage when it is mounted and the data directory otherwise.
   */
  private long getAvailableSDCardMemory()
  {
    long freeStorage = 0L;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      freeStorage = getFreeStorage();
    }
    else {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());

      // Casting before multiplying avoids int overflow: for example, 4096-byte blocks times
      // 1,000,000 blocks is 4,096,000,000, which is above the int maximum.
      freeStorage = (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }
    return freeStorage;
  }

  /**
   * A RuntimeException from StatFs leaves 0, so any download with a known positive length then
   * fails with ERROR_NOT_ENOUGH_SPACE.
   */
  private long getFreeStorage() {
    long freeStorage = 0L;

    String storageDirectory = Environment.getExternalStorageDirectory().toString();
    try
    {
      StatFs stat = new StatFs(storageDirectory);
      freeStorage = (long) stat.getAvailableBlocks() * stat.getBlockSize();
    } catch (RuntimeException ex) {
    }
    return freeStorage;
  }

  /**
   * A Content-Range such as "bytes 4096-9999/10000" yields 10000 from the part after the last '/'.
   * Without one, the total is the body length plus the resumed bytes, e.g. 5904 + 4096 = 10000.
   * Only an unknown length with no resumed bytes gives -1.
   */
  private long getFileLength(HttpResponse response)
    throws DownloadException
  {
    long total = -1L;

    Header[] rangeHeader = response.getHeaders("Content-Range");
    if (rangeHeader != null && rangeHeader.length > 0) {
      String rangeValue = rangeHeader[0].getValue();
      total = Long.parseLong(rangeValue.substring(rangeValue.lastIndexOf("/") + 1));
    }
    else {
      total = response.getEntity().getContentLength() + this.downloadedLen;
    }

    if (total == -1L)
      throw new DownloadException(DownloadError.ERROR_UNKNOWN_TOTAL_SIZE, response.getStatusLine().getStatusCode());
    return total;
  }

  /**
   * Forced updates skip throttling and report speed and remaining time as 0. Others are sent only
   * once rate milliseconds have passed since the last event.
   */
  public void callBack(Context context, long count, long current, boolean mustNoticeUI)
  {
    if (this.callback != null && this.callback.isProgress())
      if (mustNoticeUI) {
        publishProgress(UPDATE_LOADING, context, count, current, 0, 0);
      }
      else {
        long thisTime = SystemClock.uptimeMillis();
        long delta = thisTime - this.time;
        if (delta >= this.callback.getRate()) {
          this.time = thisTime;
          // Bytes per second since the last sample: 300000 current minus 100000 before, over 1000
          // ms, gives 200000. With 1000000 total, 700000 left takes 3500 ms. With no new bytes the
          // speed is 0, the float quotient is infinite and the cast gives Long.MAX_VALUE.
          float speed = (current - this.downloadedLen) / (delta / 1000.0F);
          long remainTime = (long)((count - current) / speed * 1000.0F);
          // Moves the baseline so the next sample counts only bytes read after this one.
          this.downloadedLen = current;

          publishProgress(UPDATE_LOADING, context, count, current, speed, remainTime);
        }
      }
  }
}
