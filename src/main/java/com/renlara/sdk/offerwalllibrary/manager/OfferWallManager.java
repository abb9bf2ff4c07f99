/*
 * A lazily created singleton that holds the SDK's lifecycle state, the application context saved
 * by `init`, and the host's activated and close listeners. `open` starts the wall activity, and
 * `close` asks it to finish by broadcast. `destroy` closes the wall, then drops the listeners and
 * the context and returns to `STATE_NONE` until `init` runs again.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renlara.sdk.offerwalllibrary.OfferWallActivity;
import com.renlara.sdk.offerwalllibrary.RenlaraOfferWallListener;
import com.renlara.sdk.offerwalllibrary.entity.Point;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;

/**
 * 积分墙的状态：初始化、打开、关闭、销毁和监听器
 */
public class OfferWallManager {
	/** 未初始化，或已销毁 */
	public static final int STATE_NONE = 1;
	public static final int STATE_INITIALIZED = 2;

	/** onError 的错误码 */
	public static final int ERROR_NOT_READY = 1;
	/**
	 * These codes are what listeners receive in `onError`.
	 */
	public static final int ERROR_PARAM = 2;
	public static final int ERROR_NETWORK = 3;
	public static final int ERROR_SERVER = 4;

	/**
	 * This action is what `close` broadcasts.
	 */
	public static final String ACTION_CLOSE = "com.renlara.offerwall.action.close";

	private static OfferWallManager instance;

	private Context context;
	private int state = STATE_NONE;
	private RenlaraOfferWallListener<Point> activatedListener;
	private RenlaraOfferWallListener<Void> closeListener;

	public static synchronized OfferWallManager getInstance() {
		if (instance == null) {
			instance = new OfferWallManager();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the application context is kept, so no activity is held by the singleton.
		this.context = context.getApplicationContext();
		state = STATE_INITIALIZED;
	}

	public int getState() {
		return state;
	}

	/**
	 * @return init 时的应用 Context
	 */
	public Context getContext() {
		return context;
	}

	public void open(Context context, RenlaraOfferWallListener<Void> listener) {
		Intent intent = new Intent(context, OfferWallActivity.class);
		if (!(context instanceof Activity)) {
			// Android requires this flag when starting an activity from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// The listener reports config readiness, not whether the activity started. It is called
		// synchronously on the caller's thread.
		if (listener != null) {
			if (OfferWallConfig.getInstance().isReady()) {
				listener.onSucceed(null);
			} else {
				listener.onError(ERROR_NOT_READY, "积分墙还没准备好");
			}
		}
	}

	public void close(Context context) {
		// `setPackage` limits the broadcast to this app's own receivers.
		context.sendBroadcast(new Intent(ACTION_CLOSE).setPackage(context.getPackageName()));
	}

	public void destroy(Context context) {
		close(context);
		activatedListener = null;
		closeListener = null;
		// From here `getContext` returns null, which `PointManager` requests then pass on.
		this.context = null;
		state = STATE_NONE;
	}

	public void setActivatedListener(RenlaraOfferWallListener<Point> listener) {
		activatedListener = listener;
	}

	public RenlaraOfferWallListener<Point> getActivatedListener() {
		return activatedListener;
	}

	public void setCloseListener(RenlaraOfferWallListener<Void> listener) {
		closeListener = listener;
	}

	public RenlaraOfferWallListener<Void> getCloseListener() {
		return closeListener;
	}
}
