/*
 * Holds fixed sign-in registration values for the Weibo, QQ and Weixin open platforms, plus one
 * shared, process-wide flag. The flag starts true so that the first visit to the contact list
 * reads the address book. Callers then clear or set it through the static getter and setter.
 */
package com.evtavik.kkcontact.util;

/**
 * 第三方登录的注册信息(占位值)和全局标志.
 */
public class Constants {

	// 微博开放平台
	public static final String WEIBO_APP_KEY = "weibo-app-key";
	public static final String WEIBO_APP_SECRET = "weibo-app-secret";
	public static final String WEIBO_RETURN_URL = "https://www.app-server.example/weibo/callback";
	public static final String WEIBO_SCOPE = "email";

	// QQ互联
	public static final String QQ_APP_ID = "qq-app-id";
	public static final String QQ_SCOPE = "get_user_info";

	// 微信开放平台
	public static final String WEIXIN_APP_ID = "weixin-app-id";
	public static final String WEIXIN_APP_SECRET = "weixin-app-secret";

	// 通讯录是否改变; 开始为true, 第一次进入联系人列表时读取通讯录
	private static boolean contactListChanged = true;

	public static boolean getContactListChanged() {
		return contactListChanged;
	}

	public static void setContactListChanged(boolean changed) {
		contactListChanged = changed;
	}
}
