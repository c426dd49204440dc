package com.evtavik.kkcontact.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.RankActivity;
import com.evtavik.kkcontact.adapter.ContactListAdapter;
import com.evtavik.kkcontact.asynTask.LoveContactUpdateAsync;
import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.model.LoveContactUpdateResult;
import com.evtavik.kkcontact.model.LoveContactVo;
import com.evtavik.kkcontact.util.CharacterParser;
import com.evtavik.kkcontact.util.Constants;
import com.evtavik.kkcontact.view.ClearEditText;
import com.evtavik.kkcontact.view.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactListFragment extends DisplayCallFragment implements
		View.OnClickListener {

	/**
	 * Codes sent to mLoveContactCheckHandler. Only OVER and WRONG_NUM are handled here.
	 */
	public final static int LOVE_CONTACT_OVER = 1;
	public final static int LOVE_CONTACT_ADD = 2;
	public final static int LOVE_CONTACT_REMOVE = 3;
	public final static int LOVE_CONTACT_WRONG_NUM = 4;
	private List<ContactBean> list;
	private ListView contactList;
	private ClearEditText mClearEditText;
	private QuickAlphabeticBar alphabeticBar;

	private AsyncQueryHandler asyncQueryHandler; // 异步查询数据库类对象
	private ContactListAdapter adapter;
	private View loveContactEditBtn;
	private AppUserInfo appUserInfo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Releases the list and the query handler reference when the fragment is destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();
		list = null;
		asyncQueryHandler = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact_list, container,
				false);
		contactList = (ListView) view.findViewById(R.id.contact_list);
		alphabeticBar = (QuickAlphabeticBar) view
				.findViewById(R.id.fast_scroller);
		mClearEditText = (ClearEditText) view.findViewById(R.id.filter_edit);
		loveContactEditBtn = view.findViewById(R.id.love_contact_edit_mode_btn);

		view.findViewById(R.id.icon_add_contact).setOnClickListener(this);
		loveContactEditBtn.setOnClickListener(this);
		view.findViewById(R.id.icon_cancel_love_contact).setOnClickListener(
				this);
		view.findViewById(R.id.icon_submit_love_contact).setOnClickListener(
				this);
		view.findViewById(R.id.icon_rang).setOnClickListener(this);
		asyncQueryHandler = new MyAsyncQueryHandler(getActivity()
				.getContentResolver());

		// Must run after asyncQueryHandler is created, because init() starts the first contacts
		// query through it.
		init();
		return view;
	}

	private void trigger_love_contact_mode(boolean editMode) {
		if (editMode) {
			getView().findViewById(R.id.icon_cancel_love_contact).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.icon_submit_love_contact).setVisibility(
					View.VISIBLE);
			getView().findViewById(R.id.icon_add_contact).setVisibility(View.GONE);
			getView().findViewById(R.id.icon_rang).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.icon_cancel_love_contact).setVisibility(
					View.GONE);
			getView().findViewById(R.id.icon_submit_love_contact).setVisibility(
					View.GONE);
			getView().findViewById(R.id.icon_add_contact)
					.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.icon_rang).setVisibility(View.VISIBLE);
		}
		// The temporary love-contact selection is cleared on both entering and leaving edit mode,
		// so each edit session starts empty.
		if (adapter != null) {
			AppUserInfo appuserInfo = getAppUserInfo();
			appuserInfo.getTmpLoveContactSet().clear();
			adapter.setAppUser(appuserInfo);
			updateLoveContactLeftLabel(appuserInfo);
			adapter.setLoveContactEditMode(editMode);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Cached after the first lookup. Set to null to force a reload from the parent, as the
	 * submit-done handler does.
	 */
	protected AppUserInfo getAppUserInfo() {
		if (appUserInfo == null) {
			appUserInfo = super.getAppUserInfo();
		}
		return appUserInfo;
	}

	public void onStart() {
		super.onStart();
		Log.i(getClass().getSimpleName(), "onstart()");
		refreshLoveContactEditBtn();
		refreshContactListData();
	}

	public void displayCallback() {
		super.displayCallback();
		Log.i(getClass().getSimpleName(), "displayCallback()");

		refreshLoveContactEditBtn();
		refreshContactListData();
	}

	private void refreshLoveContactEditBtn() {
		AppUserInfo appUserInfo = getAppUserInfo();
		boolean hasLeft = appUserInfo != null && appUserInfo.getLoveLeft() > 0;
		if (loveContactEditBtn != null) {
			if (hasLeft) {
				loveContactEditBtn.setVisibility(View.VISIBLE);
			} else {
				loveContactEditBtn.setVisibility(View.GONE);
			}
		}
		// the edit button is always hidden in the end
		loveContactEditBtn.setVisibility(View.GONE);
	}

	private void refreshContactListData() {
		Log.i(getClass().getSimpleName(),
				"Constants.getContactListChanged:"
						+ Constants.getContactListChanged());
		// The contacts query is skipped unless the shared changed flag is set, so returning to the
		// fragment does not reload an unchanged list.
		if (Constants.getContactListChanged()) {
			kickOffContactListQuery();
		}
	}

	private void updateLoveContactLeftLabel(AppUserInfo appUser) {

		TextView t = (TextView) loveContactEditBtn
				.findViewById(R.id.love_contact_left_label);
		String msg = getResources().getString(R.string.love_contact_setting_label);
		t.setText(String.format(msg, appUser.getLoveContactLeftCount()));
	}

	private void kickOffContactListQuery() {
		Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.SORT_KEY_PRIMARY,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Contacts.LOOKUP_KEY };
		// Sorted by sort key with localized collation, so rows come out grouped in the order the
		// alphabetic bar expects.
		asyncQueryHandler.startQuery(0, null, CONTENT_URI, projection, null,
				null, "sort_key COLLATE LOCALIZED asc");
	}

	private void init() {
		kickOffContactListQuery();
		mClearEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		contactList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			// Shows the section of the first visible row. When the next row starts a new section,
			// its letter is shown instead, so the bar switches as a section boundary reaches the
			// top.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (adapter != null) {
					// Both getItem calls are bounds-checked against getCount, because the adapter
					// may hold a shorter filtered list.
					if (adapter.getCount() > firstVisibleItem) {
						ContactBean contactBean = (ContactBean) adapter.getItem(firstVisibleItem);
						String alpha = adapter.getAlpha(contactBean.getSortKey());
						if (adapter.getCount() > (firstVisibleItem + 1)) {
							ContactBean contactBean2 = (ContactBean) adapter.getItem(firstVisibleItem + 1);
							String alphaNext = adapter.getAlpha(contactBean2.getSortKey());
							if (!alphaNext.equals(alpha)) {
								alpha = alphaNext;

							}
						}
						alphabeticBar.updateViewingAlpha(alpha);
					}
				}
			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The tapped contact is read from the row's ViewHolder tag, not from position, so
				// it follows whatever list the adapter currently shows.
				ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) view
						.getTag();
				ContactBean contact = holder.bean;
				// A lookup URI built from the id and lookup key still resolves if the contact's
				// _ID changes after a sync or merge.
				Uri uri = ContactsContract.Contacts.getLookupUri(contact.getContactId(),
						contact.getLookUpKey());
				ContactsContract.QuickContact.showQuickContact(getActivity(), view, uri,
						ContactsContract.QuickContact.MODE_LARGE, null);

			}
		});

	}

	/**
	 * Only the first call creates the adapter and wires up the alphabetic bar. Later loads just
	 * swap the data.
	 */
	private void setAdapter(List<ContactBean> list) {
		this.list = list;
		if (adapter == null) {
			adapter = new ContactListAdapter(getActivity(), this.list,
					alphabeticBar, getAppUserInfo(), mLoveContactCheckHandler);
			contactList.setAdapter(adapter);
			alphabeticBar.init(getActivity());
			alphabeticBar.setListView(contactList);
			alphabeticBar.setHight(alphabeticBar.getHeight());
			alphabeticBar.setVisibility(View.VISIBLE);
		} else {
			adapter.updateDataList(this.list);
			adapter.notifyDataSetChanged();
		}

	}

	private void filterData(String filterString) {

		if (adapter != null) {
			List<ContactBean> filterDateList;

			// An empty filter restores the full list from the last contacts query without touching
			// the provider.
			if (TextUtils.isEmpty(filterString)) {
				filterDateList = list;
			} else {
				String selection;
				List<String> selectOptions = new ArrayList<String>();
				// search display name, sort key and the data columns of
				// nickname, phone, email, im, organization and postal rows
				filterDateList = new ArrayList<ContactBean>();

				// Display name and data columns use a plain substring match, so "Ab" becomes
				// "%ab%".
				String oriFilterString = "%" + filterString.toLowerCase() + "%";

				// Puts "%" before every character and one at the end, so "ab" becomes "%a%b%". The
				// sort key then matches when the typed characters appear in order, even with gaps.
				String supplitedFilterString = "";
				for (int i = 0; i < filterString.length(); i++) {
					supplitedFilterString = supplitedFilterString + "%"
							+ filterString.substring(i, i + 1);
				}
				supplitedFilterString = supplitedFilterString + "%";

				selection = "";
				selection = selection + "(" + Data.DISPLAY_NAME + " like ? )";
				selectOptions.add(oriFilterString);
				selection = selection + " or (" + Data.SORT_KEY_PRIMARY
						+ " like ? )";
				selectOptions.add(supplitedFilterString);

				// The bound values must stay in the same order as the "?" marks in the selection,
				// 19 in all. Add each clause and its arguments together.
				selection = selection + " or (" + Data.DATA1 + " like ? ";
				selection = selection + " and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(Nickname.CONTENT_ITEM_TYPE);

				selection = selection + " or (" + Data.DATA4 + " like ? ";
				selection = selection + " and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(Phone.CONTENT_ITEM_TYPE);

				selection = selection + " or (" + Data.DATA1 + " like ? ";
				selection = selection + " and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(Email.CONTENT_ITEM_TYPE);

				selection = selection + " or (" + Data.DATA1 + " like ? ";
				selection = selection + " and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(Im.CONTENT_ITEM_TYPE);

				selection = selection + " or ((" + Data.DATA1 + " like ? ";
				selection = selection + " or " + Data.DATA4 + " like ? ";
				selection = selection + " or " + Data.DATA5 + " like ? ";
				selection = selection + ") and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(oriFilterString);
				selectOptions.add(oriFilterString);
				selectOptions.add(Organization.CONTENT_ITEM_TYPE);

				selection = selection + " or ((" + Data.DATA4 + " like ? ";
				selection = selection + " or " + Data.DATA7 + " like ? ";
				selection = selection + " or " + Data.DATA8 + " like ? ";
				selection = selection + " or " + Data.DATA1 + " like ? ";
				selection = selection + ") and " + Data.MIMETYPE + "=? )";
				selectOptions.add(oriFilterString);
				selectOptions.add(oriFilterString);
				selectOptions.add(oriFilterString);
				selectOptions.add(oriFilterString);
				selectOptions.add(StructuredPostal.CONTENT_ITEM_TYPE);

				// This query runs synchronously on the calling (UI) thread for every text change.
				Cursor resultCursor = getActivity().getContentResolver().query(
						Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME,
								Data.SORT_KEY_PRIMARY, Data.PHOTO_ID,
								Data.RAW_CONTACT_ID, Data.DATA1, Data.DATA4,
								Data.DATA5, Data.DATA7, Data.DATA8, Data.MIMETYPE },
						selection, selectOptions
								.toArray(new String[selectOptions.size()]), null);

				ContactBean bean = null;
				Set<Integer> existedRawContactId = new HashSet<Integer>();
				Set<Long> belongIdSet = new HashSet<Long>();
				for (int i = 0; i < resultCursor.getCount(); i++) {
					resultCursor.moveToPosition(i);
					String displayName = resultCursor.getString(resultCursor.getColumnIndex(Data.DISPLAY_NAME));
					int raw_contact_id = resultCursor.getInt(resultCursor.getColumnIndex(Data.RAW_CONTACT_ID));
					// A raw contact can match on several data rows (for example name and email).
					// Only its first row is kept, so each raw contact appears once.
					if (!existedRawContactId.contains(raw_contact_id)) {
						existedRawContactId.add(raw_contact_id);
						Long photoId = resultCursor.getLong(resultCursor.getColumnIndex(Data.PHOTO_ID));
						bean = new ContactBean();
						bean.setRawContactId(raw_contact_id);
						bean.setDisplayName(displayName);
						// DATA1 comes from whichever row matched first, so the "phone number" may
						// be an email, nickname or other value.
						String data1 = resultCursor.getString(resultCursor.getColumnIndex(Data.DATA1));
						bean.setPhoneNum(data1);
						bean.setHasPhoneNumber(false);
						bean.setPhotoId(photoId);
						String sortKey = resultCursor.getString(resultCursor.getColumnIndex(Data.SORT_KEY_PRIMARY));
						bean.setSortKey(sortKey);
						String mimetype = resultCursor.getString(resultCursor.getColumnIndex(Data.MIMETYPE));
						filterDateList.add(bean);
					}

				}
				resultCursor.close();
			}

			adapter.updateDataList(filterDateList);

		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.icon_add_contact) {
			// Opens the system insert-or-edit screen with a blank name and data value.
			Intent intent = new Intent(ContactsContract.Intents.INSERT_OR_EDIT_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra("display_name", "");
			intent.putExtra("data1", "");
			startActivity(intent);
		} else if (v.getId() == R.id.love_contact_edit_mode_btn) {
			trigger_love_contact_mode(true);
		} else if (v.getId() == R.id.icon_cancel_love_contact) {

			trigger_love_contact_mode(false);
		} else if (v.getId() == R.id.icon_submit_love_contact) {

			submit_love_contact();
		} else if (v.getId() == R.id.icon_rang) {

			Intent intent = new Intent();

            intent.setClass(getActivity(), RankActivity.class);

            startActivity(intent);
		}

	}

	/**
	 * Codes for mLoveContactSubmitHandler. Their values overlap the check codes above, so they
	 * must only be sent to that handler.
	 */
	public static final int LOVE_CONTACT_BEFORE_SUBMIT = 0;
	public final static int LOVE_CONTACT_SUBMIT_DONE = 1;
	public final static int LOVE_CONTACT_SUBMIT_FAIL = 2;

	private void submit_love_contact() {
		AppUserInfo appUser = getAppUserInfo();
		// Submitting with nothing selected only shows a toast. No request is sent.
		if (appUser.tmpLoveContactSetEmpty()) {
			Toast toast = Toast.makeText(
					getActivity(),
					getResources().getString(R.string.love_contact_no_setted_label),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {
			String phoneNumber = appUser.getNewTmpLoveContact();
			// Long.parseLong throws NumberFormatException if the user id is null or not numeric.
			LoveContactVo vo = new LoveContactVo(true, appUser.getOpenId(),
					Long.parseLong(appUser.getId()), appUser.getPhone(),
					phoneNumber);
			new LoveContactUpdateAsync(mLoveContactSubmitHandler)
					.execute(new LoveContactVo[] { vo });
		}

	}

	private Handler mLoveContactSubmitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The submit icon is disabled while the request is in flight to prevent double
			// submission. Only the failure case re-enables it.
			case LOVE_CONTACT_BEFORE_SUBMIT:
				getView().findViewById(R.id.icon_submit_love_contact)
						.setClickable(false);
				break;
			case LOVE_CONTACT_SUBMIT_DONE:
				LoveContactUpdateResult result = (LoveContactUpdateResult) msg.obj;
				if (result.getAppUserInfo() != null) {
					AppUserInfoAPI.UpdateAppUserProfile(getActivity(),
							result.getAppUserInfo());
					// Drops the cached user so the following refresh and trigger_love_contact_mode
					// read the profile just saved.
					appUserInfo = null;
				}
				refreshLoveContactEditBtn();
				trigger_love_contact_mode(false);
				Toast.makeText(getActivity(),
						getResources().getString(R.string.love_contact_add_success),
						Toast.LENGTH_SHORT).show();
				break;
			case LOVE_CONTACT_SUBMIT_FAIL:
				Toast.makeText(getActivity(),
						getResources().getString(R.string.love_contact_add_fail),
						Toast.LENGTH_SHORT).show();
				getView().findViewById(R.id.icon_submit_love_contact)
						.setClickable(true);
				break;

			}
		}
	};
	private Handler mLoveContactCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOVE_CONTACT_OVER:
				Toast toast = Toast.makeText(getActivity(),
						getResources().getString(R.string.love_contact_quota_over_label),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;

			case LOVE_CONTACT_WRONG_NUM:
				Toast toast1 = Toast.makeText(getActivity(),
						getResources().getString(R.string.love_contact_wrong_number_label),
						Toast.LENGTH_SHORT);
				toast1.setGravity(Gravity.CENTER, 0, 0);
				toast1.show();
				break;
			}
		}
	};

	private class MyAsyncQueryHandler extends AsyncQueryHandler {
		private List dataList = new ArrayList();

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// dataList is reused across queries and handed to the adapter as the same instance, so
			// it is cleared before refilling.
			dataList.clear();
			// With no rows, the changed flag stays set and the adapter is not touched, so the next
			// onStart or displayCallback queries again.
			if (cursor != null && cursor.getCount() > 0) {
				Map contactIdMap = new HashMap();
				cursor.moveToFirst();
				CharacterParser characterParser = CharacterParser.getInstance();
				Log.i(getTag(), "total contact :" + cursor.getCount());
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);

					String name = cursor.getString(cursor
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String number = null;

					String sortKey = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY));
					int contactId = cursor.getInt(cursor
							.getColumnIndex(ContactsContract.Contacts._ID));
					Long photoId = cursor
							.getLong(cursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
					String lookUpKey = cursor
							.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					Boolean hasPhoneNumber = 1 == cursor
							.getInt(cursor
									.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					StringBuffer dataVal = new StringBuffer();
					// One bean per contact _ID. A repeated id from the cursor is ignored.
					if (!contactIdMap.containsKey(contactId)) {
						ContactBean contact = new ContactBean();
						contact.setContactId(contactId);
						contact.setDisplayName(dataVal + name);
						contact.setPhoneNum(number);
						contact.setSortKey(sortKey);
						contact.setPhotoId(photoId);
						contact.setLookUpKey(lookUpKey);
						contact.setHasPhoneNumber(hasPhoneNumber);
						String pinyin = characterParser.getSelling(name);
						contact.setPinyin(pinyin);
						dataList.add(contact);
						contactIdMap.put(contactId, contact);
					}

				}
				// Cleared only after a non-empty load, so later refreshContactListData calls skip
				// the query until the flag is set again.
				Constants.setContactListChanged(false);
				setAdapter(dataList);
			}
			super.onQueryComplete(token, cookie, cursor);
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
