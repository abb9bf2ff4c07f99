/*
 * Holds one download's display and notification state together with the HttpHandler that performs
 * it; both constructors start the task in the WAITING state.
 */
package org.quatetix.library.downloader.http;

import android.app.Notification;

import org.quatetix.library.downloader.Downloader;

public class DownloadTask<T>
{
  public String url;
  /**
   * One of the Downloader state constants; WAITING is the starting value.
   */
  public int state;
  public String fileAlias;
  public float progress;
  public float speed;
  public long remainTime;
  public String savePath;
  public boolean noticeOnUpdateProgress;
  public int noticeIconDrawableId;
  public Notification updateNotice;
  /**
   * Null in a task built by the copy constructor, so such a copy needs a handler attached before
   * it can run.
   */
  public HttpHandler<T> handler;
  public long lastSendNoticeTime;

  /**
   * Copies the display, progress and notice fields but not handler, so the copy has no handler.
   * state is reset to WAITING.
   */
  public DownloadTask(DownloadTask task)
  {
    this.url = task.url;
    this.state = Downloader.WAITING;
    this.fileAlias = task.fileAlias;
    this.progress = task.progress;
    this.speed = task.speed;
    this.remainTime = task.remainTime;
    this.savePath = task.savePath;
    this.noticeOnUpdateProgress = task.noticeOnUpdateProgress;
    this.updateNotice = task.updateNotice;
    this.lastSendNoticeTime = task.lastSendNoticeTime;
    this.noticeIconDrawableId = task.noticeIconDrawableId;
  }

  /**
   * progress, speed, remainTime, updateNotice and lastSendNoticeTime keep their zero or null
   * defaults until set elsewhere.
   */
  public DownloadTask(String url, String fileAlias, String savePath, boolean noticeOnUpdateProgress, int noticeIconDrawableId, HttpHandler<T> handler)
  {
    this.url = url;
    this.fileAlias = fileAlias;
    this.savePath = savePath;
    this.noticeOnUpdateProgress = noticeOnUpdateProgress;
    this.noticeIconDrawableId = noticeIconDrawableId;
    this.handler = handler;
    this.state = Downloader.WAITING;
  }
}
