/*
 * Immutable record of one love action: whether it adds, the acting user's id, openid and phone
 * number, and the phone number of the target contact.
 */
package com.evtavik.kkcontact.model;

/**
 * 说爱 model.
 */
public class LoveContactVo {
	private Boolean add; // 是否添加?
	private int userId;
	private String phoneNumber; // 被说爱的联系人的电话
	private String userPhoneNumber;
	private String openid;

	/**
	 * Mind the argument order: openid comes before userId, and the user's own number comes before
	 * the target's number.
	 */
	public LoveContactVo(Boolean add,String openid , int userId, String userPhoneNumber,
			String phoneNumber) {
		super();
		this.add = add;
		this.userId = userId;
		this.userPhoneNumber = userPhoneNumber;
		this.phoneNumber = phoneNumber;
		this.openid = openid;
	}

	public String getOpenid() {
		return openid;
	}

	public String getUserPhoneNumber() {
		return userPhoneNumber;
	}

	public Boolean getAdd() {
		return add;
	}

	public int getUserId() {
		return userId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
