/*
 * Downloads files over HTTP with resume support and reports progress to registered
 * IDownloadListeners and status-bar notifications, through one shared instance. addTask checks the
 * network, Wi‑Fi mode, duplicates and file names, stores a DownloadBean in the url-keyed map and
 * queues the job on the inner DownloadTask; addTaskSync runs the same checks and then downloads on
 * the calling thread. Each attempt requests the bytes after the current length of a ".temp" file,
 * copies them in while polling the bean's state, and renames the file once the byte count matches
 * the remote size. cancelTask and deleteTask change that shared state, and save and restore carry
 * the map across runs. The download directory is resolved once, on first use, so setDownloadPath
 * must be called before any download.
 */
package com.norvania.tools.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norvania.tools.async.PlusAsyncTask;
import com.norvania.tools.log.Log;
import com.norvania.tools.persistance.BasePersistance;
import com.norvania.tools.persistance.SharePreferencePersistance;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 断点下载器<br/>
 * 
 * 使用示例如下：<br/>
 * Downloader.getInstance().addTask(mContext,
 * "http://dlsw.br.baidu.com/sw-search-sp/soft/0a/14523/alipay-6..99.0_161113602.apk"
 * );<br/>
 * <p>
 * <font color="red">在使用断点下载器功能前，如果下载的文件路径在SD卡，必须在
 * AndroidManifest.xml中设置android.permission.WRITE_EXTERNAL_STORAGE权限。</font>
 * </p>
 * 
 */
public class Downloader {

	/**
	 * Task states stored in DownloadBean.state. The same field also takes DownloadTask.ACTION_STOP
	 * (5) and ACTION_DELETE (6) when a task is cancelled or deleted; those values do not overlap
	 * 100–102, which is how the copy loop tells a stop request from a running state. UNKNOWN is
	 * only returned by getDownloadTaskState for a url with no bean.
	 */
	public static final int UNKNOWN = 100;
	public static final int RUNNING = 101;
	public static final int WAITING = 102;

	/**
	 * 更新进度时服务端返回未知总大小异常
	 */
	public static final int ERROR_UNKNOWN_TOTAL_SIZE = 2;
	/**
	 * 文件下载位置超出范围异常
	 */
	public static final int ERROR_FILE_POSITION_OVER_RANGE = 3;

	/**
	 * 保存空间不足异常
	 */
	public static final int ERROR_NOT_ENOUGH_SPACE = 4;

	/**
	 * 不可读的文件块异常
	 */
	public static final int ERROR_UNREADABLE_FILE_BLOCK = 5;

	/**
	 * 网络断开异常
	 */
	public static final int ERROR_NETWORK_DISCONNECTED = 6;

	/**
	 * IO异常
	 */
	public static final int ERROR_IOEXCEPTION = 7;
	/**
	 * 未知异常
	 */
	public static final int ERROR_UNKNOWN = 8;

	/**
	 * 服务器异常
	 */
	public static final int ERROR_SERVICE = 1;

	/**
	 * 非Wifi情况下访问异常
	 */
	public static final int ERROR_NOT_WIFI = 9;

	/**
	 * Single instance created lazily by getInstance; volatile so the unsynchronized null test
	 * there sees a fully constructed object.
	 */
	private static volatile Downloader mDownloader;
	/**
	 * Monitors for save and for the two add paths. ASYNC_TASK_LOCK and SYNC_TASK_LOCK are
	 * distinct, so an addTask and an addTaskSync can run their duplicate checks at the same time.
	 */
	private final String SAVE_LOCK = "save_lock";
	private final String ASYNC_TASK_LOCK = "async_task_lock";
	private final String SYNC_TASK_LOCK = "sync_task_lock";
	/**
	 * Byte size of both the read buffer in writeIntoRandomAccessFile and the socket buffer set in
	 * createHttpClient, so each copy iteration writes at most 8192 bytes.
	 */
	private final int BUFFER_SIZE = 8192;
	private final String SHARE_PREFERENCE_FILE_NAME = "norvania_commontools_download_data_save";
	/**
	 * Upper clamps applied by setRetrySetting; the interval is in milliseconds, so 600000 is ten
	 * minutes.
	 */
	private final int MAX_RETRY_TIMES = 10;
	private final int MAX_RETRY_INTERVAL = 600000;

	/**
	 * 下载路径，主要用于保存所下载的文件
	 */
	private String mDownloadDir;
	/**
	 * Absolute directory that downloads are written into. It is set by setAbsluteDownloadPath or,
	 * while still empty, built by setDefaultDownloadPath from mDownloadDir; once set it is not
	 * rebuilt, so mDownloadDir only matters before the first lookup.
	 */
	private String mDownloadPath;

	/**
	 * 收集除了下载进度之外的额外信息<br/>
	 * 包括下载速度、下载剩余时间等。默认为true
	 */
	private boolean mIsCollectExtraData = true;

	/**
	 * 更新下载进度时间间隔（默认为1000ms）
	 */
	private int mUpdateProgressInterval = 1000;

	/**
	 * 更新下载进度消息时间间隔（默认为1000ms）<br/>
	 * 该参数不能小于mUpdateProgressInterval参数，否则会被自动设置成mUpdateProgressInterval。
	 */
	private int mSendNoticeInterval = 1000;

	/**
	 * 网络开小差造成IOException时的重试次数
	 */
	private int mRetryTimes;

	/**
	 * 网络开小差造成IOException时的重试间隔
	 */
	private int mRetryInterval;

	/**
	 * 是否自动持久化数据，默认为true
	 */
	private boolean mIsAutoPersistance = true;

	/**
	 * 持久化类型，默认为{@link SharePreferencePersistance}
	 */
	private BasePersistance mPersistance;

	/**
	 * 保存下载项
	 */
	private ConcurrentHashMap<String, DownloadBean> mDownloadBeans;

	/**
	 * 下载任务执行器
	 */
	private DownloadTask mDownloadTask;

	/**
	 * Age in milliseconds after which deleteOverdueFile removes a file, counted from its
	 * last-modified time; the constructor sets seven days, 604800000 ms, which still fits in the
	 * int product it is computed from.
	 */
	private long mDownloadedFileRemainCycle;

	/**
	 * 是否是首次running
	 */
	private boolean mIsFirstRunning = true;

	/**
	 * 是否在无等待任务时自动开始等待的任务
	 */
	private boolean mIsWaitingTaskAutoStart;
	/**
	 * Formats percentages and speeds with exactly two decimals, e.g. 25 becomes "25.00" and 1.5
	 * becomes "1.50".
	 */
	private DecimalFormat mDecimalFormat;
	/**
	 * Id of the ProgressBar inside the platform's default notification layout. -1 means not looked
	 * up yet, so the add methods look it up on first use; 0 means none was found or the lookup
	 * threw, and notifications are then sent without touching a bar; only values above 0 are
	 * applied.
	 */
	private int mProgressBarIdOnNoticeLayout = -1;
	/**
	 * When true, addTask, addTaskSync and every retry stop unless the first connected network
	 * reported by getNetworkStatus is of Wi‑Fi type.
	 */
	private boolean isOnlyDownloadOnWifi = false;
	/**
	 * Created when the instance is constructed, so it is bound to that thread's Looper and the
	 * callbacks posted from addTask run on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * 限制下载速度
	 */
	private long mSpeedLimit;

	/**
	 * Listeners are called in registration order; registerListener keeps out null and duplicates.
	 */
	private LinkedList<IDownloadListener> mDownloadListeners;

	/**
	 * Defaults: three retries 3000 ms apart, SharedPreferences-backed persistence, seven-day
	 * retention, and one DownloadTask executor shared by every asynchronous download.
	 */
	public Downloader() {
		mDownloadedFileRemainCycle = 1000 * 60 * 60 * 24 * 7;
		mDownloadTask = new DownloadTask();
		mDownloadListeners = new LinkedList<IDownloadListener>();
		mRetryTimes = 3;
		mRetryInterval = 3000;
		mPersistance = new SharePreferencePersistance();
		mDownloadBeans = new ConcurrentHashMap<String, DownloadBean>();
		mDecimalFormat = new DecimalFormat("#.00");
	}

	/**
	 * 初始化Notice布局。<br>
	 * 
	 * 用于确保某些ROM下第一次下载有进度时进度条能正常显示
	 * 
	 * @param context
	 */
	public void initNoticeLayout(Context context) {
		// Builds a blank notification to get the layout id the platform uses for standard
		// notifications, inflates it and records the first ProgressBar id found. Any failure
		// stores 0, which makes every later notification skip the bar. addTask and addTaskSync
		// perform the same lookup themselves when this has not been called.
		Notification n = new Notification();
		n.setLatestEventInfo(context, null, null, null);
		try {
			ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(
					n.contentView.getLayoutId(), null);
			mProgressBarIdOnNoticeLayout = getProgressBarId(view);
		} catch (Exception e) {
			/**
			 * 有些ROM无法直接获取ProgressBar的id，<br/>
			 * 此时不设置ProgressBar，只设置title等，以下拉通知栏能成功显示为主
			 */
			mProgressBarIdOnNoticeLayout = 0;
		}
	}

	/**
	 * 设置断点下载时是否只在wifi条件下下载
	 * 
	 * @param isOnlyDownloadOnWifi
	 */
	public void setOnlyDownloadOnWifi(boolean isOnlyDownloadOnWifi) {
		this.isOnlyDownloadOnWifi = isOnlyDownloadOnWifi;
	}

	private static final String INSTANCE_LOCK = "instance_lock";

	/**
	 * Double-checked locking: the outer test keeps the common path free of locking, and the second
	 * test inside the lock stops two threads that both saw null from creating two instances.
	 */
	public static Downloader getInstance() {
		if (mDownloader == null) {
			synchronized (INSTANCE_LOCK) {
				if (mDownloader == null) {
					mDownloader = new Downloader();
				}
			}
		}
		return mDownloader;
	}

	/**
	 * 设置重试次数和重试间隔<br>
	 * 
	 * <b>注意：</b>被设置的参数都有最大值限制，超过最大值将会被设置为最大值。
	 * 
	 * @param retryTimes
	 *            重试次数，可取值范围为[0,{@value #MAX_RETRY_TIMES}]
	 * @param retryInterval
	 *            重试间隔，即两次重试之间的时间间隔。单位为ms。可取值范围为[0,
	 *            {@value #MAX_RETRY_INTERVAL}]
	 */
	public void setRetrySetting(int retryTimes, int retryInterval) {
		// Both values are clamped rather than rejected, e.g. (15, -5) stores 10 retries and a 0 ms
		// interval. The count is compared with DownloadBean.retryTimes, which
		// writeIntoRandomAccessFile resets to 0 each time streaming starts, so it bounds failures
		// in a row rather than over the whole download.
		if (retryTimes < 0) {
			retryTimes = 0;
		} else if (retryTimes > MAX_RETRY_TIMES) {
			retryTimes = MAX_RETRY_TIMES;
		}

		if (retryInterval < 0) {
			retryInterval = 0;
		} else if (retryInterval > MAX_RETRY_INTERVAL) {
			retryInterval = MAX_RETRY_INTERVAL;
		}

		mRetryTimes = retryTimes;
		mRetryInterval = retryInterval;
	}

