/*
 * Forwards each message to Log.LOG_V under the single tag Downloader.
 */
package org.quatetix.library.downloader.util;

import com.norvania.tools.log.Log;

/**
 * The downloader's debug log.
 */
public class Logger
{
  private static final String TAG = "Downloader";

  public static void show(String msg)
  {
    Log.LOG_V(TAG, msg);
  }
}
