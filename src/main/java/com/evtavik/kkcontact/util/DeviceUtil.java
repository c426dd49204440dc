/*
 * Gives this installation a stable random identifier. The identifier is generated on the first
 * call and kept in private shared preferences, and later calls return the stored value.
 */
package com.evtavik.kkcontact.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * 设备标识.
 */
public class DeviceUtil {

	private static final String PREFS_NAME = "kk_contact_private_data";
	private static final String KEY_DEVICE_MARK = "device_mark";

	/**
	 * 本次安装的固定标识: 第一次调用时生成一个UUID并保存.
	 */
	public static synchronized String getDeviceMark(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String mark = sharedPref.getString(KEY_DEVICE_MARK, null);
		// Because the method is synchronized and apply() updates the in-memory preferences at
		// once, two first calls in one process cannot store different UUIDs.
		if (mark == null) {
			mark = UUID.randomUUID().toString();
			// 多在后台任务里调用: apply() 立即可读, 不等待写盘
			sharedPref.edit().putString(KEY_DEVICE_MARK, mark).apply();
		}
		return mark;
	}
}
