/*
 * Callbacks through which Downloader reports each task's lifecycle by URL. Downloader calls the
 * start, progress, completed, notice-prepare, exists, error, cancel and delete methods, and none
 * of the deprecated ones.
 */
package org.quatetix.library.downloader;

import android.app.Notification;
import android.content.Context;

/** 下载回调 */
public interface IDownloadListener {
    @Deprecated
    public void onHasFreeThread() ;
    @Deprecated
    public void onTaskWaiting(String url, boolean isWaiting) ;
    @Deprecated
    public void onWaitingTaskAutoStarted(String url) ;
    
    public void onTaskStart(Context context, String url, String savePath) ;
    public void onUpdateProgress(Context context, String url, String fileAlias, float progress, long current, long count,
            float speed, long remainTime) ;
    /**
     * Downloader passes the file alias as taskName and the renamed final path as filePath.
     */
    public void onCompleted(Context context, String url, String taskName, String filePath) ;
    @Deprecated
    public void onTaskRetry(Context context, String url, int retryCount) ;
    
    @Deprecated
    public void onPrepareTaskCompletedNotification(Context context, String url, String taskName, Notification notice) ;
    public void onPrepareTaskUpdatedNotification(Context context, String url, Notification notice) ;
    public void onTaskExist(Context context, String url) ;
    public void onFileExist(Context context, String url, String filePath) ;
    public void onError(Context context, String url, int code, String message) ;
    /**
     * Downloader always passes 0 for freeThreadCount, and the final download path rather than the
     * temp path.
     */
    public void onTaskCancel(Context context, String url, long freeThreadCount, String filePath) ;
    public void onTaskDelete(Context context, String url, String filePath) ;
    
    @Deprecated
    public void onRestoreData(Context context, String url, int state) ;
    @Deprecated
    public void onTaskAdded(Context context, String url, String taskName) ;
}
