/*
 * Singleton that tracks active HTTP downloads by URL, keeping a map of task records and a separate
 * list that preserves the order they were added. addTask checks connectivity, the Wi-Fi-only
 * setting and whether the file or task already exists, then starts an HttpHandler that writes to a
 * ".tmp" path. One shared AjaxCallBack receives start, progress, success and failure events from
 * every handler, updates the matching task record, forwards events to registered
 * IDownloadListeners and can post throttled status-bar progress notices. On success the temp file
 * is renamed to its alias and the task is dropped. Stop, delete and limit changes remove tasks
 * through the same paired helpers so the map and the order list stay in step.
 */
package org.quatetix.library.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.downloader.exception.DownloadException;
import org.quatetix.library.downloader.http.AjaxCallBack;
import org.quatetix.library.downloader.http.DownloadTask;
import org.quatetix.library.downloader.http.HttpDownload;
import org.quatetix.library.downloader.http.HttpHandler;
import org.quatetix.library.downloader.util.Logger;
import org.quatetix.library.downloader.util.NetworkUnit;

/**
 * 下载管理类 , 直接管理HttpDownload, 通过IDownloadListener 回调 <br>
 * 添加任务时会检查网络<br>
 * <code>
 * NetworkUnit.isNetworkAvailable(context)
 * </code>
 */
public class Downloader {
    public static final int WAITING = 0 ;
    /**
     * Written into DownloadTask.state by onStart once a handler reports that it has begun.
     */
    public static final int DOWNLOADING = 1 ;
    /**
     * Appended to the save path while downloading; rename strips exactly this many characters, so
     * "a.apk.tmp" becomes "a.apk".
     */
    public static final String POSTFIX_TEMP = ".tmp" ;
    /**
     * Created lazily by getInstance, which synchronizes on the class.
     */
    private static Downloader downloader ;
    /** 下载目录 ,默认为 context.getExternalCacheDir() + "/download/" */
    private String mDownloadDir ;
    /** 保存的任务队列 */
    private ConcurrentHashMap<String , DownloadTask<File>> mDownloadMaps ;
    /** 建立下载链接的类 */
    private HttpDownload mHttpDownload ;
    /** 下载监听器 */
    private List<IDownloadListener> mDownloadListeners ;
    /** 下载百分比输出 */
    private DecimalFormat mDecimalFormat ;
    /** 下载过程中通知刷新间隔 */
    private int mSendNoticeInterval ;
    /** 下载进度更新  间隔 */
    private int mUpdateProgressInterval ;
    /** 顺序 */
    private List<String> mDownloadIndex ;
    /** 通知栏进度条ID */
    private int mProgressBarIdOnNoticeLayout ;
    /** 是否只允许在WIFI状态下载 */
    private boolean mOnlyWifi ;

    /**
     * Both intervals default to 1000 ms. The progress-bar id starts at -1, meaning the lookup has
     * not run yet. Listener and order lists are synchronized wrappers, so single add, remove and
     * contains calls are atomic.
     */
    private Downloader() {
        // Two fixed decimals and no forced leading zero: 1.5 formats as "1.50" and 0.5 as ".50".
        mDecimalFormat = new DecimalFormat("#.00") ;
        mProgressBarIdOnNoticeLayout = -1 ;
        mSendNoticeInterval = 1000 ;
        mUpdateProgressInterval = 1000 ;
        // Keyed by URL, so at most one task exists per URL; addTask reports onTaskExist for a
        // repeat.
        mDownloadMaps = new ConcurrentHashMap<String, DownloadTask<File>>() ;
        mHttpDownload = new HttpDownload() ;
        mDownloadListeners = Collections.synchronizedList(new LinkedList<IDownloadListener>()) ;
        // Holds URLs in the order they were added; getDownloadTaskList and stopAllTask walk it and
        // then look each URL up in mDownloadMaps.
        mDownloadIndex = Collections.synchronizedList(new ArrayList<String>()) ;
    }

    /**
     * Static synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static Downloader getInstance() {
        if (downloader == null) {
            downloader = new Downloader() ;
        }
        return downloader ;
    }

    /**
     * The value is stored for tasks added later and pushed to every handler that is already
     * running.
     */
    public synchronized void setDownloadOnlyWifi(boolean isOnlyWifi) {
        mOnlyWifi = isOnlyWifi ;
        for (DownloadTask<File> task : mDownloadMaps.values()) {
            task.handler.setOnlyWifi(isOnlyWifi) ;
        }
    }

