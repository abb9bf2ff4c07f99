/*
 * Carries the arguments for one HttpHandler run: the request to execute, the target file path,
 * whether to resume from that file's current length, and the context passed to callbacks.
 */
package org.quatetix.library.downloader.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

public class DownloadParams
{
  public Context context;
  public HttpUriRequest request;
  public String savePath;
  public boolean isResume;

  public DownloadParams(Context context, HttpUriRequest request, String savePath, boolean isResume)
  {
    this.context = context;
    this.request = request;
    this.savePath = savePath;
    this.isResume = isResume;
  }
}
