/*
 * Holds the `WebView` it is constructed with.
 */
package com.renlara.sdk.offerwalllibrary.manager;

import android.webkit.WebView;

/**
 * 积分墙页面中的 window.SmaugBattle 对象
 */
public class PlatformJsManager {
	private final WebView webView;

	public PlatformJsManager(WebView webView) {
		this.webView = webView;
	}
}
