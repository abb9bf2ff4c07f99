package com.norvania.tools.download;

import android.app.Notification;
import android.content.Context;

/**
 * Callbacks are keyed by the original task url, not the parsed download url. Implementations
 * should use that url as the task's identity. Every method is documented as called on the main
 * thread, so it may update views but should return quickly.
 */
public interface IDownloadListener {
	/**
	 * 任务正常开始.需要实现者回去更新 View 状态.<br>
	 * Called by main thread 
	 * @param context
	 * @param url The task original url
	 * @param realUrl The real url be parsed(DailyMotion)
	 */
	public void onTaskStart(Context context, String url, String realUrl);
	/**
	 * 文件创建成功或者以及存在.<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param attachedPath The task file path
	 */
	public void onTaskAdded(Context context, String url, String attachedPath);
	/**
	 * 需要下载的文件和保存文件的地址.<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param downLoadUrl The real url be parsed(DailyMotion)
	 * @param newFilePath The task file path
	 */
	public void onCompleted(Context context, String url, String downLoadUrl, String newFilePath);
	/**
	 * 因为当前已有 n 个任务正在执行.进入等待列表.<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param addToHeader True add to list header, vice versa
	 */
	public void onTaskWaiting(String url, boolean addToHeader);
	/**
	 * 已经存在,无需再次处理.需要出错处理(view 状态更新).<br>
	 * Called by main thread 
	 * @param url The task original url
	 */
	public void onTaskExist(Context context, String url);
	/**
	 * 等待列表第一个任务自动开始.需要出错处理(view 状态更新).<br>
	 * Called by main thread 
	 * @param url The task(which will be start to download) original url
	 */
	public void onWaitingTaskAutoStarted(String url);
	/**
	 * 任务真正开始后.需要出错处理(view 状态更新).<br>
	 * Called by main thread 
	 * @param url The task original url
	 */
	public void onTaskRetry(Context context, String url, int errorTimes);
	/**
	 * 指定 URL 的任务被取消.需要出错处理(view 状态更新).<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param originalTaskId The task id
	 * @param taskFilePath The task file path
	 */
	public void onTaskCancel(Context context, String url, long originalTaskId, String taskFilePath);
	/**
	 * 执行线程完成.需要出错处理(view 状态更新).<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param state The task state
	 * @param errMsg The error message
	 */
	public void onError(Context context, String url, int state, String errMsg);
	/**
	 * 还有空余的线程可用.<br>
	 * Called by main thread 
	 */
	public void onHasFreeThread();
	/**
	 * 更新进度信息.需要实现者完成 View 更新.<br>
	 * Called by main thread 
	 * @param url The task original url
	 * @param fileAlias The task file alias
	 * @param progress The task download progress
	 * @param current The bytes downloaded
	 * @param count The task total size
	 * @param speed The task download speed
	 * @param remainTime The task download estimated remain-time
	 */
	public void onUpdateProgress(Context context, String url, String fileAlias, float progress, long current, long count,
			float speed, long remainTime);
	/**
	 * 断点续传数据判定.<br>
	 * Called by main thread 
	 * @param context The current context arg
	 * @param url The task original url
	 * @param completeSize The task download bytes total size
	 */
	public void onRestoreData(Context context, String url, int completeSize);
	/**
	 * 指定任务已经存在.询问是否重载.<br>
	 * Called by main thread 
	 * @param context The current context arg
	 */
	public void onFileExist(Context context, String originalUrl, String realUrl);
	/**
	 * 准备更新通知.<br>
	 * Called by main thread
	 * @param context
	 * @param imgUrl
	 * @param notice
	 */
	public void onPrepareTaskUpdatedNotification(Context context, String imgUrl, Notification notice);
	/**
	 * 准备完成通知.<br>
	 * Called by main thread
	 * @param context
	 * @param url
	 * @param attachedPath
	 * @param notice
	 */
	public void onPrepareTaskCompletedNotification(Context context, String url, String attachedPath, Notification notice);
	/**
	 * 删除任务.<br>
	 * Called by main thread
	 * @param context
	 * @param originalUrl
	 * @param alias
	 */
	public void onTaskDelete(Context context, String originalUrl, String alias);
}
