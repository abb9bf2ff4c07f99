package org.quatetix.library.downloader.http.entityhandler;

import android.content.Context;

/**
 * Told of the bytes written while an entity is saved.
 */
public interface EntityCallBack
{
  /**
   * @param count the whole size, with the bytes that were there before
   * @param current the bytes there now
   * @param mustNoticeUI true for the last call, which must reach the UI
   */
  public void callBack(Context context, long count, long current, boolean mustNoticeUI);
}
