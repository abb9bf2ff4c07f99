package com.renlara.sdk.offerwalllibrary;

import android.text.TextUtils;

import com.renlara.sdk.offerwalllibrary.entity.AppEvent;
import com.renlara.sdk.offerwalllibrary.manager.AppEventListener;
import com.renlara.sdk.offerwalllibrary.other.AppEventType;
import org.quatetix.library.json.JsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * Forwards download-completed, installed and activated app events to the activity's WebView by
 * calling the page's sdkEventHook with the event as a quoted JSON string. When the event has extra
 * text, that text is parsed as JSON and attached under message. Other event types and a missing
 * WebView are ignored, the batch callbacks do nothing, and exceptions are printed.
 */
class OfferWallEventListener implements AppEventListener {
	final OfferWallActivity activity;

	OfferWallEventListener(OfferWallActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onEvent(AppEvent appEvent) {
		try {
			if (activity.webView != null) {
				String json = null;
				if (appEvent.type == AppEventType.APP_DOWNLOAD_COMPLETED.code
						|| appEvent.type == AppEventType.APP_INSTALLED.code
						|| appEvent.type == AppEventType.APP_ACTIVATED.code) {
					json = JsonUtil.toJson(appEvent);
				}
				if (!TextUtils.isEmpty(json)) {
					if (!TextUtils.isEmpty(appEvent.extra)) {
						JSONObject extra = new JSONObject(appEvent.extra);
						JSONObject appEventJson = new JSONObject(json);
						appEventJson.put("message", extra);
						json = appEventJson.toString();
					}
					// JSONObject.quote escapes the JSON so the page receives it as a single string
					// literal.
					String content = "javascript:sdkEventHook("
							+ JSONObject.quote(json) + ")";
					activity.webView.loadUrl(content);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEventBatch(List<AppEvent> appEventList) {

	}

	@Override
	public void onEventBatchRemoved(List<AppEvent> appEventList) {

	}
}