	/**
	 * 设置下载路径；将直接下载到SDcard/下的路径
	 * 
	 * @param path
	 *            下载文件的存储路径<br/>
	 *            例如：直接跟一个路径：norvania_download <font color="gray">(注意：不要以/开始)</font>
	 *            , 代表下载到 <font color="gray"> /mnt/sdcard/norvania_download
	 *            </font>.<br/>
	 *            也可以跟较多级目录：norvania_download/game/test <font color="gray">(注意：不要以/开始)</font>
	 *            ,代表下载到 <font color="gray"> /mnt/sdcard/norvania_download/game/test
	 *            </font>
	 */
	public void setDownloadPath(String path) {
		// Normalizes to "/x/"; for example, "norvania_download/game" becomes
		// "/norvania_download/game/". Empty input leaves the current value.
		if (!TextUtils.isEmpty(path)) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}

			if (!path.endsWith("/")) {
				path += "/";
			}

			// Only stored; it is used when setDefaultDownloadPath builds mDownloadPath, which
			// happens only while mDownloadPath is empty.
			mDownloadDir = path;
		}
	}

	/**
	 * 设置绝对路径，对应setDownloadPath方法。建议使用{@link #setDownloadPath(String)}的方式
	 * 
	 * @param path
	 */
	public void setAbsluteDownloadPath(String path) {
		if (!TextUtils.isEmpty(path)) {
			// Used as given, with no trailing "/" added; file paths elsewhere are built as
			// mDownloadPath + "/" + name, so both forms resolve inside this directory.
			mDownloadPath = path;
		}
	}

	/**
	 * 获取下载路径
	 * 
	 * @param context
	 * @return
	 */
	public String getDownloadPath(Context context) {
		// Resolves the directory on the first call; afterwards the cached value is returned even
		// if setDownloadPath is called again.
		if (TextUtils.isEmpty(mDownloadPath)) {
			setDefaultDownloadPath(context);
		}

		return mDownloadPath;
	}

	/**
	 * 设置下载限速
	 * 
	 * @param speed
	 *            限速值，小于0时按0处理
	 */
	public void setSpeedLimit(long speed) {
		// Bytes per second, as used by the throttle in writeIntoRandomAccessFile; 0 turns the
		// throttle off.
		if (speed < 0) {
			speed = 0;
		}
		mSpeedLimit = speed;
	}

	/**
	 * 持久化也就是保存下载项
	 * 
	 * @param context
	 */
	public void save(Context context) {
		// Copies the map's current values into a list under SAVE_LOCK, so saves triggered from
		// callbacks, worker code and callers write one snapshot at a time.
		synchronized (SAVE_LOCK) {
			List<DownloadBean> data = new ArrayList<DownloadBean>();
			for (DownloadBean element : mDownloadBeans.values()) {
				data.add(element);
			}
			mPersistance.save(context, SHARE_PREFERENCE_FILE_NAME, data);
		}
	}

	/**
	 * 获取数据也就是开始上次未完成的下载项
	 */
	public void restore(Context context) {
		// Replays persisted beans: RUNNING ones are re-added at once and WAITING ones after 1000
		// ms, while beans in any other state, such as a stopped one, are only reported through
		// onRestoreData. Re-adding goes through addTask, so the network, duplicate and file-exists
		// checks all apply again.
		List<DownloadBean> data = mPersistance.restore(context,
				SHARE_PREFERENCE_FILE_NAME, DownloadBean.class);
		if (data != null) {
			for (DownloadBean element : data) {
				int delay = -1;
				if (element.state == RUNNING) {
					delay = 0;
				} else if (element.state == WAITING) {
					delay = 1000;
				}

				// -1 marks the states that are not restarted.
				if (delay != -1) {
					addTask(context, element.url, element.fileAlias,
							element.renameable, element.noticeOnUpdateProgress,
							element.noticeOnCompleteTask, delay);
				}

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onRestoreData(context, element.url, element.state);
				}
			}
		}
	}

	/**
	 * 用于设置是否自动持久化数据到文件中<br>
	 * <br>
	 * 默认为true<br>
	 * 设置成false，则可以在退出app时调用{@link #save(Context)}手动持久化
	 * 
	 * @param auto
	 */
	public void setAutoPersistance(boolean auto) {
		// When false, the map is written only by explicit save calls and by the save at the start
		// of downloadFileSync, which does not check this flag.
		mIsAutoPersistance = auto;
	}

	/**
	 * 设置允许同时下载的任务数量
	 * 
	 * @param value
	 */
	public void setTaskLimit(int value) {
		mDownloadTask.setLimit(value);
	}

	/**
	 * 设置下载完成后的文件保留时间<br>
	 * 
	 * <b>注意：该设置从被设置的一刻起才生效<b>。
	 * 
	 * @param cycle
	 *            保留时间，单位为ms。默认为7天。
	 */
	public void setDownloadedFileRemainCycle(long cycle) {
		// Zero or negative input falls back to seven days, 604800000 ms; the long literal keeps
		// that product in long arithmetic. The value is read only by deleteOverdueFile, which runs
		// once, on the first add.
		if (cycle <= 0) {
			cycle = 1000L * 60 * 60 * 24 * 7;
		}
		mDownloadedFileRemainCycle = cycle;
	}

	/**
	 * 删除下载的文件
	 * @param context
	 * @param filePath 文件路径
	 * @return
	 */
	public boolean deleteFile(Context context, String filePath){
		// Resolves the default directory as a side effect, though the paths checked come only from
		// filePath. Returns true if either the finished file or its ".temp" partial was deleted,
		// e.g. only "x.temp" present and removed gives true.
		if (TextUtils.isEmpty(mDownloadPath)) {
			setDefaultDownloadPath(context);
		}
		
		boolean ret = false;
		File file = new File(filePath);
		if (file.exists()) {
			ret = file.delete();
		}
		
		file = new File(filePath + ".temp");
		if (file.exists()) {
			if(file.delete() || ret){
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * 删除下载完成的文件
	 * 
	 * @param context
	 */
	public void clearDownloadedFiles(Context context,
			boolean alsoDeleteDownloadBeansOfPersistance) {
		// Deletes every entry directly inside the download directory, partial ".temp" files
		// included; File.delete fails on non-empty subdirectories, and each result is logged. When
		// asked, it also forgets all tracked beans, so addTask no longer treats their urls as
		// existing tasks.
		if (mDownloadPath == null) {
			setDefaultDownloadPath(context);
		}
		File downloadPathFile = new File(mDownloadPath);
		File[] downloadFiles = downloadPathFile.listFiles();

		if (downloadFiles != null) {
			for (File f : downloadFiles) {
				boolean flag = f.delete();
				Log.LOG_E(this, "删除 ", f.getName(), flag ? " 成功!" : " 失败!");
			}
		}

		if (alsoDeleteDownloadBeansOfPersistance) {
			mDownloadBeans.clear();

			if (mIsAutoPersistance) {
				save(context);
			}
		}

	}

	/**
	 * 是否在无等待任务时自动开始等待的任务
	 * 
	 * @param auto
	 *            默认为false
	 */
	public void setWaitingTaskAutoStart(boolean auto) {
		// Keeps the flag for isWaitingTaskAutoStart and hands it to the executor, which applies
		// it.
		mIsWaitingTaskAutoStart = auto;
		mDownloadTask.setAutoStartWaitingTask(auto);
	}

	/**
	 * 查询是否会在无等待任务时自动开始等待的任务
	 * 
	 * @return
	 */
	public boolean isWaitingTaskAutoStart() {
		return mIsWaitingTaskAutoStart;
	}

	/**
	 * 设置是否收集除了下载进度之外的额外信息<br/>
	 * 包括下载速度、下载剩余时间等。默认为true
	 * 
	 * @param isCollect
	 */
	public void setCollectExtraData(boolean isCollect) {
		mIsCollectExtraData = isCollect;
	}

	/**
	 * 设置是否实时通知
	 * 
	 * @param url
	 *            指定要设置的通知项的url
	 * @param isNoticeable
	 *            是否实时通知
	 * @return 设置成功与否，当指定的url不存在，则返回false；否则返回true
	 */
	public boolean setNoticeableOnUpdateProgress(String url,
			boolean isNoticeable) {
		// The flag is read by sendUpdateProgressNotice on its next throttled call, so a running
		// download starts or stops refreshing its notification without restarting. Locks the map
		// object, the same monitor the state and lookup helpers use.
		boolean isSuccess = false;
		synchronized (mDownloadBeans) {
			DownloadBean item = mDownloadBeans.get(url);
			if (item != null) {
				item.noticeOnUpdateProgress = isNoticeable;
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	/**
	 * 注册监听器
	 * 
	 * @param listener
	 */
	public synchronized void registerListener(IDownloadListener listener) {
		// Skips null and a listener already present, so each listener receives each event once.
		if (listener != null && !mDownloadListeners.contains(listener)) {
			mDownloadListeners.add(listener);
		}
	}

	/**
	 * 移除监听器
	 * 
	 * @param listener
	 */
	public void removeListener(IDownloadListener listener) {
		mDownloadListeners.remove(listener);
	}

	/**
	 * 开始等待中的任务
	 * 
	 * @param url
	 * @return 是否确实有开始的任务
	 */
	public synchronized boolean startWaitingTask(String url){
		// Returns the executor's answer for url; synchronized on the instance, the same monitor as
		// cancelTask and deleteTask.
		return mDownloadTask.startWaitingTask(url);
	}
	
	/**
	 * 添加一个下载任务，发生与添加任务过程中的异常都会回调到IDownloadListener的各个方法中
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 */
	public void addTask(final Context context, final String url) {
		// No alias, no renaming of an existing file, and no notifications.
		addTask(context, url, null, false);
	}

	/**
	 * 添加一个下载任务，发生与添加任务过程中的异常都会回调到IDownloadListener的各个方法中
	 * 
	 * <br>
	 * <b>注意：</b>该方法不实时发通知；
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则不会下载，同时通过
	 *            {@link IDownloadListener#onFileExist(Context, String, String)}
	 *            返回
	 */
	public void addTask(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist) {
		addTask(context, url, fileAlias, isAutoRenameOnFileExist, false, false);
	}

	/**
	 * 添加一个下载任务，发生与添加任务过程中的异常都会回调到IDownloadListener的各个方法中
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则不会下载，同时通过
	 *            {@link IDownloadListener#onFileExist(Context, String, String)}
	 *            返回
	 * @param noticeOnUpdateProgress
	 *            是否实时发送通知，通知内容为下载进度，
	 *            原方法为{@link IDownloadListener#onPrepareTaskUpdatedNotification(Context, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param noticeOnCompleteTask
	 *            是否在下载完成后发送完成通知
	 *            ，原方法为 {@link IDownloadListener#onPrepareTaskCompletedNotification(Context, String, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 */
	public void addTask(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist,
			final boolean noticeOnUpdateProgress,
			final boolean noticeOnCompleteTask) {
		addTask(context, url, fileAlias, isAutoRenameOnFileExist,
				noticeOnUpdateProgress, noticeOnCompleteTask, 0);
	}

	/**
	 * 添加一个下载任务，发生与添加任务过程中的异常都会回调到IDownloadListener的各个方法中
	 * 
	 * <p>
	 * 该方法添加的下载任务将被放到任务池中，轮到时才进行下载；所以使用该方法下载后，无法确定该任务最终的返回结果，只能知道添加该下载任务时的异常。
	 * 用户可以通过实现IDownloadListener接口来获取该下载任务最终结果。
	 * </p>
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则不会下载，同时通过
	 *            {@link IDownloadListener#onFileExist(Context, String, String)}
	 *            返回
	 * @param noticeOnUpdateProgress
	 *            是否实时发送通知，通知内容为下载进度，
	 *            原方法为{@link IDownloadListener#onPrepareTaskUpdatedNotification(Context, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param noticeOnCompleteTask
	 *            是否在下载完成后发送完成通知
	 *            ，原方法为 {@link IDownloadListener#onPrepareTaskCompletedNotification(Context, String, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param delay
	 *            延迟待命的时间，当为0时，该任务被执行的时机等同于使用线程池的execute方法
	 */
	public void addTask(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist,
			final boolean noticeOnUpdateProgress,
			final boolean noticeOnCompleteTask, final int delay) {
		// Each check below returns early after posting a listener callback, so the caller learns
		// the outcome only through IDownloadListener. Network and Wi‑Fi are checked before any
		// state changes, and the bean is put into the map before the task is queued so
		// doInBackground and the copy loop can find it.
		synchronized (ASYNC_TASK_LOCK) {
			// An empty or null url is the only case that throws to the caller instead of reporting
			// through listeners.
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("url=" + url);
			}
			/**
			 * 检测网络可用性，网络不可用 通知使用者即可
			 */
			NetworkInfo network = getNetworkStatus(context);
			// getNetworkStatus returns only a connected network or null, so this test is true
			// exactly when nothing is connected.
			if (network == null || !network.isConnected()) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (IDownloadListener listener : mDownloadListeners) {
							listener.onError(context, url,
									ERROR_NETWORK_DISCONNECTED,
									"Network disconnected!");
						}
					}
				});
				return;
			}

			/**
			 * 当设置只能在wifi的情况下才能下载，且现在非wifi连接则不允许下载
			 */
			if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (IDownloadListener listener : mDownloadListeners) {
							listener.onError(context, url, ERROR_NOT_WIFI,
									"Do not use wifi connection when setting only download on wifi!");
						}
					}
				});
				return;
			}

			/**
			 * 获取更新进度布局中的ProgressBar id
			 */
			if (mProgressBarIdOnNoticeLayout == -1) {
				// Same lookup as initNoticeLayout, run while the id is still -1; a failure stores
				// 0 so it is not attempted again on the next add.
				Notification n = new Notification();
				n.setLatestEventInfo(context, null, null, null);
				try {
					ViewGroup v = (ViewGroup) LayoutInflater.from(context)
							.inflate(n.contentView.getLayoutId(), null);
					mProgressBarIdOnNoticeLayout = getProgressBarId(v);
				} catch (Exception e) {
					/**
					 * 有些ROM无法直接获取ProgressBar的id，
					 * 此时不设置ProgressBar，只设置title等，以下拉通知栏能成功显示为主
					 */
					mProgressBarIdOnNoticeLayout = 0;
				}
			}

			// Overdue files are swept once per instance, on the first add through either path,
			// using the retention cycle set at that moment.
			if (mIsFirstRunning) {
				mIsFirstRunning = false;
				deleteOverdueFile(context);
			}

			// A url counts as existing while the executor holds a task for it or a bean is still
			// tracked; beans are removed when a download finishes, fails, or is stopped, so the
			// url can then be added again.
			if (mDownloadTask.hasTask(url) || mDownloadBeans.get(url) != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						for (IDownloadListener listener : mDownloadListeners) {
							listener.onTaskExist(context, url);
						}
					}
				});
				return;
			}

			/**
			 * 构建fileName
			 */
			final String fileName;
			// Without an alias the name is the decimal url hash, e.g. a hash of -123456 gives
			// "-123456"; the same hash is also the notification id.
			if (!TextUtils.isEmpty(fileAlias)) {
				fileName = fileAlias;
			} else {
				fileName = String.valueOf(url.hashCode());
			}

			// Only the finished file name is tested, not its ".temp" partial, so an interrupted
			// download with the same name is resumed through the Range request rather than
			// reported as existing.
			if (isFileExist(context, fileName)) {
				if (isAutoRenameOnFileExist) {
					// The renamed name goes to the task, while the bean keeps the original alias,
					// which is what notifications display.
					final String fileNameFinal = randomRename(context, fileName);
					DownloadBean item = new DownloadBean();
					item.url = url;
					item.fileAlias = fileAlias;
					item.renameable = isAutoRenameOnFileExist;
					item.state = RUNNING;
					item.noticeOnUpdateProgress = noticeOnUpdateProgress;
					item.noticeOnCompleteTask = noticeOnCompleteTask;
					mDownloadBeans.put(url, item);

					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (IDownloadListener listener : mDownloadListeners) {
								listener.onTaskAdded(context, url,
										mDownloadPath + fileNameFinal);
							}
						}
					});

					// After the delay and the task id, the values (context, url, file name, retry
					// count) are exactly what doInBackground reads from data[0] to data[3]; the
					// count is the new bean's current retryTimes.
					mDownloadTask.postDelayExecute(delay, url, context, url,
							fileNameFinal, item.retryTimes);
				} else {
					// File exists and renaming is off: nothing is stored or queued, and listeners
					// get the existing path.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							for (IDownloadListener listener : mDownloadListeners) {
								listener.onFileExist(context, url,
										mDownloadPath + fileName);
							}
						}
					});
				}
				return;
			}

			// The RUNNING state set here is what the copy loop later compares against stop and
			// delete before every read.
			DownloadBean item = new DownloadBean();
			item.url = url;
			item.fileAlias = fileAlias;
			item.renameable = isAutoRenameOnFileExist;
			item.state = RUNNING;
			item.noticeOnUpdateProgress = noticeOnUpdateProgress;
			item.noticeOnCompleteTask = noticeOnCompleteTask;
			mDownloadBeans.put(url, item);

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					for (IDownloadListener listener : mDownloadListeners) {
						listener.onTaskAdded(context, url, mDownloadPath
								+ fileName);
					}
				}
			});
			mDownloadTask.postDelayExecute(delay, url, context, url, fileName,
					item.retryTimes);
		}
	}

	/**
	 * 同步下载任务，就在当前线程进行下载
	 * 
	 * <p>
	 * 注意：<br/>
	 * 由于时同步下载，所以会在该方法内完成下载任务；<br/>
	 * 1）调用该方法前，请保证该进程有足够的空间来存储下载的文件；<br/>
	 * 2）断点下载网络不好的情况下会进行重试，若都失败，则可能导致程序ANR；
	 * </p>
	 * 
	 * @param context
	 * @param url
	 * @return 下载任务结果，可能的返回值有：<br/>
	 *         {@link DownloadResults#Complete}:下载任务成功完成<br/>
	 *         {@link DownloadResults#TaskExist}:下载任务已经存在<br/>
	 *         {@link DownloadResults#FileExist}:下载任务对应的文件已经存在（一般为下载完成的任务）<br/>
	 *         {@link DownloadResults#NetworkDisconnected}:网络异常<br/>
	 *         {@link DownloadResults#NotWifiConnection}:非wifi连接<br/>
	 *         {@link DownloadResults#TotalSizeError}:获取下载文件的总大小异常<br/>
	 *         {@link DownloadResults#FilePositionOverRangeError}:下载任务对应的文件位置异常<br/>
	 *         {@link DownloadResults#NotEnoughSpaceError}:空间不足<br/>
	 *         {@link DownloadResults#UnReadableFileBlockError}:不可读的文件块<br/>
	 *         {@link DownloadResults#ServiceError}:服务器异常<br/>
	 *         {@link DownloadResults#IOException}:下载过程中网络抖动异常<br/>
	 *         {@link DownloadResults#Unknown}:未知异常<br/>
	 */
	public DownloadResults addTaskSync(final Context context, final String url) {
		return addTaskSync(context, url, null, false, false, false, 0);
	}

	/**
	 * 同步下载任务，就在当前线程进行下载
	 * 
	 * <p>
	 * 注意：<br/>
	 * 由于时同步下载，所以会在该方法内完成下载任务；<br/>
	 * 1）调用该方法前，请保证该进程有足够的空间来存储下载的文件；<br/>
	 * 2）断点下载网络不好的情况下会进行重试，若都失败，则可能导致程序ANR；<br/>
	 * 3）下载过程中会不断反馈下载进度，但不会发送下载进度的通知；
	 * </p>
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则返回
	 *            {@link DownloadResults#FileExist}<br/>
	 * @return
	 */
	public DownloadResults addTaskSync(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist) {
		return addTaskSync(context, url, fileAlias, isAutoRenameOnFileExist,
				false, false, 0);
	}

	/**
	 * 同步下载任务，就在当前线程进行下载
	 * 
	 * <p>
	 * 注意：<br/>
	 * 由于时同步下载，所以会在该方法内完成下载任务；<br/>
	 * 1）调用该方法前，请保证该进程有足够的空间来存储下载的文件；<br/>
	 * 2）断点下载网络不好的情况下会进行重试，若都失败，则可能导致程序ANR；<br/>
	 * </p>
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则返回
	 *            {@link DownloadResults#FileExist}<br/>
	 * @param noticeOnUpdateProgress
	 *            是否实时发送通知，通知内容为下载进度，
	 *            原方法为{@link IDownloadListener#onPrepareTaskUpdatedNotification(Context, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param noticeOnCompleteTask
	 *            是否在下载完成后发送完成通知
	 *            ，原方法为 {@link IDownloadListener#onPrepareTaskCompletedNotification(Context, String, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @return
	 */
	public DownloadResults addTaskSync(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist,
			final boolean noticeOnUpdateProgress,
			final boolean noticeOnCompleteTask) {
		return addTaskSync(context, url, fileAlias, isAutoRenameOnFileExist,
				noticeOnUpdateProgress, noticeOnCompleteTask, 0);
	}

	/**
	 * 同步下载任务，就在当前线程进行下载
	 * 
	 * <p>
	 * 注意：<br/>
	 * 由于时同步下载，所以会在该方法内完成下载任务；<br/>
	 * 1）调用该方法前，请保证该进程有足够的空间来存储下载的文件；<br/>
	 * 2）断点下载网络不好的情况下会进行重试，若都失败，则可能导致程序ANR；<br/>
	 * </p>
	 * 
	 * @param context
	 * @param url
	 *            文件地址
	 * @param fileAlias
	 *            本地文件别名<br/>
	 *            文件名在保存时是根据url生成的，不直观，所以可以指定一个文件别名就好很多。<br/>
	 *            <font
	 *            color="gray"><b>注意：</b>如果出现同名异常，参考isAutoRenameOnFileExist参数</font>
	 * @param isAutoRenameOnFileExist
	 *            是否在出现同名文件时自动重命名文件名<br/>
	 *            当文件已存在，且isAutoRenameOnFileExist设置为false，则返回
	 *            {@link DownloadResults#FileExist}<br/>
	 * @param noticeOnUpdateProgress
	 *            是否实时发送通知，通知内容为下载进度，
	 *            原方法为{@link IDownloadListener#onPrepareTaskUpdatedNotification(Context, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param noticeOnCompleteTask
	 *            是否在下载完成后发送完成通知
	 *            ，原方法为 {@link IDownloadListener#onPrepareTaskCompletedNotification(Context, String, String, Notification)}
	 *            ，如果使用者不想用默认的notification，则可以实现该方法进行配置
	 * @param delay
	 *            同步下载时不使用
	 * @return
	 */
	public DownloadResults addTaskSync(final Context context, final String url,
			final String fileAlias, final boolean isAutoRenameOnFileExist,
			final boolean noticeOnUpdateProgress,
			final boolean noticeOnCompleteTask, final int delay) {
		// Performs the same validation as addTask under its own lock, returning a result instead
		// of posting callbacks, then downloads outside the lock on the calling thread, so the lock
		// is not held for the whole transfer.
		DownloadBean item = null;
		String fileName = null;
		synchronized (SYNC_TASK_LOCK) {
			if (TextUtils.isEmpty(url)) {
				throw new NullPointerException("url=" + url);
			}
			/**
			 * 检测网络可用性，网络不可用 通知使用者即可
			 */
			NetworkInfo network = getNetworkStatus(context);
			if (network == null || !network.isConnected()) {
				return DownloadResults.NetworkDisconnected;
			}

			/**
			 * 当设置只能在wifi的情况下才能下载，且现在非wifi连接则不允许下载
			 */
			if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
				return DownloadResults.NotWifiConnection;
			}

			/**
			 * 获取更新进度布局中的ProgressBar id
			 */
			if (mProgressBarIdOnNoticeLayout == -1) {
				Notification n = new Notification();
				n.setLatestEventInfo(context, null, null, null);
				try {
					ViewGroup v = (ViewGroup) LayoutInflater.from(context)
							.inflate(n.contentView.getLayoutId(), null);
					mProgressBarIdOnNoticeLayout = getProgressBarId(v);
				} catch (Exception e) {
					/**
					 * 有些ROM无法直接获取ProgressBar的id，
					 * 此时不设置ProgressBar，只设置title等，以下拉通知栏能成功显示为主
					 */
					mProgressBarIdOnNoticeLayout = 0;
				}
			}

			if (mIsFirstRunning) {
				mIsFirstRunning = false;
				deleteOverdueFile(context);
			}

			// TaskExist also covers a url being downloaded asynchronously, because both paths
			// share the same bean map.
			if (mDownloadTask.hasTask(url) || mDownloadBeans.get(url) != null) {
				return DownloadResults.TaskExist;
			}

			/**
			 * 构建fileName
			 */
			if (!TextUtils.isEmpty(fileAlias)) {
				fileName = fileAlias;
			} else {
				fileName = String.valueOf(url.hashCode());
			}

			// As in addTask, only the finished file counts; an existing ".temp" is resumed. With
			// renaming on, the new name falls through to the same bean creation as a new file.
			if (isFileExist(context, fileName)) {
				if (isAutoRenameOnFileExist) {
					fileName = randomRename(context, fileName);
				} else {
					return DownloadResults.FileExist;
				}
			}

			item = new DownloadBean();
			item.url = url;
			item.fileAlias = fileAlias;
			item.renameable = isAutoRenameOnFileExist;
			item.state = RUNNING;
			item.noticeOnUpdateProgress = noticeOnUpdateProgress;
			item.noticeOnCompleteTask = noticeOnCompleteTask;
			mDownloadBeans.put(url, item);
		}

		// Both are set whenever the locked block ends without returning.
		if (TextUtils.isEmpty(fileName) || item == null) {
			return DownloadResults.Unknown;
		}
		// The bean's retry count seeds the recursion inside downloadFileSync.
		return mDownloadTask.downloadFileSync(context, url, fileName,
				item.retryTimes);
	}

	/**
	 * 取消下载任务
	 * 
	 * <p>
	 * <b>注意：</b>
	 * 该种取消任务，仅仅是停止下载中的任务，并未删除缓存的部分数据
	 * </p>
	 * 
	 * @param context
	 * @param urls
	 *            要取消的下载任务对应的url。<br>
	 *            若参数为空，则取消所有任务。
	 */
	public synchronized void cancelTask(final Context context,
			final String... urls) {

		/***
		 * 设置任务状态为STOP
		 */
		setLocalDownloadBeanState(context, DownloadTask.ACTION_STOP, urls);

		/***
		 * 调用DownloadTask的取消方法
		 */
		cancelLocalTasks(context, urls);

	}

	/**
	 * 删除下载任务
	 * 
	 * <p>
	 * <b>注意：</b>
	 * 该种取消任务，会将本地已下载好的数据删除掉，该任务<b>不会再重新启动</b>(除非再调用addTask)。
	 * </p>
	 * 
	 * @param context
	 * @param urls
	 *            要删除的下载任务对应的url。<br>
	 *            若参数为空，则删除所有任务。
	 */
	public synchronized void deleteTask(final Context context,
			final String... urls) {

		/***
		 * 设置任务状态为DELETE
		 */
		setLocalDownloadBeanState(context, DownloadTask.ACTION_DELETE, urls);

		/***
		 * 调用DownloadTask的取消方法
		 */
		cancelLocalTasks(context, urls);

	}

	/**
	 * 返回指定url下载任务的任务状态
	 * 
	 * @param url
	 * @return Downloader.UNKNOWN(不存在) Downloader.RUNNING(正在下载)
	 *         Downloader.WAITING(等待中)
	 */
	public int getDownloadTaskState(String url) {
		// The result may be RUNNING or WAITING, or, after cancelTask or deleteTask on a running
		// task, DownloadTask.ACTION_STOP or ACTION_DELETE until its copy loop removes the bean.
		synchronized (mDownloadBeans) {
			DownloadBean downloadBean = mDownloadBeans.get(url);
			if (downloadBean != null) {
				return downloadBean.state;
			}
		}
		return UNKNOWN;
	}

	/**
	 * 设置更新下载进度的时间间隔
	 * 
	 * @param interval
	 *            时间间隔，小于0时使用默认值1000ms
	 */
	public void setUpdateProgressInterval(int interval) {
		// Negative input becomes 1000 ms. The notice interval is raised to match, e.g. setting
		// 3000 also moves mSendNoticeInterval from 1000 to 3000, so notifications are never
		// refreshed more often than progress.
		mUpdateProgressInterval = interval < 0 ? 1000 : interval;

		if (mSendNoticeInterval < mUpdateProgressInterval) {
			mSendNoticeInterval = mUpdateProgressInterval;
		}
	}

	/**
	 * 修改本地下载项的状态
	 * 
	 * @param newStateToSet
	 * @param urls
	 */
	private void setLocalDownloadBeanState(final Context context,
			int newStateToSet, String... urls) {
		// A waiting task has no copy loop to notice a state change, so it gets its cancel or
		// delete callback here on the caller's thread and its bean leaves the map at once. A
		// running task's bean stays and only changes state; its loop sees that before the next
		// read, reports it as ACTION_STOP or ACTION_DELETE, and removes the bean itself.
		synchronized (mDownloadBeans) {
			if (urls != null && urls.length > 0) {
				for (String url : urls) {
					DownloadBean bean = mDownloadBeans.get(url);
					if (bean != null) {
						/**
						 * 删除等待的任务
						 */
						if (bean.state == WAITING) {
							callBackForWaitingTask(context, newStateToSet, url);
							mDownloadBeans.remove(url);
						}

						bean.state = newStateToSet;
					}
				}
			} else {
				// With no urls every tracked bean is affected; the iterator's remove is used
				// because the map is being walked.
				Iterator<DownloadBean> it = mDownloadBeans.values().iterator();
				while (it.hasNext()) {
					DownloadBean bean = it.next();
					/**
					 * 删除等待的任务
					 */
					if (bean.state == WAITING) {
						callBackForWaitingTask(context, newStateToSet,
								bean.url);
						it.remove();
					}

					bean.state = newStateToSet;
				}
			}
		}
	}

	/**
	 * 
	 * 对于等待中的任务，通知IDownloadListener回调
	 * 
	 * @param context
	 * @param state
	 * @param url
	 */
	private void callBackForWaitingTask(final Context context, int state,
			String url) {
		// A waiting task is reported with 0 bytes and a null path for a stop, and a null path for
		// a delete.
		if (state == DownloadTask.ACTION_STOP) {
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskCancel(context, url, 0, null);
			}
		} else if (state == DownloadTask.ACTION_DELETE) {
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskDelete(context, url, null);
			}
		}

	}

	/**
	 * 取消本地下载任务，不进行本地下载数据修改
	 * 
	 * @param urls
	 */
	synchronized private void cancelLocalTasks(final Context context,
			String... urls) {
		// Waiting entries are cancelled before running ones. With no urls everything is cancelled
		// but no notification is removed here; each running download removes its own when its copy
		// loop sees the stop or delete state.
		if (urls != null && urls.length > 0) {
			/**
			 * 先删除等待队列中的任务
			 */
			for (String v : urls) {
				mDownloadTask.cancelWaitingTask(v);
			}
			mDownloadTask.cancelTask(urls);
		} else {
			mDownloadTask.cancelAllWaitingTask();
			mDownloadTask.cancelAllTasks();
		}

		if (urls != null) {
			for (String url : urls) {
				// Notification ids are the url's hashCode, matching the ids used when they were
				// posted.
				removeNotice(context, url.hashCode());
			}
		}
	}

	/*
	 * 判断网络是否为wifi连接
	 */
	private boolean isConnectWifi(NetworkInfo network) {
		// Returns false for null, which is what getNetworkStatus gives when nothing is connected.
		if (network != null) {
			int type = network.getType();
			if (type == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查网络状态;
	 * 
	 * @param context
	 * @return
	 */
	private NetworkInfo getNetworkStatus(Context context) {
		// Returns the first connected network in the order getAllNetworkInfo lists them, or null.
		// That network is the one isConnectWifi tests, so with several connections only the first
		// decides the Wi‑Fi check.
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo currentNetworkInfo = null;
		for (NetworkInfo net : conMan.getAllNetworkInfo()) {
			if (net.isConnected()) {
				currentNetworkInfo = net;
				break;
			}
		}
		return currentNetworkInfo;
	}

	/**
	 * 在文件名后追加序号重命名，直到不与已有文件重名
	 * 
	 * @param context
	 * @param fileName
	 * @return
	 */
	private String randomRename(Context context, String fileName) {

		// Each attempt appends to the previous attempt's name: "a" tries "a(0)", then "a(0)(1)",
		// then "a(0)(1)(2)", stopping at the first name with no finished file.
		boolean isExist = true;
		int suffix = 0;
		while (isExist) {
			fileName = fileName + "(" + suffix + ")";
			isExist = isFileExist(context, fileName);
			suffix++;
		}
		return fileName;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @return
	 */
	private boolean isFileExist(Context context, String fileName) {
		// Resolves the directory first so the check works before any path was set; only the exact
		// name is tested, without the ".temp" suffix.
		String downloadPath = getDownloadPath(context);
		File file = new File(downloadPath + "/" + fileName);
		return file.exists();
	}

	/**
	 * 设置默认下载路径
	 * 
	 * <br/>
	 * 
	 * 没有SD卡时，将下载文件保存到内部存储器中
	 * 
	 * @param context
	 */
	private void setDefaultDownloadPath(final Context context) {
		// With external storage mounted, the directory is the external root plus mDownloadDir, or
		// "/download/" when none was set, and missing directories are created; otherwise the app's
		// internal files directory is used.
		if (hasSDCard()) {
			File path_file = Environment.getExternalStorageDirectory();
			File file;
			final String subDownloadPath;
			if (TextUtils.isEmpty(mDownloadDir)) {
				subDownloadPath = path_file.getAbsolutePath()
						+ "/download/";
			} else {
				subDownloadPath = path_file.getAbsolutePath()
						+ mDownloadDir;
			}
			file = new File(subDownloadPath);
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			// getAbsolutePath drops the trailing slash, which the check below puts back, e.g.
			// "<root>/download" becomes "<root>/download/".
			mDownloadPath = file.getAbsolutePath();
		} else {
			mDownloadPath = context.getFilesDir().getAbsolutePath();
		}

		if (!mDownloadPath.endsWith("/")) {
			mDownloadPath = mDownloadPath + "/";
		}
	}

	/**
	 * 判断sd卡是否存在
	 * 
	 * @return
	 */
	private boolean hasSDCard() {
		String status = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount is treated as no card.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 删除过期未使用的下载文件
	 */
	private void deleteOverdueFile(Context context) {
		// Anything in the directory older than the retention cycle is deleted, a partial ".temp"
		// file included. With seven days, a file last modified eight days ago satisfies
		// lastModified + 604800000 < now and is removed.
		String downloadPath = getDownloadPath(context);
		File file = new File(downloadPath);
		File[] files = file.listFiles();

		if (files != null) {
			for (File f : files) {
				if (f.lastModified() + mDownloadedFileRemainCycle < System
						.currentTimeMillis()) {
					f.delete();
					Log.LOG_E(this, "删除过期文件：", f.getName());
				}
			}
		}
	}

	/**
	 * 发送完成Notice
	 * 
	 * @param context
	 * @param url
	 */
	private void sendCompleteNotice(Context context, String url) {
		// Both download paths call this before removeDownloadBean, because it needs the bean's
		// flags and alias. It reuses the url-hash notification id, replacing the progress
		// notification with the completion one, or just cancelling it when no completion notice
		// was requested.
		DownloadBean downloadBean = mDownloadBeans.get(url);
		if (downloadBean != null) {
			// 发送完成通知
			if (downloadBean.noticeOnCompleteTask) {
				int noticeId = url.hashCode();
				String alias = String.valueOf(noticeId);
				if (!TextUtils.isEmpty(downloadBean.fileAlias)) {
					alias = downloadBean.fileAlias;
				}
				Notification notification = getDefaultNotificationOnComplete(
						context, alias);

				for (IDownloadListener listener : mDownloadListeners) {
					// Listeners can alter the notification object before it is posted.
					listener.onPrepareTaskCompletedNotification(context, url,
							mDownloadPath + alias, notification);
				}

				sendNotice(context, notification, noticeId);
			} else {
				int noticeId = url.hashCode();
				removeNotice(context, noticeId);
			}
		}
	}

	/**
	 * 默认的完成通知
	 * 
	 * @param fileName
	 * @return
	 */
	private Notification getDefaultNotificationOnComplete(Context context,
			String fileName) {
		Notification notification = new Notification();
		// System download icon, default sound, and dismissal on tap; the PendingIntent wraps an
		// empty Intent. With a known bar id, the bar is shown full at 100 of 100.
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = "任务下载完成";
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, fileName + " 下载完成", "",
				PendingIntent.getActivity(context, 0, new Intent(), 0));

		if (mProgressBarIdOnNoticeLayout > 0) {
			notification.contentView.setProgressBar(
					mProgressBarIdOnNoticeLayout, 100, 100, false);
		}

		return notification;
	}

	/**
	 * 发送通知进度
	 * 
	 * @param context
	 * @param url
	 * @param lastSendNoticeTime
	 * @param isCompleted
	 * @return
	 */
	private boolean sendUpdateProgressNotice(Context context, String url,
			long lastSendNoticeTime, boolean isCompleted) {
		boolean isSendNotice = false;
		// Throttles refreshes to one per mSendNoticeInterval. Passing 0 as the last send time
		// forces a refresh, which both download paths do on completion with isCompleted set.
		if (System.currentTimeMillis() - lastSendNoticeTime > mSendNoticeInterval) {
			// 发送进度通知
			DownloadBean downloadBean = mDownloadBeans.get(url);
			if (downloadBean != null) {
				if (downloadBean.noticeOnUpdateProgress) {
					int noticeId = downloadBean.url.hashCode();

					String alias = String.valueOf(noticeId);
					if (!TextUtils.isEmpty(downloadBean.fileAlias)) {
						alias = downloadBean.fileAlias;
					}
					String percentageStr = mDecimalFormat
							.format(downloadBean.progress) + "%";

					String speed = "";
					// Speed is in bytes per second, scaled in steps of 1024: 1572864 B/s prints
					// "1.50 mb/s", 2048 B/s prints "2.00 kb/s", and 0 leaves the text empty.
					if (downloadBean.speed > 1024 * 1024) {
						speed = mDecimalFormat
								.format(downloadBean.speed / 1024 / 1024)
								+ " mb/s";
					} else if (downloadBean.speed > 1024) {
						speed = mDecimalFormat.format(downloadBean.speed / 1024)
								+ " kb/s";
					} else if (downloadBean.speed > 0) {
						speed = mDecimalFormat.format(downloadBean.speed) + " b/s";
					}

					// On completion the text and bar are forced to 100% with no speed, and the
					// retry count is cleared, whatever progress was last reported.
					if (isCompleted) {
						percentageStr = "100%";
						speed = "";
						downloadBean.retryTimes = 0;
						downloadBean.progress = 100;
					}

					/****** 尝试重用Notification ********/
					if (downloadBean.updateNotice == null) {
						// The first refresh builds a notification kept on the bean; later
						// refreshes rewrite its text and bar, so one object under one id is
						// updated in place.
						downloadBean.updateNotice = getDefaultNotificationOnUpdateProgress(
								context, alias, percentageStr, speed,
								downloadBean.remainTime, downloadBean.progress);
					} else {
						// The remaining-time suffix is left out when the estimate is 0, which
						// includes every refresh while extra data collection is off.
						String remainTime = "    剩余：" + downloadBean.remainTime
								+ "秒";
						if (downloadBean.remainTime == 0) {
							remainTime = "";
						}
						downloadBean.updateNotice.setLatestEventInfo(context,
								alias + "    " + percentageStr, speed
										+ remainTime, PendingIntent.getActivity(
										context, 0, new Intent(), 0));

						if (mProgressBarIdOnNoticeLayout > 0) {
							downloadBean.updateNotice.contentView
									.setProgressBar(
											mProgressBarIdOnNoticeLayout, 100,
											(int) downloadBean.progress, false);

							downloadBean.updateNotice.contentView
									.setViewVisibility(
											mProgressBarIdOnNoticeLayout,
											View.VISIBLE);
						}
					}
					/****** 尝试重用Notification ********/

					for (IDownloadListener listener : mDownloadListeners) {
						listener.onPrepareTaskUpdatedNotification(context, url,
								downloadBean.updateNotice);
					}

					sendNotice(context, downloadBean.updateNotice, noticeId);
					isSendNotice = true;
				}
			}
		}
		return isSendNotice;
	}

	/**
	 * 默认的进度通知
	 * 
	 * @param fileName
	 * @param percentageStr
	 * @param speed
	 * @param remainTime
	 * @param progress 进度值0-100
	 * @return
	 */
	private Notification getDefaultNotificationOnUpdateProgress(
			Context context, String fileName, String percentageStr,
			String speed, long remainTime, float progress) {
		// The ticker announces the start; the rest matches the refresh branch of
		// sendUpdateProgressNotice, with progress cut to an int from 0 to 100 for the bar.
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = fileName + " 开始下载";

		String remainTimeStr = "    剩余：" + remainTime + "秒";
		if (remainTime == 0) {
			remainTimeStr = "";
		}

		notification
				.setLatestEventInfo(context, fileName + "    " + percentageStr,
						speed + remainTimeStr, PendingIntent.getActivity(
								context, 0, new Intent(), 0));

		if (mProgressBarIdOnNoticeLayout > 0) {
			notification.contentView.setProgressBar(
					mProgressBarIdOnNoticeLayout, 100, ((int) progress), false);

			notification.contentView.setViewVisibility(
					mProgressBarIdOnNoticeLayout, View.VISIBLE);
		}

		return notification;
	}

	/**
	 * 查找更新进度布局中ProgressBar的id
	 * 
	 * @param viewGroup
	 * @return
	 */
	private int getProgressBarId(ViewGroup viewGroup) {
		// Depth-first search that returns the id of the first ProgressBar found, stopping as soon
		// as a nested group yields a non-zero id, and 0 when the tree has none.
		int id = 0;
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				id = getProgressBarId((ViewGroup) child);
				if (id != 0) {
					break;
				}
			} else {
				if (child instanceof ProgressBar) {
					id = child.getId();
					break;
				}
			}
		}
		return id;
	}

	/**
	 * 发送通知
	 * 
	 * @param context
	 * @param notification
	 * @param noticeId
	 */
	private void sendNotice(Context context, Notification notification,
			int noticeId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification, which is how progress and
		// completion share one entry per url.
		nm.notify(noticeId, notification);
	}

	/**
	 * 取消通知
	 * 
	 * @param context
	 * @param noticeId
	 */
	private void removeNotice(Context context, int noticeId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(noticeId);
	}

	/**
	 * Reads under the map's monitor like the other lookups; returns null for an untracked url.
	 */
	private DownloadBean getDownloadBean(String url) {
		DownloadBean element = null;
		synchronized (mDownloadBeans) {
			element = mDownloadBeans.get(url);
		}
		return element;
	}

	/**
	 * Executor subclass that runs the asynchronous downloads and turns their events into listener
	 * callbacks; task ids are urls. Each publishProgress call here passes an action code, the
	 * context and the url, then action-specific values whose positions onProgressUpdate reads
	 * back, so a new action has to keep both sides in step.
	 */
	private class DownloadTask extends PlusAsyncTask {

		/**
		 * Action codes; ACTION_STOP and ACTION_DELETE double as bean states, so the copy loop can
		 * pass a state straight on as the action.
		 */
		private final int ACTION_ERROR = -1;

		private final int ACTION_START_TASK = 0;

		private final int ACTION_PROGRESS = 1;

		private final int ACTION_COMPLETED = 2;

		/**
		 * 保存下载信息
		 */
		private final int ACTION_SAVE = 3;

		/**
		 * 重试下载项
		 */
		private final int ACTION_RETRY = 4;

		/**
		 * 停止任务消息
		 */
		public static final int ACTION_STOP = 5;

		/**
		 * 删除任务消息
		 */
		public static final int ACTION_DELETE = 6;

		/**
		 * 在当前线程同步下载文件
		 */
		private DownloadResults downloadFileSync(Context context, String url,
				String fileName, int retryTimes) {
			// Synchronous counterpart of doInBackground that returns a result instead of
			// publishing errors. It saves the bean map unconditionally, resumes from the existing
			// ".temp" length, and on an IOException with retries left sleeps, rechecks the network
			// and calls itself.
			setTag(url, false);
			save(context);

			// The partial file carries a ".temp" suffix until completion; its length is the resume
			// offset.
			File downloadFile = new File(mDownloadPath + "/" + fileName
					+ ".temp");
			long downloadedFileLength = 0;
			if (downloadFile.exists()) {
				downloadedFileLength = downloadFile.length();
			}

			DefaultHttpClient httpClient = createHttpClient();
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (Exception e) {
			}
			HttpGet httpGet = new HttpGet(uri);
			// Asks for everything from the current length on, e.g. 1048576 bytes present gives
			// "bytes=1048576-"; 0 requests the whole file.
			httpGet.addHeader("Range", "bytes=" + downloadedFileLength + "-");

			InputStream inputStream = null;
			ProgressReportingRandomAccessFile localFile = null;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				long remoteFileSize;
				// The total is the number after the last "/" of Content-Range, e.g. "bytes
				// 1048576-2097151/2097152" gives 2097152; without that header the entity's length
				// is used, which is -1 when unknown.
				Header[] headerData = httpResponse.getHeaders("Content-Range");
				if (null != headerData && headerData.length > 0) {
					String oHeader = headerData[0].getValue();
					String tmpStr = oHeader.substring(oHeader.lastIndexOf("/")
							+ 1);
					remoteFileSize = Long.parseLong(tmpStr);
				} else {
					remoteFileSize = httpResponse.getEntity().getContentLength();
				}
				if (remoteFileSize == -1) {
					removeNotice(context, url.hashCode());
					removeDownloadBean(url);
					return DownloadResults.TotalSizeError;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				boolean isOverRangeError = statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
						&& remoteFileSize == -1;
				if (isOverRangeError) {
					removeNotice(context, url.hashCode());
					removeDownloadBean(url);
					return DownloadResults.FilePositionOverRangeError;
				}

				// The full remote size is compared with free space, not only the part still to
				// fetch.
				long availableSDCardMemory = getAvailableSDCardMemory();
				if (remoteFileSize > availableSDCardMemory) {
					removeNotice(context, url.hashCode());
					removeDownloadBean(url);
					return DownloadResults.NotEnoughSpaceError;
				}

				localFile = new ProgressReportingRandomAccessFile(downloadFile);
				// A 200 response carries the whole file, so the partial data is dropped and
				// writing restarts at 0; keeping it would append the full body after the old bytes
				// and overshoot the total.
				if (statusCode == HttpStatus.SC_OK) {
					// the whole file came back, not the requested range
					localFile.setLength(0);
				}
				inputStream = httpResponse.getEntity().getContent();
				DownloadResult result = writeIntoRandomAccessFile(inputStream,
						localFile, remoteFileSize, context, url);
				// Counts bytes already present before this request, since the copy starts at the
				// file's length.
				long totalCompletedBytes = result.downloadLength;

				// A shortfall caused by a stop or delete returns Unknown with no cleanup here, as
				// the copy loop already removed the bean and notification; any other shortfall is
				// reported as an unreadable block.
				if (totalCompletedBytes != remoteFileSize
						&& remoteFileSize != -1) {
					if (!result.isInterrupted) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url);
						return DownloadResults.UnReadableFileBlockError;
					}
					return DownloadResults.Unknown;
				}

				// Publishes the final figures with zero speed and remaining time.
				publishProgress(ACTION_PROGRESS, context, url,
						totalCompletedBytes, remoteFileSize, 0f, 0L);
				sendUpdateProgressNotice(context, url, 0, true);

				/**
				 * 去掉文件名的.temp后缀
				 */
				String temp = downloadFile.getAbsolutePath();
				// Drops the five-character ".temp" suffix, e.g. ".../123.temp" becomes ".../123".
				File newFile = new File(String.valueOf(temp.toCharArray(), 0,
						temp.length() - 5));
				downloadFile.renameTo(newFile);

				sendCompleteNotice(context, url);
				removeDownloadBean(url);
				return DownloadResults.Complete;
			} catch (ClientProtocolException e) {
				removeNotice(context, url.hashCode());
				removeDownloadBean(url);
				return DownloadResults.ServiceError;
			} catch (IOException e) {
				DownloadBean downloadBean = mDownloadBeans.get(url);
				// Retries only while the bean exists and its count is below mRetryTimes. Streams
				// are closed before the recursive call so the new attempt opens a fresh client and
				// file, and the network is rechecked after the sleep so a lost or non-Wi‑Fi
				// connection ends the download instead.
				if (downloadBean != null && downloadBean.retryTimes < mRetryTimes) {
					downloadBean.retryTimes++;
					try {
						Thread.sleep(mRetryInterval);
					} catch (InterruptedException e1) {
					}
					closeAllStreams(httpClient, inputStream, localFile);

					NetworkInfo network = getNetworkStatus(context);
					if (network == null || !network.isConnected()) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url);
						return DownloadResults.NetworkDisconnected;
					}
					if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url);
						return DownloadResults.NotWifiConnection;
					}
					return downloadFileSync(context, url, fileName,
							downloadBean.retryTimes);
				}

				// Out of retries: the result names the network state when it accounts for the
				// failure, with the Wi‑Fi test applied after the connectivity test.
				removeNotice(context, url.hashCode());
				removeDownloadBean(url);
				NetworkInfo network = getNetworkStatus(context);
				if (network == null || !network.isConnected()) {
					return DownloadResults.NetworkDisconnected;
				}
				if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
					return DownloadResults.NotWifiConnection;
				}
				return DownloadResults.IOException;
			} catch (Exception e) {
				// Any other exception, such as a Content-Range total that is not a number, ends as
				// Unknown; the notification is left in place here.
				removeDownloadBean(url);
				return DownloadResults.Unknown;
			} finally {
				closeAllStreams(httpClient, inputStream, localFile);
			}
		}

		/**
		 * 任务进入等待时回调
		 * 
		 * @param taskId
		 */
		@Override
		public void onTaskWaiting(String taskId, Object... data) {
			// data is the list given to postDelayExecute after the task id, so data[0] is the
			// context.
			Context context = (Context) data[0];

			super.onTaskWaiting(taskId);
			DownloadBean downloadBean = mDownloadBeans.get(taskId);
			if (downloadBean != null) {
				// WAITING is what getDownloadTaskState reports and what setLocalDownloadBeanState
				// checks to cancel a queued task directly.
				downloadBean.state = WAITING;
			}

			if (mIsAutoPersistance) {
				save(context);
			}

			for (IDownloadListener listener : mDownloadListeners) {
				listener.onTaskWaiting(taskId, hasWaitingTask(taskId));
			}

		}

		@Override
		public void onWaitingTaskAutoStart(String taskId, Object... data) {
			super.onWaitingTaskAutoStart(taskId);
			Context context = (Context) data[0];

			DownloadBean downloadBean = mDownloadBeans.get(taskId);
			if (downloadBean != null) {
				// Back to RUNNING once the executor starts a queued task on its own.
				downloadBean.state = RUNNING;
			}

			if (mIsAutoPersistance) {
				save(context);
			}

			for (IDownloadListener listener : mDownloadListeners) {
				listener.onWaitingTaskAutoStarted(taskId);
			}

		}

		@Override
		public void onHasFreeThread(Object... data) {
			super.onHasFreeThread();
			for (IDownloadListener listener : mDownloadListeners) {
				listener.onHasFreeThread();
			}
		}

		@Override
		public void onProgressUpdate(Object... value) {
			super.onProgressUpdate(value);
			// Values arrive as positional Objects; a cast here fails if a publishProgress call
			// disagrees with the layout read for its action.
			int action = (Integer) value[0];
			Context context = (Context) value[1];
			String url = (String) value[2];

			boolean isPersistance = false;

			switch (action) {
			case ACTION_START_TASK:
				String startFilePath = (String) value[3];

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onTaskStart(context, url, startFilePath);
				}
				break;
			case ACTION_PROGRESS:
				long completedBytes = (Long) value[3];
				long totalSize = (Long) value[4];
				float currentSpeed = (Float) value[5];
				long remaintime = (Long) value[6];
				// Percentage from bytes, e.g. 512 of 2048 gives 25.0. totalSize is not -1 here,
				// because both download paths return before copying when the size is unknown.
				float progress = ((float) completedBytes / totalSize) * 100f;

				String fileAlias = null;
				DownloadBean downloadBean = getDownloadBean(url);
				// The bean keeps the latest figures so sendUpdateProgressNotice can format them;
				// when no bean is found, listeners still get the values with a null alias.
				if (downloadBean != null) {
					downloadBean.progress = progress;
					downloadBean.speed = currentSpeed;
					downloadBean.remainTime = remaintime;
					fileAlias = downloadBean.fileAlias;
				}

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onUpdateProgress(context, url, fileAlias,
							progress, completedBytes, totalSize, currentSpeed,
							remaintime);
				}
				break;
			case ACTION_COMPLETED:
				String completeFilePath = (String) value[3];
				downloadBean = getDownloadBean(url);
				fileAlias = null;
				if (downloadBean != null) {
					fileAlias = downloadBean.fileAlias;
				}
				for (IDownloadListener listener : mDownloadListeners) {
					listener.onCompleted(context, url, fileAlias,
							completeFilePath);
				}

				// Completion, retry, error, stop and delete all set the persist flag so that
				// restore sees the change; progress updates do not persist.
				isPersistance = true;
				break;
			case ACTION_RETRY:
				int retryTimes = (Integer) value[3];

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onTaskRetry(context, url, retryTimes);
				}

				isPersistance = true;
				break;
			case ACTION_ERROR:
				int errorCode = (Integer) value[3];
				String msg = (String) value[4];

				isPersistance = true;
				for (IDownloadListener listener : mDownloadListeners) {
					listener.onError(context, url, errorCode, msg);
				}
				break;
			// Published once at the start of each attempt, only to persist the bean stored by
			// addTask.
			case ACTION_SAVE:
				isPersistance = true;
				break;
			case ACTION_STOP:
				long currLen = (Long) value[3];
				File downloadedFile = (File) value[4];
				String currentPath = null;
				if (downloadedFile != null) {
					currentPath = downloadedFile.getAbsolutePath();
				}

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onTaskCancel(context, url, currLen, currentPath);
				}

				isPersistance = true;
				break;
			case ACTION_DELETE:
				// Delete removes the partial file the copy loop passed as value[4] before telling
				// listeners its path.
				downloadedFile = (File) value[4];
				/***
				 * 删除已下载的文件
				 */
				downloadedFile.delete();

				for (IDownloadListener listener : mDownloadListeners) {
					listener.onTaskDelete(context, url,
							downloadedFile.getAbsolutePath());
				}
				isPersistance = true;
				break;
			}

			/**
			 * 自动进行数据持久化到磁盘中
			 */
			if (mIsAutoPersistance && isPersistance) {
				save(context);
			}
		}

		@Override
		public Object doInBackground(Object... data) {
			// data holds (context, url, file name, retry count) as queued by addTask; a retry
			// rewrites data[3] and calls this method again with the same array.
			Context context = (Context) data[0];
			String url = (String) data[1];
			String fileName = (String) data[2];
			int retryCount = (Integer) data[3];

			setTag(url, false);

			publishProgress(ACTION_SAVE, context, url);

			File downloadFile = new File(mDownloadPath + "/" + fileName
					+ ".temp");
			final long downloadedFileLength;
			if (downloadFile.exists()) {
				downloadedFileLength = downloadFile.length();
			} else {
				downloadedFileLength = 0;
			}

			// A non-zero count means this call is a retry, so listeners get onTaskRetry with the
			// count instead of onTaskStart.
			if (retryCount != 0) {
				publishProgress(ACTION_RETRY, context, url, retryCount);
			} else {
				publishProgress(ACTION_START_TASK, context, url,
						downloadFile.getAbsolutePath());
			}

			// A new client and connection manager per attempt; closeAllStreams shuts the manager
			// down when the attempt ends.
			DefaultHttpClient httpClient = createHttpClient();
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (Exception e) {
			}
			HttpGet httpGet = new HttpGet(uri);
			httpGet.addHeader("Range", "bytes=" + downloadedFileLength + "-");

			InputStream inputStream = null;
			ProgressReportingRandomAccessFile localFile = null;
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				long remoteFileSize;
				Header[] headerData = httpResponse.getHeaders("Content-Range");
				if (null != headerData && headerData.length > 0) {
					String oHeader = headerData[0].getValue();
					String tmpStr = oHeader.substring(oHeader.lastIndexOf("/")
							+ 1);
					remoteFileSize = Long.parseLong(tmpStr);
				} else {
					remoteFileSize = httpResponse.getEntity().getContentLength();
				}
				// An unknown size ends the task, since the space check, the progress percentage
				// and the completion test all need the total.
				if (remoteFileSize == -1) {// === unknown total size
					removeNotice(context, url.hashCode());
					removeDownloadBean(url); // 删除下载缓存项
					publishProgress(ACTION_ERROR, context, url,
							Downloader.ERROR_UNKNOWN_TOTAL_SIZE,
							"unknown totalSize=" + remoteFileSize);
					return null;
				}

				int statusCode = httpResponse.getStatusLine().getStatusCode();
				boolean isOverRangeError = statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
						&& remoteFileSize == -1;

				if (isOverRangeError) {// === file position error
					removeNotice(context, url.hashCode());
					removeDownloadBean(url); // 删除下载缓存项
					publishProgress(ACTION_ERROR, context, url,
							Downloader.ERROR_FILE_POSITION_OVER_RANGE,
							"file position over range");
					return null;
				} else {

					// 获取可用存储空间
					long availableSDCardMemory = getAvailableSDCardMemory();
					// Compared with the full remote size; getAvailableSDCardMemory decides which
					// storage is measured.
					if (remoteFileSize > availableSDCardMemory) {// === not
																	// enough
																	// space
						removeNotice(context, url.hashCode());
						removeDownloadBean(url); // 删除下载缓存项
						publishProgress(ACTION_ERROR, context, url,
								Downloader.ERROR_NOT_ENOUGH_SPACE,
								"not enough space");
						return null;
					}
				}

				localFile = new ProgressReportingRandomAccessFile(downloadFile);
				if (statusCode == HttpStatus.SC_OK) {
					// the whole file came back, not the requested range
					localFile.setLength(0);
				}
				inputStream = httpResponse.getEntity().getContent();
				DownloadResult result = writeIntoRandomAccessFile(inputStream,
						localFile, remoteFileSize, context, url);
				long totalCompletedBytes = result.downloadLength;
				boolean isInterrupted = result.isInterrupted;

				// Equal counts mean the file is complete. It is renamed before ACTION_COMPLETED so
				// listeners get the final path, and the completion notice is sent before the bean
				// is removed because it reads the bean.
				if (totalCompletedBytes == remoteFileSize
						|| remoteFileSize == -1) {
					publishProgress(ACTION_PROGRESS, context, url,
							totalCompletedBytes, remoteFileSize, 0f, 0L);
					sendUpdateProgressNotice(context, url, 0, true);

					/**
					 * 修改标记过的文件名
					 */
					String temp = downloadFile.getAbsolutePath();
					char[] filePathChar = temp.toCharArray();
					// Copies all but the last five characters, which drops ".temp".
					char[] newFilePathChar = new char[filePathChar.length - 5];
					System.arraycopy(filePathChar, 0, newFilePathChar, 0,
							newFilePathChar.length);
					String newFilePath = String.valueOf(newFilePathChar);
					File newFile = new File(newFilePath);
					downloadFile.renameTo(newFile);
					publishProgress(ACTION_COMPLETED, context, url,
							newFile.getAbsolutePath());

					/**
					 * 发送完成通知
					 */
					sendCompleteNotice(context, url);

					removeDownloadBean(url); // 删除下载缓存项
					return null;
				} else {
					// A shortfall without interruption means the stream ended early or the partial
					// file disappeared mid-copy; an interrupted one was already reported by the
					// copy loop as a stop or delete, so it returns quietly.
					if (!isInterrupted) {
						// === unreadable blocs
						removeNotice(context, url.hashCode());
						removeDownloadBean(url); // 删除下载缓存项
						publishProgress(ACTION_ERROR, context, url,
								Downloader.ERROR_UNREADABLE_FILE_BLOCK,
								"unreadable file block");
						return null;
					} else {
						return null;
					}
				}
			} catch (ClientProtocolException e) {
				try {
					removeNotice(context, url.hashCode());
					removeDownloadBean(url); // 删除下载缓存项
					publishProgress(ACTION_ERROR, context, url,
							Downloader.ERROR_SERVICE, e.getMessage());
					return null;
				} finally {
					closeAllStreams(httpClient, inputStream, localFile);
				}
			} catch (IOException e) {
				try {
					// A missing bean, e.g. one cleared by clearDownloadedFiles, ends the task with
					// an error instead of a retry. The code starts as IO, becomes
					// network-disconnected when nothing is connected, and is set to not-Wi‑Fi
					// last, so in Wi‑Fi-only mode a lost connection is reported as not-Wi‑Fi.
					DownloadBean downloadBean = mDownloadBeans.get(url);
					if (downloadBean == null) {

						removeNotice(context, url.hashCode());

						removeDownloadBean(url); // 删除下载缓存项

						int errorCode = Downloader.ERROR_IOEXCEPTION;
						String errorMsg = e.getMessage();
						NetworkInfo network = getNetworkStatus(context);
						if (network == null || !network.isConnected()) {
							errorCode = Downloader.ERROR_NETWORK_DISCONNECTED;
							errorMsg = "Network disconnected!";
						}

						if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
							errorCode = Downloader.ERROR_NOT_WIFI;
							errorMsg = "Not on wifi connection!";
						}

						publishProgress(ACTION_ERROR, context, url, errorCode,
								errorMsg);
						return null;
					}
					// Retries used up: same error classification as above.
					if (downloadBean.retryTimes >= mRetryTimes) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url); // 删除下载缓存项

						int errorCode = Downloader.ERROR_IOEXCEPTION;
						String errorMsg = e.getMessage();
						NetworkInfo network = getNetworkStatus(context);
						if (network == null || !network.isConnected()) {
							errorCode = Downloader.ERROR_NETWORK_DISCONNECTED;
							errorMsg = "Network disconnected!";
						}

						if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
							errorCode = Downloader.ERROR_NOT_WIFI;
							errorMsg = "Not on wifi connection!";
						}

						publishProgress(ACTION_ERROR, context, url, errorCode,
								errorMsg);
						return null;
					}

					// The count written into data[3] makes the nested call publish ACTION_RETRY.
					// It grows across attempts that fail before copying; an attempt that fails
					// mid-copy restarts from 1, because streaming reset it to 0.
					downloadBean.retryTimes++;
					try {
						Thread.sleep(mRetryInterval);
					} catch (InterruptedException e1) {
					}

					data[3] = downloadBean.retryTimes;

					// Both checks can fire; when neither does, the attempt is repeated by
					// recursion on this same thread, and this call returns null once the nested
					// one finishes.
					boolean isExit = false;

					/**
					 * 检测网络是否可用
					 */
					NetworkInfo network = getNetworkStatus(context);
					if (network == null || !network.isConnected()) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url); // 删除下载缓存项
						isExit = true;
						publishProgress(ACTION_ERROR, context, url,
								Downloader.ERROR_NETWORK_DISCONNECTED,
								"Network disconnected!");
					}

					/**
					 * 当设置只能在wifi的情况下才能下载，且现在非wifi连接则不允许下载
					 */
					if (isOnlyDownloadOnWifi && !isConnectWifi(network)) {
						removeNotice(context, url.hashCode());
						removeDownloadBean(url); // 删除下载缓存项
						isExit = true;
						publishProgress(ACTION_ERROR, context, url,
								Downloader.ERROR_NOT_WIFI,
								"Not on wifi connection!");
					}

					if (!isExit) {
						// The nested call closes its own streams; this attempt's are closed in the
						// finally below.
						doInBackground(data);
					}
				} finally {
					closeAllStreams(httpClient, inputStream, localFile);
				}
				return null;
			} catch (Exception e) {
				try {
					removeDownloadBean(url); // 删除下载缓存项
					publishProgress(ACTION_ERROR, context, url,
							Downloader.ERROR_UNKNOWN, e.getMessage());
					return null;
				} finally {
					closeAllStreams(httpClient, inputStream, localFile);
				}
			} finally {
				closeAllStreams(httpClient, inputStream, localFile);
			}
		}

		/**
		 * 关闭所有流
		 * 
		 * @param httpClient
		 * @param inputStream
		 * @param localFile
		 *            附：相当于OutputStream
		 */
		private void closeAllStreams(DefaultHttpClient httpClient,
				InputStream inputStream, ProgressReportingRandomAccessFile localFile) {
			// Shutting the manager releases the client's connections; the stream and file closes
			// each catch their own IOException so one failure does not skip the rest.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (localFile != null) {
				try {
					localFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 如果任务已被删除，则可以重新开启进行下载
		 * 
		 * @param url
		 */
		private void removeDownloadBean(String url) {
			// Removing the bean lets addTask accept the url again, since its duplicate check looks
			// in this map.
			synchronized (mDownloadBeans) {
				mDownloadBeans.remove(url);
			}
		}

		private void resetRetryTimes(String url) {
			// Called when streaming begins, so retry counting restarts after every attempt that
			// reaches the copy loop.
			DownloadBean downloadBean = mDownloadBeans.get(url);
			if (downloadBean != null) {
				downloadBean.retryTimes = 0;
			}
		}

		private DownloadResult writeIntoRandomAccessFile(
				InputStream inputStream,
				ProgressReportingRandomAccessFile localFile,
				long remoteFileSize, Context context, String url)
				throws IOException {

			// The bean is looked up once; later state changes to this same object are seen by the
			// loop, and a null bean is treated as an immediate stop.
			DownloadBean downloadBean = mDownloadBeans.get(url);

			BufferedInputStream bin = new BufferedInputStream(inputStream,
					BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			// Starts at the partial file's length, already 0 after a 200 reset, and seeks there so
			// new bytes are appended; the first progress report shows the resumed position.
			long totalCompletedBytes = localFile.length();
			long readBytesLength = 0;
			localFile.seek(totalCompletedBytes);
			resetRetryTimes(url);
			publishProgress(ACTION_PROGRESS, context, url, totalCompletedBytes,
					remoteFileSize, 0f, 0l);

			int bytesRead;

			/**
			 * 上次发送进度通知的时间
			 */
			long lastSendNoticeTime = System.currentTimeMillis();

			/**
			 * 上次更新进度的时间
			 */
			long lastUpdateProgressTime = System.currentTimeMillis();

			/**
			 * 系统时间
			 */
			long sysTime = lastSendNoticeTime;

			/**
			 * 是否已被中断停止
			 */
			boolean isInterrupted = false;

			// Runs until the stream ends, the temp file disappears, or the bean's state becomes
			// stop or delete, checked before every read. On stop or delete it removes the
			// notification, publishes the last progress and then the state itself as the action
			// with the byte count and File, and drops the bean.
			while (localFile.isFileExist()) {
				int flag;
				if (downloadBean != null) {
					flag = downloadBean.state;
				} else {
					flag = ACTION_STOP;
				}

				if (flag == ACTION_STOP || flag == ACTION_DELETE) {
					isInterrupted = true;
					removeNotice(context, url.hashCode());

					publishProgress(ACTION_PROGRESS, context, url,
							totalCompletedBytes, remoteFileSize, 0f, 0L);
					publishProgress(flag, context, url, totalCompletedBytes,
							localFile.getFile());
					removeDownloadBean(url);
					break;
				} else {
					// A read of 0 or -1 ends the copy; the caller then compares the total with the
					// remote size to choose between completion and error.
					bytesRead = bin.read(buffer, 0, BUFFER_SIZE);
					if (bytesRead <= 0) {
						break;
					}
					localFile.write(buffer, 0, bytesRead);

					totalCompletedBytes += bytesRead;
					readBytesLength += bytesRead;

					/**
					 * 更新下载进度项
					 */
					boolean isUpdate = updateProgress(context, url, sysTime,
							totalCompletedBytes, remoteFileSize,
							lastUpdateProgressTime);
					// The progress and notice timers are independent; each moves forward only when
					// its own refresh happened.
					if (isUpdate) {
						lastUpdateProgressTime = System.currentTimeMillis();
					}

					/**
					 * 发送通知
					 */
					if (sendUpdateProgressNotice(context, url,
							lastSendNoticeTime, false)) {
						lastSendNoticeTime = System.currentTimeMillis();
					}

					// With a speed limit, waits until the bytes read so far are no faster than
					// mSpeedLimit bytes per second.
					long delay = 1;
					// With a limit of 100000 B/s and 200000 bytes read after 1500 ms, the sleep is
					// 2000 - 1500 = 500 ms; without a limit every chunk still sleeps 1 ms.
					// readBytesLength counts only this request's bytes, timed from sysTime at loop
					// start.
					if (mSpeedLimit > 0) {
						delay = Math.max(delay, readBytesLength * 1000 / mSpeedLimit
								- (System.currentTimeMillis() - sysTime));
					}
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return new DownloadResult(totalCompletedBytes, isInterrupted);
		}

		/**
		 * 更新下载进度
		 * 
		 * @param context
		 * @param url
		 * @param sysTime
		 * @param totalCompletedBytes
		 * @param remoteFileSize
		 * @param lastUpdateProgressTime
		 * @return 是否已更新
		 */
		private boolean updateProgress(Context context, String url,
				long sysTime, long totalCompletedBytes, long remoteFileSize,
				long lastUpdateProgressTime) {
			boolean isUpdate = false;
			// Fires at most once per mUpdateProgressInterval. Speed is the total bytes, including
			// those present before this request, over the milliseconds since copying started,
			// times 1000: 3000000 bytes over 2000 ms gives 1500000 B/s. Remaining seconds are the
			// bytes left divided by that speed; with extra data off both are sent as 0.
			if (System.currentTimeMillis() - lastUpdateProgressTime > mUpdateProgressInterval) {
				isUpdate = true;
				float currentSpeed = 0;
				long remaintimeSeconds = 0;
				if (mIsCollectExtraData) {
					long spentTimeSeconds = System.currentTimeMillis()
							- sysTime;
					currentSpeed = ((float) totalCompletedBytes / (float) spentTimeSeconds) * 1000;
					long remainBytes = remoteFileSize - totalCompletedBytes;
					remaintimeSeconds = (long) (remainBytes / currentSpeed);
				}

				publishProgress(ACTION_PROGRESS, context, url,
						totalCompletedBytes, remoteFileSize, currentSpeed,
						remaintimeSeconds);
			}
			return isUpdate;
		}

		private long getAvailableSDCardMemory() {

			long sdAvailSize = 0;
			// Measures external storage when mounted, otherwise the data partition; the result is
			// in bytes.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sdAvailSize = getFreeStorage();
			} else {
				// 取得内部存储路径
				File path = Environment.getDataDirectory();
				StatFs stat = new StatFs(path.getPath());
				// 获取单个数据块的大小(Byte)
				long blockSize = stat.getBlockSize();
				// 空闲的数据块的数量
				long availableBlocks = stat.getAvailableBlocks();
				// 空闲大小，单位Byte
				sdAvailSize = availableBlocks * blockSize;
			}
			return sdAvailSize;
		}

		/**
		 * 获取SDCard剩余存储空间
		 * 
		 * 
		 * @return 内存卡剩余存储空间，单位为Byte
		 * 
		 */
		private long getFreeStorage() {
			String storageDirectory = Environment.getExternalStorageDirectory()
					.toString();
			long freeSpace;
			try {
				// Block count times block size, both widened to long before multiplying. If StatFs
				// throws, 0 is returned, which makes any download with a positive size fail the
				// space check.
				StatFs stat = new StatFs(storageDirectory);
				freeSpace = ((long) stat.getAvailableBlocks() * (long) stat
						.getBlockSize());
			} catch (RuntimeException ex) {
				freeSpace = 0;
			}

			return freeSpace;
		}

		private synchronized DefaultHttpClient createHttpClient() {
			// Fresh client per attempt: HTTP/1.1 with a fixed user agent, redirects followed,
			// 20000 ms connect and read timeouts, 1000 ms to obtain a pooled connection, and http
			// and https registered on ports 80 and 443.
			final HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setUserAgent(params, "com.norvania.download");
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			HttpClientParams.setRedirecting(params, true);
			// 关闭过期连接检查
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

			params.setParameter("http.connection.timeout", 20000);
			params.setParameter("http.socket.timeout", 20000);

			ConnManagerParams.setTimeout(params, 1000);

			// Register standard protocols.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			final ClientConnectionManager manager = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			final DefaultHttpClient client = new DefaultHttpClient(manager,
					params);

			return client;
		}
	}

	/**
	 * 进度报告的RandomAccessFile
	 */
	private final class ProgressReportingRandomAccessFile extends
			RandomAccessFile {

		/**
		 * The File is kept because the copy loop polls its existence and passes it along with stop
		 * and delete actions.
		 */
		private File file;
		
		private static final String FILE_ACCESS_MODE_WRITEABLE = "rw";

		public ProgressReportingRandomAccessFile(File file, String mode) throws FileNotFoundException {
			super(file, mode);
			this.file = file;
		}
		
		public ProgressReportingRandomAccessFile(File file)
				throws FileNotFoundException {
			// Mode "rw" creates the file when it is missing, so a first download starts from an
			// empty ".temp".
			super(file, FILE_ACCESS_MODE_WRITEABLE);
			this.file = file;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			super.write(b, off, len);
		}

		/**
		 * 判断文件是否存在
		 * 
		 * @return
		 */
		public boolean isFileExist() {
			return file.exists();
		}

		public File getFile() {
			return file;
		}
	}

	/**
	 * 下载任务执行完的返回结果信息类
	 * 
	 */
	private class DownloadResult {
		/**
		 * 下载总字节数
		 */
		long downloadLength;
		/**
		 * 是否已中断停止下载
		 */
		boolean isInterrupted;

		/**
		 * downloadLength counts every byte in the file, including those present before the
		 * request; isInterrupted is true only when the loop stopped on a stop or delete state.
		 */
		public DownloadResult(long downloadLength, boolean isInterrupted) {
			this.downloadLength = downloadLength;
			this.isInterrupted = isInterrupted;
		}
	}
}
