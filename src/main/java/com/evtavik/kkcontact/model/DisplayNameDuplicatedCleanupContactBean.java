/*
 * Cleanup item for contacts that share a display name. It reuses the merge behavior of the
 * phone-number duplicate item but shows one row per duplicate with its name and phone number. A
 * bean that has no stored number gets it from the contacts provider once, and the number is saved
 * back on that bean so later redraws skip the query.
 */
package com.evtavik.kkcontact.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavik.kkcontact.R;

public class DisplayNameDuplicatedCleanupContactBean extends
		PhoneNoDuplicatedCleanupContactBean {

	@Override
	public String getTypeDescription(Context context) {
		return context.getResources().getString(
				R.string.contact_clean_displayname_duplicated_type_desc);
	}

	@Override
	public void configBeanInfo(Context context, TextView tv) {
		// The shared phone number is not shown for this item type.
		tv.setVisibility(View.GONE);
	}

	// core method. here show the correct contact info
	@Override
	public void configCleanContactInfoListView(Context context, ViewGroup vg) {

		if (getDuplicatedBeans().isEmpty()) {
			return;
		}

		vg.setVisibility(View.VISIBLE);
		// add some contact info here
		vg.removeAllViews();
		// two textviews to show one row info
		for (CleanupContactBean ccb : getDuplicatedBeans()) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			TextView tv1 = new TextView(context);
			if (ccb.getHasPhoneNumber()) { // search in phone db
				// Only the first returned row is used. A contact with no phone rows gets the
				// empty-number string stored as its number.
				if (ccb.getPhoneNumber() == null) {
					Cursor dataCursor = context.getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ "=?",
							new String[] { String.valueOf(ccb.getContactId()) },
							null);
					if (dataCursor.moveToFirst()) {
						ccb.setPhoneNumber(dataCursor.getString(0));
					} else {
						ccb.setPhoneNumber(context.getResources().getString(
								R.string.contact_phone_num_empty));
					}
					dataCursor.close();
				}
				tv1.setText(ccb.getPhoneNumber());
			} else { // no phone number
				tv1.setText(context.getResources().getString(
						R.string.contact_phone_num_empty));
			}
			TextView tv2 = new TextView(context);
			tv2.setText(ccb.getDisplayName());
			// Zero widths with weights 2 and 3 split the row 2:3 between name and number, which is
			// 40% and 60% of the width.
			LinearLayout.LayoutParams layout1 = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 2);
			LinearLayout.LayoutParams layout2 = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 3);
			ll.addView(tv2, layout1);
			ll.addView(tv1, layout2);

			vg.addView(ll);
		}
	}
}
