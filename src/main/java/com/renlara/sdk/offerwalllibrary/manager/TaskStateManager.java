/*
 * A lazily created singleton that records the latest task state for each package. Each call
 * overwrites the previous state, and packages never recorded read as `STATE_NONE`.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个广告任务的状态
 */
public class TaskStateManager {
	public static final int STATE_NONE = 0;
	public static final int STATE_INSTALLED = 1;
	public static final int STATE_REMOVED = 2;
	public static final int STATE_ACTIVATED = 3;

	private static TaskStateManager instance;

	/**
	 * The map rejects null package names.
	 */
	private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();

	public static synchronized TaskStateManager getInstance() {
		if (instance == null) {
			instance = new TaskStateManager();
		}
		return instance;
	}

	public void onAppInstalled(String packageName) {
		states.put(packageName, STATE_INSTALLED);
	}

	public void onAppRemoved(String packageName) {
		states.put(packageName, STATE_REMOVED);
	}

	public void onAppActivated(String packageName) {
		states.put(packageName, STATE_ACTIVATED);
	}

	public int getState(String packageName) {
		Integer state = states.get(packageName);
		// A package with no entry reads as 0, which is `STATE_NONE`.
		return state == null ? STATE_NONE : state;
	}
}
