/*
 * One entry of a ranking parsed from a JSON object, holding a phone number and a count, with the
 * display name looked up lazily through an optional finder.
 */
package com.evtavik.kkcontact.model;

import org.json.JSONObject;

/**
 * 爱心榜：好友爱心总数排行中，其中一个联系人的数据结构
 * 
 */
public class ContactInRank {

	private String displayName;
	private String number;
	private int amount;
	private DisplayNameFinder displayFinder;

	public ContactInRank(JSONObject jo) {
		this.number = jo.optString("love_phone");
		this.amount = jo.optInt("count");
	}

	public ContactInRank(JSONObject jo, DisplayNameFinder dnf) {
		this(jo);
		this.displayFinder = dnf;
	}

	public int getAmount() {
		return amount;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * 获取displayName.
	 */
	public String getDisplayName() {
		// The finder's answer is cached. A null answer leaves the name null, so the finder is
		// asked again on the next call.
		if (displayName == null && displayFinder != null) {
			displayName = displayFinder.findDisplayName(this);
		}
		return this.displayName;
	}
	
	/**
	 * Finds the display name of a contact.
	 */
	public interface DisplayNameFinder {
		public String findDisplayName(ContactInRank vo);
	}
}
