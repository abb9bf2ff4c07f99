/*
 * Keeps one lazily created shared configuration: the platform ID, user ID and server address that
 * the host app sets, from which it builds server URLs. isReady requires all three to be non-empty
 * and OfferWallManager to be in its initialized state. getUrl parses baseUrl, so the address must
 * be set before any URL is built.
 */
package com.renlara.sdk.offerwalllibrary.other;

import android.net.Uri;
import android.text.TextUtils;

import com.renlara.sdk.offerwalllibrary.manager.OfferWallManager;

/**
 * 积分墙配置：平台ID、用户ID和服务器地址（由宿主应用设置）
 */
public class OfferWallConfig {
	private static OfferWallConfig instance;

	private String platformId;
	private String userId;
	private String baseUrl;

	public static synchronized OfferWallConfig getInstance() {
		if (instance == null) {
			instance = new OfferWallConfig();
		}
		return instance;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @param baseUrl 积分墙服务器地址，例如 http://127.0.0.1:8080
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @return 已设置ID和服务器地址，且SDK已初始化
	 */
	public boolean isReady() {
		return !TextUtils.isEmpty(platformId) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(baseUrl)
				&& OfferWallManager.getInstance().getState() == OfferWallManager.STATE_INITIALIZED;
	}

	/**
	 * @return 积分墙页面地址
	 */
	public String getUrl() {
		return getUrl("wall");
	}

	/**
	 * @return 服务器上 path 的地址，带平台ID和用户ID
	 */
	public String getUrl(String path) {
		// A base of host and port with path wall gives that base plus /wall, with platform_id and
		// user_id appended as encoded query parameters.
		return Uri.parse(baseUrl).buildUpon().appendPath(path).appendQueryParameter("platform_id", platformId)
				.appendQueryParameter("user_id", userId).build().toString();
	}
}
