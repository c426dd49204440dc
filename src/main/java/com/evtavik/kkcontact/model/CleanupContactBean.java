/*
 * Base cleanup item for one contact: it holds the id, display name, lookup key and phone data, and
 * supplies default list-row behavior that subclasses override. The defaults give a fixed label and
 * a "Remove" action, hide the contact-info container, and make cleanupOperation do nothing, so the
 * done handler is never messaged. Subclasses report results through showToast and the handler
 * passed to cleanupOperation.
 */
package com.evtavik.kkcontact.model;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CleanupContactBean {
	private int contactId;
	private String displayName;
	private Boolean hasPhoneNumber; // 是否存在号码
	private String phoneNumber; // 号码
	/**
	 * Filled only through addPhoneNumber, and getPhoneNumbers returns this same list, so callers
	 * can change its contents.
	 */
	public List<String> phoneNumbers = new ArrayList<String>();

	private String lookupKey;

	public CleanupContactBean() {
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public int getContactId() {
		return this.contactId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setHasPhoneNumber(Boolean hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}

	public Boolean getHasPhoneNumber() {
		return hasPhoneNumber;
	}

	/**
	 * 增加对应的号码
	 */
	public void addPhoneNumber(String number) {
		phoneNumbers.add(number);
	}

	public List<String> getPhoneNumbers() {
		return this.phoneNumbers;
	}

	/**
	 * @return 类型说明
	 */
	public String getTypeDescription(Context context) {
		return "Cleanup item";
	}

	/**
	 * 配置ConvertView的相关东西
	 */
	public void configBeanInfo(Context context, TextView tv) {
		tv.setText("Cleanup Item");
	}

	public String getOperateDesc(Context context) {
		return "Remove";
	}

	/**
	 * 配置 清理操作的联系人信息
	 */
	public void configCleanContactInfoListView(Context context, ViewGroup vg) {
		// The default hides the container, and subclasses that have duplicates make it visible
		// again and fill it.
		vg.setVisibility(View.GONE);
	}

	public void cleanupOperation(Context context, Handler doneHandler) {
		// Do nothing;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	/**
	 * Resolves the string resource through the given context and shows it as a short toast.
	 */
	protected void showToast(Context mContext, int stringid) {
		Toast.makeText(mContext, mContext.getString(stringid),
				Toast.LENGTH_SHORT).show();
	}
}
