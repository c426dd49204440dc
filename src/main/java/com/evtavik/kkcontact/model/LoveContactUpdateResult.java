/*
 * Holds the AppUserInfo given at construction; there is no setter to replace it.
 */
package com.evtavik.kkcontact.model;

/**
 * 说爱提交的结果.
 */
public class LoveContactUpdateResult {

	private AppUserInfo appUserInfo;

	public LoveContactUpdateResult(AppUserInfo appUserInfo) {
		this.appUserInfo = appUserInfo;
	}

	/**
	 * 服务器没有返回用户时为null.
	 */
	public AppUserInfo getAppUserInfo() {
		return appUserInfo;
	}
}