    /**
     * Thresholds are strict: 1536 gives 1536/1024 = "1.50 KB/s", while exactly 1024 stays "1024.00
     * B/s". Zero or negative speed returns an empty string.
     */
    public String formatSpeed(float speed) {
        String speedStr = "" ;
        if (speed > 1024 * 1024) {
            speedStr = mDecimalFormat.format(speed / 1024 / 1024) + " MB/s" ;
        } else if (speed > 1024) {
            speedStr = mDecimalFormat.format(speed / 1024) + " KB/s" ;
        } else if (speed > 0) {
            speedStr = mDecimalFormat.format(speed) + " B/s" ;
        }
        return speedStr ;
    }

    /** 是否存在SD卡 */
    private boolean hasSDCard() {
        // 判断是否存在 SD 卡
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ;
    }

    /**
     * Both collections must change together. An indexed URL with no map entry would make
     * stopAllTask call stop on a null task.
     */
    private void removeDownloadTask(String url) {
        mDownloadMaps.remove(url) ;
        mDownloadIndex.remove(url) ;
    }

    /**
     * Mirror of removeDownloadTask; the URL is appended, so its position records when it was
     * added.
     */
    private void addDownloadTask(String url, DownloadTask<File> task) {
        mDownloadMaps.put(url, task) ;
        mDownloadIndex.add(url) ;
    }

    /**
     * 初始化下载目录
     * @param context
     * @param downloadDir
     */
    public void setDownloadPath(Context context, String downloadDir) {
        // Normalizes a non-empty directory to start and end with a slash, so "apps/dl" becomes
        // "/apps/dl/" before it is appended to the storage root.
        if (TextUtils.isEmpty(downloadDir) == false) {
            if (downloadDir.startsWith("/") == false) {
                downloadDir = "/" + downloadDir ;
            }
            if (downloadDir.endsWith("/") == false) {
                downloadDir = downloadDir + "/" ;
            }
        }
        /*
         * 非外部卡下载目录: Context.getFilesDir() + "/download/"
         */
        if (hasSDCard()) {
            // With external storage mounted, a custom directory is resolved under the external
            // storage root. The default is "download" under the app's external cache directory.
            File rootFile = Environment.getExternalStorageDirectory() ;
            File file = null ;
            if (TextUtils.isEmpty(downloadDir)) {
                file = new File(context.getExternalCacheDir() + "/download/") ;
            } else {
                file = new File(rootFile.getAbsolutePath() + downloadDir) ;
            }
            // mkdirs also creates any missing parent directories.
            if (file.isDirectory() == false) {
                file.mkdirs() ;
            }
            mDownloadDir = file.getAbsolutePath() ;
        } else {
            // Without mounted external storage, the path falls back to a "download" folder under
            // the app's private files directory.
            mDownloadDir = context.getFilesDir().getAbsolutePath() + "/download/" ;
        }
        // getAbsolutePath drops a trailing slash, so one is re-added here. addTask and getFilePath
        // join this directory and the alias directly, e.g. ".../download/" + "a.apk".
        if (mDownloadDir.endsWith("/") == false) {
            mDownloadDir = mDownloadDir + "/" ;
        }
    }

    /** 获取下载目录 , 默认为外部缓存目录下/download */
    public String getDownloadPath(Context context) {
        // The default directory is set up lazily on first read.
        if (TextUtils.isEmpty(mDownloadDir)) {
            setDownloadPath(context, null) ;
        }
        return mDownloadDir ;
    }

    /**
     * 添加下载监听器
     * @param listener
     */
    public synchronized void registerListener(final IDownloadListener listener) {
        // Null and already-registered listeners are ignored, so each listener is notified once per
        // event.
        if (listener != null && mDownloadListeners.contains(listener) == false) {
            mDownloadListeners.add(listener) ;
        }
    }

    /**
     * 删除下载监听器
     * @param listener
     */
    public void removeListener(final IDownloadListener listener) {
        // Removing a listener that is not registered leaves the list unchanged.
        mDownloadListeners.remove(listener) ;
    }

