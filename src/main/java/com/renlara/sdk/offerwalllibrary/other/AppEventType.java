/*
 * App event kinds; `code` is the int sent as `AppEvent.type`.
 */
package com.renlara.sdk.offerwalllibrary.other;

/**
 * 应用事件类型
 */
public enum AppEventType {
	APP_DOWNLOAD_COMPLETED(1), APP_INSTALLED(2), APP_ACTIVATED(3);

	public final int code;

	private AppEventType(int code) {
		this.code = code;
	}
}
