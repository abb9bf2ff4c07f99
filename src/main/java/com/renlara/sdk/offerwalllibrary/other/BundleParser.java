/*
 * Turns the query of a URL, the part after its first '?', into a Bundle of UTF-8-decoded strings;
 * with no '?' the Bundle stays empty.
 */
package com.renlara.sdk.offerwalllibrary.other;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 解析积分墙页面的命令地址
 */
public class BundleParser {
	/**
	 * @return 地址中的查询参数，已解码
	 */
	public static Bundle parse(String url) throws UnsupportedEncodingException {
		Bundle bundle = new Bundle();
		int start = url.indexOf('?');
		if (start != -1) {
			for (String pair : url.substring(start + 1).split("&")) {
				int equals = pair.indexOf('=');
				String key = equals == -1 ? pair : pair.substring(0, equals);
				// A pair without '=' maps its key to an empty string; a repeated key keeps its
				// last value, so a=1&a=2 gives a=2.
				String value = equals == -1 ? "" : pair.substring(equals + 1);
				bundle.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return bundle;
	}
}
