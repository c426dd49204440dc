/*
 * Profile fetched from a third-party login. The login source is fixed in the constructor and has
 * no setter, while nickname, open id, sex and avatar URL are filled in afterwards.
 */
package com.evtavik.kkcontact.model;

/**
 * 第三方(qq/weibo/weixin)登录的用户信息.
 */
public class UserInfoOfThirdParty {

	private String from;
	private String nickName;
	private String openid;
	/**
	 * Sex is kept as the provider's string, unlike the int field in AppUserInfo.
	 */
	private String sex;
	private String headimageUrl;

	public UserInfoOfThirdParty(String from) {
		this.from = from;
	}

	public String getFrom() {
		return from;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeadimageUrl() {
		return headimageUrl;
	}

	public void setHeadimageUrl(String headimageUrl) {
		this.headimageUrl = headimageUrl;
	}
}
