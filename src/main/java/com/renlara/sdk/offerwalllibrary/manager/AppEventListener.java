/*
 * Callbacks for app events, both single and in batches added or removed.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import com.renlara.sdk.offerwalllibrary.entity.AppEvent;

import java.util.List;

/**
 * 应用事件的监听器
 */
public interface AppEventListener {
	void onEvent(AppEvent appEvent);

	void onEventBatch(List<AppEvent> appEventList);

	void onEventBatchRemoved(List<AppEvent> appEventList);
}