    /** 获得当前下载任务数组 */
    private List<DownloadTask<File>> getDownloadTaskList() {
        // Builds copies, in the order tasks were added, through the DownloadTask copy constructor.
        // The snapshot keeps url and alias available after stopAllTask has cleared both
        // collections.
        List<DownloadTask<File>> tasks = new ArrayList<DownloadTask<File>>() ;
        for (int index = 0 ; index < mDownloadIndex.size() ; index++) {
            DownloadTask<File> task = mDownloadMaps.get(mDownloadIndex.get(index)) ;
            if (task != null) {
                tasks.add(new DownloadTask<File>(task)) ;
            }
        }
        return tasks ;
    }

    /**
     * 设置任务数
     * @param context
     * @param count
     */
    public synchronized void setTaskLimit(Context context, final int count) {
        // Counts of zero or below are ignored. Otherwise every task is stopped, with onTaskCancel
        // sent to listeners, the thread count is changed and each task is re-added by url and
        // alias. Re-added tasks go through the network and file checks again and run with progress
        // notices off.
        if (count > 0) {
            List<DownloadTask<File>> holder = this.getDownloadTaskList() ;
            stopAllTask(context) ;
            mHttpDownload.setHttpThreadCount(count) ;
            if (holder.size() > 0) {
                for (int index = 0 ; index < holder.size() ; index++) {
                    DownloadTask<File> task = holder.get(index) ;
                    if (task != null) {
                        addTask(context, task.url, task.fileAlias) ;
                    }
                }
            }
        }
    }

    /**
     * Fans one DownloadError out to every listener as its numeric code and message.
     */
    private void onDownloadError(Context context, String url, DownloadError error) {
        for (IDownloadListener listener : mDownloadListeners) {
            listener.onError(context, url, error.code, error.message) ;
        }
    }

    /**
     * 增加文件加载任务
     * @param context
     * @param url
     * 需要下载的文件地址
     * @param fileAlias
     * 文件别名:最终下载的
     */
    public synchronized void addTask(Context context, String url, String fileAlias) {
        // Delegates with progress notices off and icon 0, which later selects the system download
        // icon.
        addTask(context, url, fileAlias, false, 0) ;
    }

    /**
     * 增加文件加载任务,是否在更新下载进度的时候通知系统,只有状态栏通知
     * @param context
     * @param url
     * 需要下载的文件地址
     * @param fileAlias
     * 文件别名:最终下载的
     * @param noticeOnUpdateProgress
     * 更新下载任务进度时是否通知,通知状态栏
     * @param noticeIconDrawableId
     * 状态栏通知icon
     */
    public synchronized void addTask(Context context, String url, String fileAlias, boolean noticeOnUpdateProgress,
            int noticeIconDrawableId) {
        // Null arguments throw instead of being reported through listeners.
        if (context == null || url == null || fileAlias == null) {
            throw new IllegalArgumentException(DownloadError.ERROR_PARAM_NULL_POINTER.message) ;
        }
        // When offline, listeners get ERROR_NETWORK_DISCONNECTED and nothing is started or stored.
        if (NetworkUnit.isNetworkAvailable(context) == false) {
            onDownloadError(context, url, DownloadError.ERROR_NETWORK_DISCONNECTED) ;
            return ;
        }
        // In Wi-Fi-only mode, any other connection type is reported as ERROR_ONLY_WIFI.
        if (mOnlyWifi && NetworkUnit.isWifi(context) == false) {
            onDownloadError(context, url, DownloadError.ERROR_ONLY_WIFI) ;
            return ;
        }
        if (TextUtils.isEmpty(mDownloadDir)) {
            setDownloadPath(context, null) ;
        }
        // Final path is the directory plus the alias, e.g. "/sdcard/x/download/" + "a.apk".
        StringBuffer savePathBuff = new StringBuffer(mDownloadDir + fileAlias) ;
        // Only the final name is checked. A leftover ".tmp" file from an unfinished download does
        // not count as existing.
        if (new File(savePathBuff.toString()).exists()) {
            for (IDownloadListener listener : mDownloadListeners) {
                listener.onFileExist(context, url, savePathBuff.toString()) ;
            }
        } else if (mDownloadMaps.containsKey(url)) {
            for (IDownloadListener listener : mDownloadListeners) {
                listener.onTaskExist(context, url) ;
            }
        } else {
            // Resolves the notification progress-bar id once, before any progress notice can be
            // built.
            initNoticeLayout(context) ;
            // The handler writes to the temp name, so a partial download never matches the
            // final-name check above.
            savePathBuff.append(POSTFIX_TEMP) ;
            // 启动HttpHandler
            HttpHandler<File> handler = mHttpDownload.download(context, url, savePathBuff.toString(), true, callBack) ;
            handler.setOnlyWifi(mOnlyWifi) ;
            // The task record keeps the handler, which lets isNeedToInform match later callbacks
            // to this task.
            addDownloadTask(url, new DownloadTask<File>(url, fileAlias, savePathBuff.toString(),
                                                        noticeOnUpdateProgress, noticeIconDrawableId, handler)) ;
            Logger.show("addTask mapsize =" + mDownloadMaps.size()) ;
        }
    }

