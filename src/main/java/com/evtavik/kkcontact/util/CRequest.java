/*
 * Static helpers that split a URL string at its first "?" into the page part and a map of decoded
 * query parameters; the URL must not be null.
 */
package com.evtavik.kkcontact.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 解析url: 页面部分和参数.
 */
public class CRequest {

	/**
	 * url中"?"之前的部分.
	 */
	public static String UrlPage(String strURL) {
		int index = strURL.indexOf("?");
		if (index == -1) {
			return strURL;
		}
		return strURL.substring(0, index);
	}

	/**
	 * url中"?"之后的参数, 值经过url解码.
	 */
	public static Map<String, String> URLRequest(String strURL) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		int index = strURL.indexOf("?");
		if (index == -1) {
			return mapRequest;
		}
		// For example, "p?a=1&b=x%20y&=3&c" gives a=1 and b="x y", and skips "=3" and "c" because
		// they have no key. A value may itself contain "=", and a repeated key keeps its last
		// value.
		String[] params = strURL.substring(index + 1).split("&");
		for (String param : params) {
			int eq = param.indexOf("=");
			if (eq <= 0) {
				continue;
			}
			mapRequest.put(param.substring(0, eq), decode(param.substring(eq + 1)));
		}
		return mapRequest;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
