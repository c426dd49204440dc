/*
 * Scans every device contact on a background thread and collects cleanup candidates: contacts with
 * no data rows, groups that share a phone number, and groups that share a display name.
 * onQueryComplete walks the contacts in sort-key order, publishing percent progress, and fills
 * cleanupBeans. The two check methods share duplicatedContactIds with it, so a contact already
 * placed in a group is skipped when the loop reaches it. Progress and the final list go to the
 * FinderProgressHandler on the UI thread, and finished is skipped when the task was cancelled.
 */
package com.evtavik.kkcontact.services;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.evtavik.kkcontact.model.CleanupContactBean;
import com.evtavik.kkcontact.model.DisplayNameDuplicatedCleanupContactBean;
import com.evtavik.kkcontact.model.EmptyCleanupContactBean;
import com.evtavik.kkcontact.model.PhoneNoDuplicatedCleanupContactBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DuplicatedContactAsync extends AsyncTask<Void,Integer,Void> {
	private ContentResolver mcr;
	private FinderProgressHandler handler;
	/**
	 * Raw list holding empty beans and the phone and name group beans. A contact with no duplicate
	 * never appears in it.
	 */
	private List cleanupBeans;
	public DuplicatedContactAsync(ContentResolver cr,FinderProgressHandler handler) {
		this.mcr = cr;
		this.handler = handler;
	}

	private ContentResolver getContentResolver() {
		return mcr;
	}

	 public interface FinderProgressHandler{
		public void updateProgress(int value);
		public void finished(Collection beans) ;
	}
	 
		 
	
	@Override
	protected Void doInBackground(Void... arg0) {
		onQueryComplete();
		return null;
	}
	
	// 进度更新
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// Runs on the UI thread with the single percent value passed to publishProgress.
		handler.updateProgress(values[0]);
	}

	public void onQueryComplete() {
		String[] projection = new String[] {
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY };
		String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
		Cursor cursor = getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, projection, null, null,
				sortOrder);
		cleanupBeans = new ArrayList();

		// Maps each display name to the first contact seen with it; the entry is replaced by a
		// group bean when a second contact with that name appears.
		Map<String, CleanupContactBean> displayNameMap = new HashMap<String, CleanupContactBean>();
		// With no contacts the list stays empty and finished receives an empty collection.
		if (cursor.moveToFirst()) {
			Set<Integer> duplicatedContactIds = new HashSet<Integer>();
			int totalcount = cursor.getCount();
			for (int i = 0; i < totalcount && !isCancelled(); i++) {
				cursor.moveToPosition(i);
				int id_ = cursor.getInt(cursor
						.getColumnIndex(ContactsContract.Contacts._ID));
				// Integer percent of rows started, e.g. 250 contacts at i = 125 gives 50; the last
				// row gives 99, so 100 is never published.
				int progress = i * 100 / totalcount;
				publishProgress(progress);
				// Skips contacts that an earlier phone or name match already put in a group.
				if (duplicatedContactIds.contains(id_)) {
					continue;
				}
				String displayName = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				int hasPhoneNumber = cursor
						.getInt(cursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				String lookupkey = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

				int dataCount = 0;
				// Counts this contact's Data rows through the "_count" column; zero rows means the
				// contact holds no details at all.
				Cursor dataCursor = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI,
						new String[] { "_count" }, "contact_id=?",
						new String[] { String.valueOf(id_) }, null);
				if (dataCursor.moveToFirst()) {
					dataCount = dataCursor.getInt(dataCursor
							.getColumnIndex("_count"));
				}
				dataCursor.close();
				if (dataCount == 0) {
					CleanupContactBean bean = new EmptyCleanupContactBean();
					bean.setDisplayName(displayName);
					bean.setContactId(id_);
					// just only no data can indicate have not phoneNum
					bean.setHasPhoneNumber(hasPhoneNumber == 1);
					cleanupBeans.add(bean);
				} else {
					boolean hasDuplicated = false;
					// The phone query matches against all other contacts, so any earlier contact
					// with a number has already found a match with the last one.
					if (hasPhoneNumber == 1 && i < totalcount - 1) { // 最后一条记录就不需要进行重复查询了
						hasDuplicated = checkDuplicatedNumber(id_, displayName,
								duplicatedContactIds);
					}
					// A contact grouped by phone is kept out of name grouping, so each contact
					// lands in at most one group.
					if (!hasDuplicated) {
						CleanupContactBean curBean = new CleanupContactBean();
						curBean.setContactId(id_);
						curBean.setDisplayName(displayName);
						curBean.setHasPhoneNumber(hasPhoneNumber == 1);
						curBean.setLookupKey(lookupkey);
						checkDuplicatedDisplayName(curBean,
								displayNameMap, duplicatedContactIds);
					}
				}
			}
		}
		cursor.close();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (!isCancelled()) {
			handler.finished(cleanupBeans);
		}
	}
	
	/**
	 * 按显示名称查找重复联系人,如果找到则返回true
	 */
	private Boolean checkDuplicatedDisplayName(CleanupContactBean curBean,
			Map<String, CleanupContactBean> displayNameMap,
			Set<Integer> duplicatedContactIds) {
		boolean hasDuplicated = false;
		// A contact already in a group returns false and leaves the map unchanged.
		if (!duplicatedContactIds.contains(curBean.getContactId())) {
			CleanupContactBean cleanupbean = displayNameMap.get(curBean
					.getDisplayName());
			if (cleanupbean != null) {
				//此时存在多个同名联系人
				if (cleanupbean instanceof DisplayNameDuplicatedCleanupContactBean) {
					DisplayNameDuplicatedCleanupContactBean nameDuplicatedBean = (DisplayNameDuplicatedCleanupContactBean) cleanupbean;
					nameDuplicatedBean.addDuplicatedBeans(curBean);
					duplicatedContactIds.add(curBean.getContactId());
				} else {
					// Second contact with this name: a group taking the first contact's id and
					// name holds both, replaces the map entry, and is added to cleanupBeans once.
					// With names A(1), A(5), A(9), the group {1,5} is made at 5 and 9 joins it.
					DisplayNameDuplicatedCleanupContactBean nameDuplicatedBean = new DisplayNameDuplicatedCleanupContactBean();
					nameDuplicatedBean.setContactId(cleanupbean
							.getContactId());
					nameDuplicatedBean.setDisplayName(cleanupbean
							.getDisplayName());
					nameDuplicatedBean.addDuplicatedBeans(cleanupbean);
					nameDuplicatedBean.addDuplicatedBeans(curBean);

					displayNameMap.put(curBean.getDisplayName(),
							nameDuplicatedBean);
					duplicatedContactIds.add(curBean.getContactId());
					duplicatedContactIds
							.add(cleanupbean.getContactId());
					cleanupBeans.add(nameDuplicatedBean);
				}
				hasDuplicated = true;
			} else {
				displayNameMap.put(curBean.getDisplayName(), curBean);
			}
		}
		return hasDuplicated;
	}

	/**
	 * 如果找到重复联系人,则返回true
	 * 
	 * @param id_
	 * @param displayName
	 * @param duplicatedContactIds
	 * @return
	 */
	private Boolean checkDuplicatedNumber(int id_, String displayName,
			Set<Integer> duplicatedContactIds) {
		boolean hasDuplicated = false;
		Cursor phoneCursor = null;
		Set<String> contactNumbers = new HashSet<String>();
		// 获取本联系人的联系方式
		phoneCursor = getContentResolver()
				.query(Phone.CONTENT_URI, new String[] { Phone.DATA4 },
						Data.CONTACT_ID + "=?",
						new String[] { String.valueOf(id_) }, null);
		phoneCursor.moveToFirst();
		do {
			String number = phoneCursor.getString(phoneCursor
					.getColumnIndex(Phone.DATA4));
			// Empty numbers are dropped, and the set removes repeats within this contact.
			if (!TextUtils.isEmpty(number)) {
				contactNumbers.add(number);
			}
		} while (phoneCursor.moveToNext());
		phoneCursor.close();

		// 根据这些联系方式查找所有重复联系人,找到重复的contactBean
		// 拼接SQLIN条件
		StringBuilder selectionSufix = new StringBuilder();
		// One placeholder per distinct number, e.g. one number gives "=?" and three give " in
		// (?,?,? )", matching the argument array built from the same set.
		if (contactNumbers.size() == 1) {
			selectionSufix.append("=?");
		} else {
			selectionSufix.append(" in (?");
			for (int i = 1; i < contactNumbers.size(); i++) {
				selectionSufix.append(",?");
			}
			selectionSufix.append(" )");
		}

		// 查询重复联系人,除去自己
		Cursor duplicatedPhoneCursor = getContentResolver()
				.query(Phone.CONTENT_URI, new String[] { CommonDataKinds.Phone.CONTACT_ID,Phone.DATA4, Contacts.DISPLAY_NAME},
						Phone.DATA4 + selectionSufix.toString() + " and "
								+ CommonDataKinds.Phone.CONTACT_ID + " <> "
								+ id_,
						contactNumbers.toArray(new String[contactNumbers
								.size()]), null);
		// The id read before the loop is read again on the loop's first pass.
		if (duplicatedPhoneCursor.getCount() > 0) {
			duplicatedPhoneCursor.moveToFirst();
			int duplidatedContactId = duplicatedPhoneCursor
			.getInt(duplicatedPhoneCursor
					.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
			
			PhoneNoDuplicatedCleanupContactBean cleanupbean = new PhoneNoDuplicatedCleanupContactBean();
			cleanupbean.setContactId(id_);
			cleanupbean.setDisplayName(displayName);
			
			do {
				duplidatedContactId = duplicatedPhoneCursor
				.getInt(duplicatedPhoneCursor
						.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
				// Contacts already grouped are skipped. The first new match marks this contact as
				// grouped too, so the outer loop skips it later.
				if(!duplicatedContactIds.contains(duplidatedContactId)){
				hasDuplicated = true;
				duplicatedContactIds.add(id_);
				
				CleanupContactBean otherSameBean = new PhoneNoDuplicatedCleanupContactBean();
				otherSameBean.setContactId(duplidatedContactId);
				otherSameBean.setDisplayName(duplicatedPhoneCursor
						.getString(duplicatedPhoneCursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
				// 记录发现重复的联系方式
				String normalizeNumber = duplicatedPhoneCursor
						.getString(duplicatedPhoneCursor
								.getColumnIndex(CommonDataKinds.Phone.DATA4));
				// Collects the shared numbers comma-separated, e.g. "111" then "222" gives
				// "111,222". A number already contained in the string as text is not added again.
				String oriDuplicatedPhoneNumber = cleanupbean.getDuplicatedPhoneNum(); 
				if(oriDuplicatedPhoneNumber==null){
					cleanupbean.setDuplicatedPhoneNum(normalizeNumber);
				}else if(!oriDuplicatedPhoneNumber.contains(normalizeNumber)){
					oriDuplicatedPhoneNumber += ","+normalizeNumber;
					cleanupbean.setDuplicatedPhoneNum(oriDuplicatedPhoneNumber);
				}
				
				cleanupbean.addDuplicatedBeans(otherSameBean);
				
				duplicatedContactIds.add(duplidatedContactId);
				}
			} while (duplicatedPhoneCursor.moveToNext());

			// The contact itself joins the group last. When every match was already grouped,
			// nothing is added and false is returned, so the caller falls back to the name check.
			if (hasDuplicated) {
				PhoneNoDuplicatedCleanupContactBean myselfBean = new PhoneNoDuplicatedCleanupContactBean();
				myselfBean.setContactId(id_);
				myselfBean.setDisplayName(displayName);
				cleanupbean.addDuplicatedBeans(myselfBean );
				cleanupBeans.add(cleanupbean);
			}
		}
		duplicatedPhoneCursor.close();
		return hasDuplicated;
	}
	 
}