    /**
     * 结束下载任务
     * @param context
     * @param url
     */
    public synchronized void stopTask(Context context, String url) {
        /** 删除任务. 不需要删除通知 */
        DownloadTask<File> task = mDownloadMaps.get(url) ;
        // Stops the handler and reports a cancel with freeThreadCount 0 and the final path, not
        // the temp path. The task is then dropped; unlike deleteTask, no file is removed.
        if (task != null && task.handler != null) {
            task.handler.stop() ;
            for (IDownloadListener listener : mDownloadListeners) {
                listener.onTaskCancel(context, url, 0l, mDownloadDir + task.fileAlias) ;
            }
            removeDownloadTask(url) ;
            Logger.show("stopTask mapsize =" + mDownloadMaps.size()) ;
        }

    }

    /**
     * 结束所有正在下载和等待下载的任务
     * @param context
     */
    public synchronized void stopAllTask(Context context) {
        /** 删除任务. 不需要删除通知 */
        if (mDownloadMaps.size() > 0) {
            // Works on a copy because removeDownloadTask edits mDownloadIndex inside the loop.
            // Tasks are stopped from the most recently added back to the first.
            List<String> keyArray = new ArrayList<String>() ;
            keyArray.addAll(mDownloadIndex) ;
            for (int i = keyArray.size() - 1 ; i >= 0 ; i--) {
                String key = keyArray.get(i) ;
                DownloadTask<File> task = mDownloadMaps.get(key) ;
                // Relies on every indexed URL having a map entry; the paired add and remove
                // helpers keep that true.
                task.handler.stop() ;
                for (IDownloadListener listener : mDownloadListeners) {
                    listener.onTaskCancel(context, task.url, 0l, mDownloadDir + task.fileAlias) ;
                }
                removeDownloadTask(key) ;
            }
            Logger.show("stopTask mapsize =" + mDownloadMaps.size()) ;
        }
    }

    /**
     * 删除等待任务,已完成任务
     * @param context
     * @param url
     */
    public synchronized void deleteTask(Context context, String url) {
        /** 删除任务 */
        DownloadTask<File> task = mDownloadMaps.get(url) ;
        // Stops and cancels the handler, then deletes the file at task.savePath. That is the
        // ".tmp" path set in addTask, or the path onStart later received from the handler.
        if (task != null && task.handler != null) {
            task.handler.stop() ;
            task.handler.cancel(true) ;

            deleteLocalFile(task.savePath) ;
            // 删除整个任务
            removeDownloadTask(url) ;
            for (IDownloadListener listener : mDownloadListeners) {
                listener.onTaskDelete(context, url, task.savePath) ;
            }
        }

    }

