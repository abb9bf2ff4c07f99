package com.renlara.sdk.offerwalllibrary;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlara.sdk.offerwalllibrary.other.LoadErrorHandler;

/**
 * Routes page navigation for the offer wall. Every link loads in the same WebView. A URL
 * containing smaugBattle? is stopped as it starts and handed to the activity as a command. A load
 * error goes to LoadErrorHandler along with the activity. onPageFinished only defers to the base
 * class.
 */
class OfferWallWebViewClient extends WebViewClient {
	final OfferWallActivity activity;

	OfferWallWebViewClient(OfferWallActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
		super.onPageStarted(webView, url, bitmap);
		if (url.contains("smaugBattle?")) {
			webView.stopLoading();
			activity.handleJsCommand(url);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		LoadErrorHandler.handle(activity);
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
}
