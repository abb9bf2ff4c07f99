/*
 * Wraps a DownloadError with a status code; getCode and getMessage come from the error, and
 * HttpHandler passes either the HTTP status or 0 as statusCode.
 */
package org.quatetix.library.downloader.exception;

public class DownloadException extends Exception
{
  private static final long serialVersionUID = 1L;
  private int statusCode;
  private DownloadError error;

  public DownloadException(DownloadError error, int statusCode)
  {
    this.statusCode = statusCode;
    this.error = error;
  }

  public int getCode() {
    return this.error.getCode();
  }

  public String getMessage() {
    return this.error.getMessage();
  }

  public int getStatusCode() {
    return this.statusCode;
  }

  public DownloadError getError() {
    return this.error;
  }
}