    /**
     * Shared by all handlers. Listener calls in each method are guarded by isNeedToInform, so
     * events from a handler that has been stopped or replaced do not reach listeners for that URL.
     */
    private AjaxCallBack<File> callBack = new AjaxCallBack<File>() {
        @Override
        public void onStart(Context context, HttpHandler<File> task, String url, String savePath) {
            if (isNeedToInform(task, url)) {
                DownloadTask<File> thisTask = mDownloadMaps.get(url) ;
                // 设置状态
                thisTask.state = DOWNLOADING ;
                thisTask.savePath = savePath ;
                thisTask.lastSendNoticeTime = System.currentTimeMillis() ;
                // 通知监听器
                for (IDownloadListener listener : mDownloadListeners) {
                    listener.onTaskStart(context, url, savePath) ;
                }
            }
        }

        // Progress is computed before the guard, e.g. 512 of 2048 bytes gives 25.0. With a count
        // of 0, float division yields Infinity or NaN.
        @Override
        public void onLoading(Context context, HttpHandler<File> task, String url, long count, long current,
                float speed, long remainTime) {
            // 计算下载百分比
            float progress = (float) current / count * 100 ;
            if (isNeedToInform(task, url)) {

                DownloadTask<File> downloadtask = mDownloadMaps.get(url) ;
                downloadtask.speed = speed ;
                downloadtask.remainTime = remainTime ;
                downloadtask.progress = progress ;
                // 通知监听器
                for (IDownloadListener listener : mDownloadListeners) {
                    // Listeners get every accepted progress event; only the status-bar notice is
                    // throttled.
                    listener.onUpdateProgress(context, url, mDownloadMaps.get(url).fileAlias, progress, current, count,
                                              speed, remainTime) ;
                }
                // lastSendNoticeTime advances only when a notice was actually posted, so the
                // interval is measured from the last visible update.
                if (sendUpdateProgressNotice(context, url, downloadtask.lastSendNoticeTime, false)) {
                    downloadtask.lastSendNoticeTime = System.currentTimeMillis() ;
                }
            }
        }

        @Override
        public void onSuccess(Context context, HttpHandler<File> task, String url, File file, long fileLength) {
            // Success requires the on-disk length to equal the reported length and the handler to
            // still own the URL; otherwise ERROR_FILE_LENGTH is reported.
            if (file.length() == fileLength && isNeedToInform(task, url)) {
                // 完成的任务，需要从任务列表中移除
                DownloadTask<File> thisTask = mDownloadMaps.get(url) ;
                // 修改文件名
                if (rename(thisTask, file)) {
                    // 通知监听器
                    for (IDownloadListener listener : mDownloadListeners) {
                        // Runs after rename, so getFilePath and the listeners see the final name.
                        // The task is still in the map here, which this lookup needs.
                        listener.onCompleted(context, url, mDownloadMaps.get(url).fileAlias, getFilePath(url)) ;
                    }

                    // 更新通知
                    sendUpdateProgressNotice(context, url, 0l, true) ;
                } else {
                    // Rename failed: the ".tmp" file is left in place and listeners receive
                    // ERROR_FILE_RENAME_FAILED.
                    onDownloadError(context, url, DownloadError.ERROR_FILE_RENAME_FAILED) ;
                }
            } else {
                onDownloadError(context, url, DownloadError.ERROR_FILE_LENGTH) ;
            }
            // Removal comes last in every branch, because the listener calls and the notice above
            // look the task up by URL.
            removeDownloadTask(url) ;
        }

        @Override
        public void onFailure(Context context, HttpHandler<File> task, String url, Throwable t) {
            // 错误处理

            if (isNeedToInform(task, url)) {
                // Expects every failure to arrive as a DownloadException; any other Throwable
                // would throw ClassCastException here.
                DownloadException exception = (DownloadException) t ;
                Logger.show("onFailure =" + url + "  " + exception.getMessage()) ;
                // 错误处理，发现不是用户终止下载才重置下载列表
                if (exception.getCode() != DownloadError.USER_SOTP.code) {
                    // 通知监听器
                    onDownloadError(context, url, exception.getError()) ;
                    // The task is dropped only for failures other than a user stop. For a user
                    // stop, stopTask and deleteTask already report and remove the task.
                    removeDownloadTask(url) ;
                }
            }
        }
    } ;

    /**
     * 更新下载进度时，用于获取更新间隔
     * @param updateProgressInterval
     */
    public void setUpdateProgressInterval(int updateProgressInterval) {
        // A negative interval falls back to 1000; zero is accepted. The value is also passed to
        // the callback's setRate.
        if (updateProgressInterval < 0) {
            updateProgressInterval = 1000 ;
        }
        this.mUpdateProgressInterval = updateProgressInterval ;
        this.callBack.setRate(updateProgressInterval) ;
        // The notice interval is raised to at least the progress interval and never lowered: a
        // notice interval of 1000 with progress set to 3000 becomes 3000.
        if (mSendNoticeInterval < mUpdateProgressInterval) {
            mSendNoticeInterval = mUpdateProgressInterval ;
        }
    }

    private void deleteLocalFile(String path) {
        // Null or empty paths are skipped, and a missing file is left alone.
        if (TextUtils.isEmpty(path) == false) {
            File file = new File(path) ;
            if (file.exists()) {
                file.delete() ;
            }
        }
    }

