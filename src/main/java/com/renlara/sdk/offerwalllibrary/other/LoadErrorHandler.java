/*
 * Tells the user with a short toast that the offer wall failed to load, then closes the given
 * activity.
 */
package com.renlara.sdk.offerwalllibrary.other;

import android.widget.Toast;

import com.renlara.sdk.offerwalllibrary.OfferWallActivity;

/**
 * 积分墙页面加载失败
 */
public class LoadErrorHandler {
	public static void handle(OfferWallActivity activity) {
		Toast.makeText(activity, "积分墙加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
		activity.finish();
	}
}
