// Stand-in for the Weibo SDK's LogUtil (com.sina.weibo.sdk.utils): the SDK's log, written to Android's.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

	/**
	 * Always logs, unlike the SDK's LogUtil, which logs only once enabled.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
