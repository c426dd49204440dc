/*
 * Serializable record parsed from JSON that holds a phone number and whether the match is mutual.
 * Missing keys give an empty string and false.
 */
package com.evtavik.kkcontact.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 爱心记录的vo.
 * 
 * 
 */
public class LoveRecordVo implements Serializable {

	private String phoneNumber = null;
	private Boolean hasMatch = false;

	public LoveRecordVo(JSONObject jo) {
		this.phoneNumber = jo.optString("phone");
		this.hasMatch = jo.optBoolean("is_mutual");
	}

	public Boolean getHasMatch() {
		return hasMatch;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
