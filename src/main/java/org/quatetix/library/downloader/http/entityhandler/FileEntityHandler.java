package org.quatetix.library.downloader.http.entityhandler;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpEntity;
import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.downloader.exception.DownloadException;

/**
 * Writes an entity to a file, from the offset that the request asked for when resuming, until it
 * ends or is stopped. Nothing is written after a stop.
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
   * @param offset the first byte that the request asked for
   * @return the written File
   */
  public Object handleEntity(HttpEntity entity, EntityCallBack callback, String target, boolean isResume, long offset, Context context)
    throws IOException, DownloadException
  {
    File file = new File(target);
    File parent = file.getParentFile();
    // Creates missing folders so that RandomAccessFile can create the file.
    if (parent != null && !parent.exists()) {
      parent.mkdirs();
    }
    long current = isResume ? offset : 0L;
    // For example, an offset of 1000 and a body of 500 give count = 1500. An unknown length (-1)
    // gives count = offset - 1.
    long count = entity.getContentLength() + current;
    RandomAccessFile output = new RandomAccessFile(file, "rw");
    // Cuts off anything past the offset: a 5000-byte file resumed at 1000 becomes 1000 bytes
    // before writing. Without resume, the file is emptied.
    output.setLength(current);
    output.seek(current);
    InputStream input = entity.getContent();
    try {
      byte[] buffer = new byte[BUFFER_SIZE];
      int len;
      // The stop flag is checked after each read, so a buffer read after a stop is dropped, not
      // written.
      while ((len = input.read(buffer)) != -1 && !this.mStop) {
        output.write(buffer, 0, len);
        current += len;
        callback.callBack(context, count, current, false);
      }
      if (this.mStop) {
        // A stop ends the call as an error, so the part is not taken as complete. The bytes
        // written so far stay for a resume.
        throw new DownloadException(DownloadError.USER_SOTP, 0);
      }
      // Reached only after the whole body has been read.
      callback.callBack(context, count, current, true);
    } finally {
      output.close();
      input.close();
    }
    return file;
  }
}