    /**
     * 确定是否要进行回调。
     * @param task
     * @param url
     * @return
     */
    private boolean isNeedToInform(HttpHandler<File> task, String url) {
        DownloadTask<File> thisTask = mDownloadMaps.get(url) ;
        // Compares handler identity, not the URL alone. A callback from an older handler for a URL
        // that was stopped and added again gets false.
        return thisTask != null && thisTask.handler != null && thisTask.handler == task ? true : false ;
    }

    /**
     * 返回文件路径
     * @param url
     * @return
     */
    private String getFilePath(String url) {
        // Needs the task still in the map; onSuccess calls it before removeDownloadTask.
        return mDownloadDir + mDownloadMaps.get(url).fileAlias ;
    }

    /**
     * 下载完成文件重命名
     * @param task
     * @param file
     * @return
     */
    private boolean rename(DownloadTask<File> task, File file) {
        String oldfile = file.getPath() ;
        // Assumes the path ends in POSTFIX_TEMP: "/d/a.apk.tmp" becomes "/d/a.apk". savePath
        // changes only when renameTo succeeds.
        String newfile = oldfile.substring(0, oldfile.length() - POSTFIX_TEMP.length()) ;
        boolean renameSuccess = false ;
        if (file.renameTo(new File(newfile))) {
            task.savePath = newfile ;
            renameSuccess = true ;
        }
        return renameSuccess ;
    }

    /**
     * 初始化通知栏
     */
    private void initNoticeLayout(Context context) {
        // 获取视图，找到Id
        if (mProgressBarIdOnNoticeLayout == -1) {
            // Builds an empty Notification so setLatestEventInfo fills in the platform's default
            // content layout. That layout is then inflated and searched for a ProgressBar.
            Notification notice = new Notification() ;
            notice.setLatestEventInfo(context, null, null, null) ;
            try {
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(notice.contentView.getLayoutId(),
                                                                                       null) ;
                mProgressBarIdOnNoticeLayout = getProgressBarId(viewGroup) ;
            } catch (Exception e) {
                // Any failure stores 0. Like a layout with no ProgressBar, this turns off
                // progress-bar updates, which require an id above 0, and keeps the lookup from
                // running again.
                mProgressBarIdOnNoticeLayout = 0 ;
            }
        }
    }

    /**
     * 更新下载进度条
     * @param context
     * @param url
     * @param lastSendNoticeTime
     * @param finish
     * 进度条是否完成
     */
    private boolean sendUpdateProgressNotice(Context context, String url, long lastSendNoticeTime, boolean finish) {
        boolean sendedNotice = false ;
        // Throttle: with last = 10000, now = 10800 and an interval of 1000, nothing is sent.
        // Passing 0 as last always passes, which onSuccess uses to force the final notice.
        if (System.currentTimeMillis() - lastSendNoticeTime > mSendNoticeInterval) {
            DownloadTask<File> task = mDownloadMaps.get(url) ;
            // Only tasks added with noticeOnUpdateProgress set get status-bar notices.
            if (task != null && task.noticeOnUpdateProgress) {
                // The URL's hash code is the notification id, so later notices for a URL replace
                // its earlier one. Distinct URLs with equal hash codes would share one notice.
                int noticId = task.url.hashCode() ;
                String fileName = String.valueOf(noticId) ;
                if (TextUtils.isEmpty(task.fileAlias) == false) {
                    fileName = task.fileAlias ;
                }
                String progress = mDecimalFormat.format(task.progress) + "%" ;
                String speed = "" ;
                // Same thresholds as formatSpeed, but with lowercase unit labels.
                if (task.speed > 1024 * 1024) {
                    speed = mDecimalFormat.format(task.speed / 1024 / 1024) + " mb/s" ;
                } else if (task.speed > 1024) {
                    speed = mDecimalFormat.format(task.speed / 1024) + " kb/s" ;
                } else if (task.speed > 0) {
                    speed = mDecimalFormat.format(task.speed) + " b/s" ;
                }
                // Finishing forces the text to "100%", clears the speed and stores 100 in
                // task.progress, so the bar shows full.
                if (finish) {
                    progress = "100%" ;
                    speed = "" ;
                    task.progress = 100f ;
                }
                // The first notice is built by the default helper; later calls reuse that object
                // and only refresh its text and bar.
                if (task.updateNotice == null) {
                    // 获取默认图标
                    task.updateNotice = getDefaultNotificationOnUpdateProgress(context, fileName, progress, speed,
                                                                               task.remainTime, task.progress,
                                                                               task.noticeIconDrawableId) ;
                } else {
                    // 获取默认视图并更新
                    String remainTime = "    剩余：" + task.remainTime / 1000 / 60 + "分 " + task.remainTime / 1000 % 60 + "秒" ;
                    // Remaining time is in milliseconds and is split into minutes and seconds:
                    // 125000 gives 2 and 5. A zero value drops the text.
                    if (task.remainTime == 0) {
                        remainTime = "" ;
                    }
                    // The content intent wraps an empty Intent, so tapping the notice opens no
                    // specific screen.
                    task.updateNotice.setLatestEventInfo(context, fileName + "    " + progress,
                                                         speed + remainTime,
                                                         PendingIntent.getActivity(context, 0, new Intent(), 0)) ;
                    // 刷新进度
                    if (mProgressBarIdOnNoticeLayout > 0) {
                        // Runs only when a progress bar was found. Its maximum is 100 and the
                        // progress is cut to an int, so 42.9 shows as 42.
                        task.updateNotice.contentView.setProgressBar(mProgressBarIdOnNoticeLayout, 100,
                                                                     (int) task.progress, false) ;
                        task.updateNotice.contentView.setViewVisibility(mProgressBarIdOnNoticeLayout, View.VISIBLE) ;
                    }
                }
                // 通知监听器
                for (IDownloadListener listener : mDownloadListeners) {
                    // Listeners get the notice before it is posted, so changes they make appear in
                    // the status bar.
                    listener.onPrepareTaskUpdatedNotification(context, url, task.updateNotice) ;
                }
                sendNotice(context, task.updateNotice, noticId) ;
                sendedNotice = true ;
            }
        }
        return sendedNotice ;
    }

