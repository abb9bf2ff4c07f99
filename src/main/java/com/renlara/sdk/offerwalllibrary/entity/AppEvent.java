package com.renlara.sdk.offerwalllibrary.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 推送给积分墙页面的应用事件
 */
public class AppEvent {
	/** {@link com.renlara.sdk.offerwalllibrary.other.AppEventType} 的 code */
	public int type;
	/** JSON 文本或空；作为 message 推给页面，不写进事件的 JSON */
	public transient String extra;
	/**
	 * Gson maps this field to the JSON key package_name.
	 */
	@SerializedName("package_name")
	public String packageName;

	public AppEvent(int type, String packageName, String extra) {
		this.type = type;
		this.packageName = packageName;
		this.extra = extra;
	}
}
