package org.quatetix.library.downloader.http.entityhandler;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.downloader.exception.DownloadException;

/**
 * Writes an entity to a file, appended when resuming, until it ends or is stopped.
 */
public class FileEntityHandler
{
  private static final int BUFFER_SIZE = 8192;
  private volatile boolean mStop = false;

  public boolean isStop()
  {
    return this.mStop;
  }

  public void setStop(boolean stop)
  {
    this.mStop = stop;
  }

  /**
   * @return the written File
   */
  public Object handleEntity(HttpEntity entity, EntityCallBack callback, String target, boolean isResume, Context context)
    throws IOException, DownloadException
  {
    File file = new File(target);
    File parent = file.getParentFile();
    if ((parent != null) && (!(parent.exists()))) {
      parent.mkdirs();
    }
    long current = 0L;
    if ((isResume) && (file.exists())) {
      current = file.length();
    }
    long count = entity.getContentLength() + current;
    FileOutputStream output = new FileOutputStream(file, current > 0L);
    InputStream input = entity.getContent();
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int len;
      while ((!(this.mStop)) && ((len = input.read(buffer)) != -1)) {
        output.write(buffer, 0, len);
        current += len;
        callback.callBack(context, count, current, false);
      }
      if (this.mStop) {
        throw new DownloadException(DownloadError.USER_SOTP, 0);
      }
      callback.callBack(context, count, current, true);
    } finally {
      output.close();
      input.close();
    }
    return file;
  }
}