    /**
     * 获取默认通知
     */
    private Notification getDefaultNotificationOnUpdateProgress(Context context, String fileAlias, String progress,
            String speed, long remainTime, float progressValue, int noticeIconDrawableId) {
        Notification updateNotice = new Notification() ;
        // Icon 0 falls back to the system download icon.
        updateNotice.icon = noticeIconDrawableId == 0 ? android.R.drawable.stat_sys_download : noticeIconDrawableId ;
        updateNotice.tickerText = fileAlias + " 开始下载" ;
        // remainTime 以毫秒计
        String remain = "    剩余：" + remainTime / 1000 + "秒" ;
        // The first notice shows whole seconds only: 125000 ms reads as 125 seconds. Zero hides
        // the text.
        if (remainTime == 0) {
            remain = "" ;
        }
        updateNotice.setLatestEventInfo(context, fileAlias + "    " + progress, speed + remain,
                                        PendingIntent.getActivity(context, 0, new Intent(), 0)) ;
        if (mProgressBarIdOnNoticeLayout > 0) {
            updateNotice.contentView.setProgressBar(mProgressBarIdOnNoticeLayout, 100, (int) progressValue, false) ;
            updateNotice.contentView.setViewVisibility(mProgressBarIdOnNoticeLayout, View.VISIBLE) ;
        }
        return updateNotice ;
    }

    /**
     * 获取布局中的ProgressBarId
     */
    private int getProgressBarId(ViewGroup viewGroup) {
        // Depth-first search that returns the first ProgressBar's id. Nested groups are searched
        // before later siblings, and 0 means none was found.
        int progressBarId = 0 ;
        for (int i = 0 ; i < viewGroup.getChildCount() ; i++) {
            View view = viewGroup.getChildAt(i) ;
            if (view instanceof ViewGroup) {
                // 递归
                progressBarId = getProgressBarId((ViewGroup) view) ;
                if (progressBarId != 0) {
                    break ;
                }
            } else if (view instanceof ProgressBar) {
                progressBarId = view.getId() ;
                break ;
            }
        }
        return progressBarId ;
    }

    /**
     * 发送通知到通知栏
     */
    private void sendNotice(Context context, Notification notice, int noticeId) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE) ;
        // Posting again under the same id replaces the earlier notice instead of adding a new one.
        notificationManager.notify(noticeId, notice) ;
    }

    @SuppressWarnings("unused")
    private void removeNotice(Context context, int noticeId) {
        // Cancels the notice posted under the given id, such as the URL hash used by
        // sendUpdateProgressNotice.
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE) ;
        notificationManager.cancel(noticeId) ;
    }
}
