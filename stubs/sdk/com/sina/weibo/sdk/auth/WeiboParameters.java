// Stand-in for the Weibo SDK's WeiboParameters (com.sina.weibo.sdk.auth): the parameters of a Weibo
// HTTP call, in order.
package com.sina.weibo.sdk.auth;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	/** key=value&… with the values URL-encoded. */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
		}
		return sb.toString();
	}
}
