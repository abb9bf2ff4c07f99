/*
 * A lazily created singleton that turns package add, replace and remove calls into a
 * `STATE_CHANGE` broadcast. The intent carries the package as a `package:` URI, the change type
 * and the sending app's package. Adds and replaces are forwarded only for packages with an install
 * notice. Removals always clear the notice and are always forwarded.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 应用的安装、更新和卸载：通过 STATE_CHANGE 广播交给 RenlaraOfferWallReceiver
 */
public class PackageChangeManager {
	public static final String ACTION_STATE_CHANGE = "com.renlara.sdk.offerwall.action.STATE_CHANGE";
	public static final String EXTRA_TYPE = "com.renlara.sdk.offerwall.extra.receive.action.type";
	public static final String EXTRA_SENDER = "com.renlara.sdk.offerwall.extra.sender.packagename";
	public static final String TYPE_INSTALL_APP = "com.renlara.sdk.offerwall.extra.install.app";
	public static final String TYPE_REMOVE_APP = "com.renlara.sdk.offerwall.extra.remove.app";

	private static PackageChangeManager instance;

	public static synchronized PackageChangeManager getInstance() {
		if (instance == null) {
			instance = new PackageChangeManager();
		}
		return instance;
	}

	public void onPackageAdded(Context context, String packageName) {
		if (InstallNoticeManager.getInstance().getNotice(packageName) != null) {
			// A package installed without a notice sends no broadcast.
			sendStateChange(context, packageName, TYPE_INSTALL_APP);
		}
	}

	public void onPackageReplaced(Context context, String packageName) {
		// An update is handled exactly like a fresh install.
		onPackageAdded(context, packageName);
	}

	public void onPackageRemoved(String packageName) {
		// Unlike the other entry points, this takes its context from the one saved by
		// `OfferWallManager.init`.
		Context context = OfferWallManager.getInstance().getContext();
		InstallNoticeManager.getInstance().clearNotice(context, packageName);
		sendStateChange(context, packageName, TYPE_REMOVE_APP);
	}

	private void sendStateChange(Context context, String packageName, String type) {
		// The package name travels as intent data, not as an extra.
		Intent intent = new Intent(ACTION_STATE_CHANGE, Uri.parse("package:" + packageName));
		intent.putExtra(EXTRA_TYPE, type);
		intent.putExtra(EXTRA_SENDER, context.getPackageName());
		context.sendBroadcast(intent);
	}
}
