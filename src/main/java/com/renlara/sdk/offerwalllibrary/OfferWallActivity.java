/*
 * Hosts the offer wall page in a WebView and carries out commands the page sends.
 * OfferWallWebViewClient stops any load whose URL contains the command marker and passes it to
 * handleJsCommand. That method decodes act, em and data, then submits an install notice, launches
 * a package or closes the screen. onCreate registers a close broadcast receiver and, only when the
 * config is ready, builds the WebView, loads the configured URL and adds an app event listener.
 * onDestroy removes both and calls the close listener.
 */
package com.renlara.sdk.offerwalllibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.renlara.sdk.offerwalllibrary.entity.InstallNotice;
import com.renlara.sdk.offerwalllibrary.manager.AppEventListener;
import com.renlara.sdk.offerwalllibrary.manager.AppEventManager;
import com.renlara.sdk.offerwalllibrary.manager.CryptoManager;
import com.renlara.sdk.offerwalllibrary.manager.InstallNoticeManager;
import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;
import com.renlara.sdk.offerwalllibrary.manager.PlatformJsManager;
import com.renlara.sdk.offerwalllibrary.other.AppLauncher;
import com.renlara.sdk.offerwalllibrary.other.BundleParser;
import org.quatetix.library.json.JsonUtil;
import com.renlara.sdk.offerwalllibrary.other.OfferWallConfig;

import org.json.JSONObject;

/**
 * 应用主交互界面
 */
public class OfferWallActivity extends Activity {
	/**
	 * Pushes app events into the page; it is added in onCreate and removed in onDestroy.
	 */
	private AppEventListener appEventListener = new OfferWallEventListener(this);

	// 接收关闭积分墙的广播
	private BroadcastReceiver closeReceiver;

	/**
	 * Package-private so OfferWallEventListener can run script in it; it stays null when the
	 * config was not ready.
	 */
	WebView webView;

	private void initWebView() {
		webView = new WebView(this);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new OfferWallWebViewClient(this));
		webView.setWebChromeClient(new WebChromeClient());
		// Page scripts reach a PlatformJsManager object under the name SmaugBattle.
		webView.addJavascriptInterface(new PlatformJsManager(webView),
				"SmaugBattle");
	}

	/**
	 * act and em must parse as decimal integers, and em is cut to one byte, so 300 becomes 44. Any
	 * parse, decode or JSON failure is printed and the command is dropped.
	 */
	final void handleJsCommand(final String cmd) {
		try {
			Bundle bundle = BundleParser.parse(cmd);
			int act = Integer.parseInt(bundle.getString("act"));
			byte em = (byte) Integer.parseInt(bundle.getString("em"));
			String data = bundle.getString("data");
			switch (act) {
			case 100: {
				// 上传安装通知
				String json = new String(
						CryptoManager.getInstance().process(em, data.getBytes()));
				InstallNotice installNotice = JsonUtil.fromJson(json,
						InstallNotice.class);
				InstallNoticeManager
						.getInstance()
						.submit(this, installNotice);
				break;
			}
			// The decoded JSON must carry package_name, which is passed to AppLauncher as a
			// string.
			case 101: {
				String json = new String(CryptoManager.getInstance().process(
						em, data.getBytes()));
				AppLauncher.launch(this,
						new JSONObject(json).get("package_name").toString());
				break;
			}
			case 102: {
				finish();
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerCloseReceiver() {
		try {
			closeReceiver = new CloseReceiver(this);
			IntentFilter intentFilter = new IntentFilter(
					OfferWallManager.ACTION_CLOSE);
			registerReceiver(closeReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterCloseReceiver() {
		try {
			// closeReceiver stays null if its creation failed in registerCloseReceiver.
			if (closeReceiver != null)
				unregisterReceiver(closeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerCloseReceiver();
		if (OfferWallConfig.getInstance().isReady()) {
			initWebView();
			setContentView(webView);
			webView.loadUrl(OfferWallConfig.getInstance().getUrl());
			AppEventManager.getInstance().addListener(appEventListener);
		} else {
			// On this path the activity finishes at once, but the receiver stays registered until
			// onDestroy removes it.
			Toast.makeText(this, "积分墙还没准备好~", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		AppEventManager.getInstance().removeListener(appEventListener);
		unregisterCloseReceiver();
		// The close listener is called on every destroy, including the not-ready path in onCreate.
		RenlaraOfferWallListener<Void> listener = OfferWallManager
				.getInstance().getCloseListener();
		if (listener != null) {
			// 回调函数
			listener.onSucceed(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back steps through the page history first; the key passes to the activity only when the
		// page cannot go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		return handled || super.onKeyUp(keyCode, event);
	}
}
