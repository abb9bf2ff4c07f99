/*
 * Holds one download's mutable state: URL, numeric state, progress, speed, remaining time, notice
 * flags, alias, notification and retry count.
 */
package com.norvania.tools.download;

import android.app.Notification;

public class DownloadBean {
	
	public String url;
	public int state;
	public float progress;
	public float speed;
	public long remainTime;
	public boolean renameable;
	public boolean noticeOnCompleteTask;
	public boolean noticeOnUpdateProgress;
	public String fileAlias;
	public Notification updateNotice;
	
	public int retryTimes;
}
