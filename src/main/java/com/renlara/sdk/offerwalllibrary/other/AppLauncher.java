/*
 * Launches an installed app. For a package with an install notice, launching also asks the server
 * to record activation. On success it marks the package activated, pushes an `APP_ACTIVATED` event
 * carrying the returned balance and tells the host's activated listener. It also broadcasts a
 * clear-notice intent to this app.
 */
package com.renlara.sdk.offerwalllibrary.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renlara.sdk.offerwalllibrary.RenlaraOfferWallListener;
import com.renlara.sdk.offerwalllibrary.entity.AppEvent;
import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.manager.AppEventManager;
import com.renlara.sdk.offerwalllibrary.manager.InstallNoticeManager;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.PointManager;
import com.renlara.sdk.offerwalllibrary.manager.TaskStateManager;

import org.quatetix.library.json.JsonUtil;

/**
 * 启动应用；启动已通知安装的广告应用即为激活
 */
public class AppLauncher {
	public static final String ACTION_CLEAR_NOTICE = "com.renlara.sdk.offerwall.action.CLEAR_NOTICE";

	public static void launch(final Context context, final String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A package with no launch intent is neither started nor reported.
		if (intent == null) {
			return;
		}
		// The flag is set because the given context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// Only packages with an install notice count as activation.
		if (InstallNoticeManager.getInstance().getNotice(packageName) == null) {
			return;
		}
		PointManager.getInstance().request("activate", new RenlaraOfferWallListener<Point>() {
			@Override
			public void onSucceed(Point point) {
				TaskStateManager.getInstance().onAppActivated(packageName);
				AppEventManager.getInstance().post(new AppEvent(AppEventType.APP_ACTIVATED.code, packageName,
						JsonUtil.toJson(point)));
				RenlaraOfferWallListener<Point> listener = OfferWallManager.getInstance().getActivatedListener();
				if (listener != null) {
					listener.onSucceed(point);
				}
				// The broadcast goes only to this app's own receivers, with the package as a
				// `package:` URI.
				context.sendBroadcast(new Intent(ACTION_CLEAR_NOTICE, Uri.parse("package:" + packageName))
						.setPackage(context.getPackageName()));
			}

			// A failed activation changes no state and keeps the notice, so a later launch asks
			// again.
			@Override
			public void onError(int what, String msg) {
			}
		}, "package_name", packageName);
	}
}
