/*
 * Binds a list of call-log entries to rows of a list view, reusing row views through a holder
 * stored in each row's tag. For each row, getView first fills in the entry's contact data with
 * initContact. initContact queries the phone contacts provider once per entry and then marks the
 * entry as done. getView then sets the avatar, sets the name colour and call-type icon from the
 * call type, and sets the name, number and date texts. The entries are held by reference, so
 * changes to the caller's list show once the list view refreshes.
 */
package com.evtavik.kkcontact.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.model.CallLogBean;
import com.evtavik.kkcontact.util.PictureUtil;

import java.util.List;

public class DialAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Loaded on first use for an entry without a photo id, then shared by every such row of this
	 * adapter.
	 */
	Drawable mDefaultAvatar;
	
	private List<CallLogBean> callLogs;
	private Context ctx;

	public DialAdapter(Context ctx, List<CallLogBean> callLogs) {
		this.ctx = ctx;
		this.callLogs = callLogs;
		this.inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return callLogs.size();
	}

	@Override
	public Object getItem(int position) {
		return callLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		// A null convertView means there is no recycled row; otherwise the holder stored in the
		// row's tag gives the child views without repeating the lookups.
		if (null == convertView) {

			convertView = inflater.inflate(R.layout.call_log_item, null);

			viewHolder = new ViewHolder();

			viewHolder.contactAvatar = (ImageView) convertView
					.findViewById(R.id.contact_avatar);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.number = (TextView) convertView.findViewById(R.id.number);
			viewHolder.time = (TextView) convertView.findViewById(R.id.call_time);
			viewHolder.callType = convertView.findViewById(R.id.call_log_type);

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		CallLogBean callLog = callLogs.get(position);
		
		viewHolder.bean = callLog;

		/** 初始化联系人信息 */
		initContact(viewHolder.bean);

		/** 初始化头像 */
		if (0 == callLog.getContactAvatarId()) {
			// A photo id of 0 means initContact found no photo or no contact, so the shared
			// default drawable is shown.
			if(null == mDefaultAvatar) {
				mDefaultAvatar = ctx.getResources().getDrawable(R.drawable.touxiang);
			}
			viewHolder.contactAvatar.setImageDrawable(mDefaultAvatar);
			
		} else {
			// The photo is looked up by contact id, which initContact stored together with the
			// nonzero photo id.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                    callLog.getContactId());
			Bitmap contactPhoto = PictureUtil.getContactPhoto(ctx.getContentResolver(), uri);
			viewHolder.contactAvatar.setImageBitmap(contactPhoto);
		}
		
		/** 初始化通话记录图标 */
		String time = "";
		// Missed calls get a red name and no type icon; incoming calls also hide the icon, and
		// only outgoing calls show it.
		if(CallLog.Calls.MISSED_TYPE == callLog.getType()) {
			viewHolder.name.setTextColor(Color.RED);
			viewHolder.callType.setVisibility(View.INVISIBLE);
		}
		else {
			viewHolder.name.setTextColor(Color.BLACK);

			if (CallLog.Calls.INCOMING_TYPE == callLog.getType()) {
				viewHolder.callType.setVisibility(View.INVISIBLE);

			} else if (CallLog.Calls.OUTGOING_TYPE == callLog.getType()) {
				viewHolder.callType.setVisibility(View.VISIBLE);

			}

		}

		/** 初始化显示信息 */

		if (TextUtils.isEmpty(callLog.getNumber())) {

			viewHolder.name.setText(ctx.getResources().getString(
					R.string.phone_call_no_display_name));
			viewHolder.number.setText("");

		} else {

			String callCount = "";

			// Grouped entries show their count after the name, e.g. a count of 3 gives "Name (3)";
			// a count of 1 adds nothing.
			if (callLog.getCount() > 1) {
				callCount = " (" + callLog.getCount() + ")";
			}

			viewHolder.name.setText(callLog.getName() + callCount);
			viewHolder.number.setText(callLog.getNumber());
		}

		viewHolder.time.setText(callLog.getDate() + " " + time);

		return convertView;
	}

	/**
	 * Resolves a call-log number to a contact in two queries. The first finds the contact id whose
	 * phone number equals the entry's number exactly; the second reads that contact's display name
	 * and photo id. Without a match, the number itself becomes the name. The init flag makes this
	 * run once per entry, so later getView calls for the same entry skip the provider.
	 */
	private void initContact(CallLogBean bean) {

		if (!bean.isInit()) {
			Cursor cursor = ctx
					.getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
							ContactsContract.CommonDataKinds.Phone.NUMBER
									+ "=?",
							new String[] {
									bean.getNumber() }, null);
			if (cursor.moveToFirst()) {

				int contactId = cursor.getInt(0);
				bean.setContactId(contactId);
				// Closed before the variable is reassigned, so the first query's cursor is not
				// left open.
				cursor.close();

				cursor = ctx
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								new String[] {
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
										ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
										ContactsContract.CommonDataKinds.Phone.PHOTO_ID, },
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ "=?",
								new String[] { String.valueOf(contactId) }, null);

				if (cursor.moveToFirst()) {
					String name = cursor.getString(1);
					Long photoId = cursor.getLong(2);
					bean.setName(name);
					bean.setContactAvatarId(photoId);
				}

			} else {
				bean.setName(bean.getNumber());
			}
			// Set whether or not a contact was found, so unknown numbers are not queried again.
			bean.setInit(true);
			cursor.close();

		}
	}

	private void addViewListener(View view, final CallLogBean callLog,
			int position) {

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Uri uri = Uri.parse("tel:" + callLog.getNumber());
				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				ctx.startActivity(intent);
			}
		});

	}
	
	/**
	 * Holds the child views of one row plus the entry last bound to it; kept in the row's tag.
	 */
	public static class ViewHolder {
		
		ImageView contactAvatar;
		TextView name;
		TextView number;
		TextView time;
		View callType;
		
		public CallLogBean bean;
		
		
	}
}
