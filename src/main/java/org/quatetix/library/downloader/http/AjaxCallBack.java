/*
 * Receives download events through hooks that do nothing unless overridden: start, throttled
 * loading updates, success and failure; HttpHandler calls them from onProgressUpdate.
 */
package org.quatetix.library.downloader.http;

import android.content.Context;

public abstract class AjaxCallBack<T>
{
  private boolean progress = true;
  /**
   * Minimum gap in milliseconds between throttled loading events, compared in HttpHandler with
   * SystemClock uptime deltas.
   */
  private int rate = 1000;

  public boolean isProgress()
  {
    return this.progress; }

  public int getRate() {
    return this.rate;
  }

  public void setRate(int rate)
  {
    this.rate = rate;
  }

  /**
   * Chainable setter; with progress false, HttpHandler sends no loading events at all, neither
   * throttled nor forced.
   */
  public AjaxCallBack<T> progress(boolean progress, int rate)
  {
    this.progress = progress;
    this.rate = rate;
    return this;
  }

  public void onStart(Context context, HttpHandler<T> task, String url, String savePath)
  {
  }

  public void onLoading(Context context, HttpHandler<T> task, String url, long count, long current, float speed, long remainTime)
  {
  }

  public void onSuccess(Context context, HttpHandler<T> task, String url, T t, long length)
  {
  }

  public void onFailure(Context context, HttpHandler<T> task, String url, Throwable error)
  {
  }
}
