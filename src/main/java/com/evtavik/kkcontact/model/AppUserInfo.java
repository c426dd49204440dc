/*
 * Profile of the logged-in user as filled from the server, plus a love-contact selection kept
 * while the user edits. Selected contacts live in one static set keyed by contact id and formatted
 * number. The add method checks the set size against loveLeft, and the check and remove helpers
 * rebuild the same key. getNewTmpLoveContact cuts the number back out of each key and compares it
 * with the server records in loveContacts. Being static, the selection is not written when the
 * object is serialized.
 */
package com.evtavik.kkcontact.model;

import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 登录的app用户信息.
 */
public class AppUserInfo implements Serializable {

	private int id;
	private int sex;
	private String phone;
	private String nickName;
	private String avatar;
	private double balance;
	private String thumbnail;
	private String province;
	private String city;
	private String district;
	private String openId;
	private String from;
	private String accessTokenJson;
	private int loveLeft;
	private int contactsCount;
	private int releaseCount;
	private int soldCount;
	private int boughtCount;
	private double fee;
	/**
	 * Love records already on the server; this may be null, which inDBLoveContacts treats as
	 * having no records.
	 */
	private LoveRecordVo[] loveContacts;

	// 编辑说爱时临时选择的联系人("contactId:+86号码")。
	// 每次都从 KKContactApplication 重新构造 AppUserInfo，所以选择在各实例之间共享。
	private static final Set<String> tmpLoveContactSet = new LinkedHashSet<String>();
	private static final String SEPARATOR = ":";

	/**
	 * The number is formatted before joining, so two spellings of the same number for one contact
	 * give one key. An int id holds no ":", so the first ":" in a key is always the separator.
	 */
	private static String tmpLoveContactKey(int contactId, String phone) {
		return contactId + SEPARATOR + PhoneNumberFormatter.formatPhoneNum(phone);
	}

	/**
	 * 选择一个说爱联系人; 选择数量超过剩余的说爱次数时抛出异常.
	 */
	public void addTempLoveContact(int contactId, String phone) throws Exception {
		// A key that is already selected returns before the quota check, so selecting it again at
		// full quota does not throw.
		String key = tmpLoveContactKey(contactId, phone);
		if (tmpLoveContactSet.contains(key)) {
			return;
		}
		// For example, with loveLeft 2 and two keys selected, 2 + 1 > 2 throws and the set stays
		// unchanged. With loveLeft 0, every new key throws.
		if (tmpLoveContactSet.size() + 1 > getLoveLeft()) {
			throw new Exception("love contact quota over");
		}
		tmpLoveContactSet.add(key);
	}

	public void removeTempLoveContact(int contactId, String phone) {
		tmpLoveContactSet.remove(tmpLoveContactKey(contactId, phone));
	}

	public boolean inTmpLoveContacts(int contactId, String phone) {
		return tmpLoveContactSet.contains(tmpLoveContactKey(contactId, phone));
	}

	/**
	 * Matches only when a record holds the number in the same form that formatPhoneNum produces; a
	 * null number or missing records give false.
	 */
	public boolean inDBLoveContacts(String phone) {
		if (loveContacts == null || phone == null) {
			return false;
		}
		String formatted = PhoneNumberFormatter.formatPhoneNum(phone);
		for (LoveRecordVo vo : loveContacts) {
			if (formatted.equals(vo.getPhoneNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the live static set, so any change made through it alters the selection seen by
	 * every AppUserInfo.
	 */
	public Set<String> getTmpLoveContactSet() {
		return tmpLoveContactSet;
	}

	public boolean tmpLoveContactSetEmpty() {
		return tmpLoveContactSet.isEmpty();
	}

	/**
	 * 返回临时选择中第一个还没有说过爱的号码("+86..."形式), 没有时返回null.
	 */
	public String getNewTmpLoveContact() {
		// Walks the set in insertion order, so the earliest selected number not yet on the server
		// is returned.
		Iterator<String> it = tmpLoveContactSet.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Drops the "contactId:" prefix to recover the formatted number.
			String phone = key.substring(key.indexOf(SEPARATOR) + 1);
			if (!inDBLoveContacts(phone)) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * For example, loveLeft 5 with 2 selected gives 3.
	 */
	public int getLoveContactLeftCount() {
		return getLoveLeft() - tmpLoveContactSet.size();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getAccessTokenJson() {
		return accessTokenJson;
	}

	public void setAccessTokenJson(String accessTokenJson) {
		this.accessTokenJson = accessTokenJson;
	}

	public int getLoveLeft() {
		return loveLeft;
	}

	public void setLoveLeft(int loveLeft) {
		this.loveLeft = loveLeft;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public void setContactsCount(int contactsCount) {
		this.contactsCount = contactsCount;
	}

	public int getReleaseCount() {
		return releaseCount;
	}

	public void setReleaseCount(int releaseCount) {
		this.releaseCount = releaseCount;
	}

	public int getSoldCount() {
		return soldCount;
	}

	public void setSoldCount(int soldCount) {
		this.soldCount = soldCount;
	}

	public int getBoughtCount() {
		return boughtCount;
	}

	public void setBoughtCount(int boughtCount) {
		this.boughtCount = boughtCount;
	}

	public double getFee() {
		return fee;
	}

	public void setFee(double fee) {
		this.fee = fee;
	}

	public LoveRecordVo[] getLoveContacts() {
		return loveContacts;
	}

	public void setLoveContacts(LoveRecordVo[] loveContacts) {
		this.loveContacts = loveContacts;
	}
}
