/*
 * A lazily created singleton that delivers app events to registered listeners on the main thread.
 * Posting may come from any thread, and only `onEvent` is called here.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.os.Handler;
import android.os.Looper;

import com.renlara.sdk.offerwalllibrary.entity.AppEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 在主线程把应用事件分发给监听器
 */
public class AppEventManager {
	private static AppEventManager instance;

	/**
	 * The copy-on-write list lets a listener add or remove listeners during dispatch, because each
	 * pass iterates over a snapshot.
	 */
	private final List<AppEventListener> listeners = new CopyOnWriteArrayList<AppEventListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized AppEventManager getInstance() {
		if (instance == null) {
			instance = new AppEventManager();
		}
		return instance;
	}

	public void addListener(AppEventListener listener) {
		// Null listeners and duplicates are ignored, so each listener gets an event once.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(AppEventListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Delivery is asynchronous: the listeners run after `post` has returned.
	 */
	public void post(final AppEvent appEvent) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (AppEventListener listener : listeners) {
					listener.onEvent(appEvent);
				}
			}
		});
	}
}
