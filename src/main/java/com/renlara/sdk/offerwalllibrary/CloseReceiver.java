/*
 * Finishes the activity it was built with whenever a broadcast reaches it. The intent's action and
 * extras are not read.
 */
package com.renlara.sdk.offerwalllibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收关闭积分墙的广播，关闭积分墙界面
 */
class CloseReceiver extends BroadcastReceiver {
	private final Activity activity;

	CloseReceiver(OfferWallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
