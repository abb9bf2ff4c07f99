/*
 * The wall page's install notice, keyed by its package name.
 */
package com.renlara.sdk.offerwalllibrary.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 积分墙页面上传的安装通知：要安装的广告应用
 */
public class InstallNotice {
	@SerializedName("package_name")
	public String packageName;
}
