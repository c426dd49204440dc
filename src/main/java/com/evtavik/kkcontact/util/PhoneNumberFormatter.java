/*
 * Converts between the local mainland number form and the stored "+86" form. localNumber strips
 * separators and any country code, isCellPhoneInChina tests the result against the mobile pattern,
 * and formatPhoneNum and displayPhoneNumber build on it.
 */
package com.evtavik.kkcontact.util;

import java.util.regex.Pattern;

/**
 * 电话号码格式: 服务器保存 "+86" 加号码的形式(如 +8613800000000), 通讯录里多是本地形式(13800000000).
 */
public class PhoneNumberFormatter {

	private static final String CHINA_PREFIX = "+86";
	private static final Pattern CELL_PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * 去掉空格、横线、括号和国家码, 得到本地号码.
	 */
	private static String localNumber(String phone) {
		String num = phone.replaceAll("[\\s\\-()]", "");
		if (num.startsWith(CHINA_PREFIX)) {
			num = num.substring(3);
		} else if (num.startsWith("0086")) {
			num = num.substring(4);
		} else if (num.startsWith("86") && num.length() == 13) {
			num = num.substring(2);
		}
		return num;
	}

	/**
	 * 是否中国大陆手机号码(可带 +86).
	 */
	public static boolean isCellPhoneInChina(String phone) {
		return CELL_PHONE.matcher(localNumber(phone)).matches();
	}

	/**
	 * 转换为服务器保存的 "+86..." 形式.
	 */
	public static String formatPhoneNum(String phone) {
		if (phone == null) {
			return null;
		}
		return CHINA_PREFIX + localNumber(phone);
	}

	/**
	 * 另一种形式: "+86..." 的号码变为本地号码, 本地号码变为 "+86..." 形式.
	 */
	public static String displayPhoneNumber(String phone) {
		if (phone.startsWith(CHINA_PREFIX)) {
			return localNumber(phone);
		}
		return formatPhoneNum(phone);
	}
}
