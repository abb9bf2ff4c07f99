/*
 * Keeps install notices from the wall page in a map keyed by package name, and reports them to the
 * server through `PointManager`. A later install of a noticed package is reported again and pushed
 * to the page as an `APP_INSTALLED` event. Packages without a notice are ignored.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.content.Context;

import com.renlara.sdk.offerwalllibrary.entity.AppEvent;
import com.renlara.sdk.offerwalllibrary.entity.InstallNotice;
import com.renlara.sdk.offerwalllibrary.other.AppEventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quatetix.library.json.JsonUtil;

/**
 * 安装通知：积分墙页面通知要安装的广告应用，按包名保存
 */
public class InstallNoticeManager {
	private static InstallNoticeManager instance;

	/**
	 * `ConcurrentHashMap` rejects null keys, so a notice without a package name throws in
	 * `submit`.
	 */
	private final Map<String, InstallNotice> notices = new ConcurrentHashMap<String, InstallNotice>();

	public static synchronized InstallNoticeManager getInstance() {
		if (instance == null) {
			instance = new InstallNoticeManager();
		}
		return instance;
	}

	/**
	 * 保存并上传安装通知
	 */
	public void submit(Context context, InstallNotice notice) {
		// A new notice for the same package replaces the earlier one.
		notices.put(notice.packageName, notice);
		// The null listener means the server's answer is not reported to anyone.
		PointManager.getInstance().request("install_notice", null, "package_name", notice.packageName);
	}

	/**
	 * @return 包名的安装通知，没有时为 null
	 */
	public InstallNotice getNotice(String packageName) {
		return notices.get(packageName);
	}

	/**
	 * 已通知的应用安装完成：上报，并通知页面
	 */
	public void handleInstalledApp(Context context, String packageName) {
		InstallNotice notice = notices.get(packageName);
		if (notice != null) {
			PointManager.getInstance().request("installed", null, "package_name", packageName);
			// The notice's JSON rides along as the event's extra.
			AppEventManager.getInstance().post(
					new AppEvent(AppEventType.APP_INSTALLED.code, packageName, JsonUtil.toJson(notice)));
		}
	}

	public void clearNotice(Context context, String packageName) {
		notices.remove(packageName);
	}
}
