/*
 * Address-book contact holding ids, name, number, sort and pinyin keys, photo id, lookup key, and
 * the matching server user as raw JSON. Only the number has derived behaviour: getFormattedNumber
 * runs PhoneNumberFormatter on every call and stores nothing.
 */
package com.evtavik.kkcontact.model;

import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.io.Serializable;

/**
 * 通讯录联系人.
 */
public class ContactBean implements Serializable {

	private int contactId;
	private int rawContactId;
	private String displayName;
	private String phoneNum;
	private String sortKey;
	/**
	 * Defaults to 0 rather than null when no photo id has been set.
	 */
	private Long photoId = 0L;
	private String lookUpKey;
	/**
	 * Boxed but defaulted to false, so the getter returns false, not null, until it is set.
	 */
	private Boolean hasPhoneNumber = false;
	private String pinyin;
	private String user; // 服务器用户的json

	public int getContactId() {
		return contactId;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public int getRawContactId() {
		return rawContactId;
	}

	public void setRawContactId(int rawContactId) {
		this.rawContactId = rawContactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	/**
	 * When no number has been set, null is passed straight to formatPhoneNum.
	 */
	public String getFormattedNumber() {
		return PhoneNumberFormatter.formatPhoneNum(phoneNum);
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public Long getPhotoId() {
		return photoId;
	}

	public void setPhotoId(Long photoId) {
		this.photoId = photoId;
	}

	public String getLookUpKey() {
		return lookUpKey;
	}

	public void setLookUpKey(String lookUpKey) {
		this.lookUpKey = lookUpKey;
	}

	public Boolean getHasPhoneNumber() {
		return hasPhoneNumber;
	}

	public void setHasPhoneNumber(Boolean hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
