/*
 * Cleanup item that groups contacts sharing a phone number. The list row shows the shared number
 * and one name per duplicate. cleanupOperation joins the first two duplicates through
 * ContactJoinSaveService and passes its completion on to the caller's handler. The duplicates must
 * be added with addDuplicatedBeans before cleanupOperation runs.
 */
package com.evtavik.kkcontact.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.util.ContactJoinSaveService;

import java.util.ArrayList;
import java.util.List;

/**
 * 号码重复的清理项，清理时合并重复的联系人
 */
public class PhoneNoDuplicatedCleanupContactBean extends CleanupContactBean {

	/**
	 * getDuplicatedBeans returns this live list, and the display-name subclass reads it the same
	 * way.
	 */
	private List<CleanupContactBean> duplicatedBeans = new ArrayList<CleanupContactBean>();
	private String duplicatedPhoneNum;

	public PhoneNoDuplicatedCleanupContactBean() {
		super();
	}

	public void addDuplicatedBeans(CleanupContactBean ccb) {
		duplicatedBeans.add(ccb);
	}

	public List<CleanupContactBean> getDuplicatedBeans() {
		return duplicatedBeans;
	}

	public void setDuplicatedPhoneNum(String dup) {
		this.duplicatedPhoneNum = dup;
	}

	public String getDuplicatedPhoneNum() {
		return this.duplicatedPhoneNum;
	}

	@Override
	public String getTypeDescription(Context context) {
		return context.getString(R.string.contact_clean_num_duplicated_type_desc);
	}

	@Override
	public void configBeanInfo(Context context, TextView tv) {
		tv.setVisibility(View.VISIBLE);
		tv.setText(getDuplicatedPhoneNum());
	}

	@Override
	public String getOperateDesc(Context context) {
		return context.getString(R.string.contact_cleanup_merge);
	}

	@Override
	public void configCleanContactInfoListView(Context context, ViewGroup vg) {
		// With no duplicates nothing changes, so the container keeps its current visibility and
		// children.
		if (getDuplicatedBeans().isEmpty()) {
			return;
		} else {
			vg.setVisibility(View.VISIBLE);
			// add some contact info here
			vg.removeAllViews();
			for (CleanupContactBean ccb : getDuplicatedBeans()) {
				TextView tv = new TextView(context);
				tv.setText(ccb.getDisplayName());
				vg.addView(tv);
			}
		}
	}

	/**
	 * Needs at least two duplicates because indices 0 and 1 are read. With three duplicates, the
	 * third is left unjoined.
	 */
	@Override
	public void cleanupOperation(final Context context,
			final Handler doneHandler) {
		// only the first two contacts in the list are joined
		Intent joinIntent = ContactJoinSaveService.createJoinContactsIntent(
				context, getDuplicatedBeans().get(0).getContactId(),
				getDuplicatedBeans().get(1).getContactId(), true, null);
		ContactJoinSaveService joinService = new ContactJoinSaveService();
		// The result Handler is built on the calling thread, so that thread must have a Looper.
		joinService.joinContacts(context.getContentResolver(), joinIntent,
				new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only DONE finishes via doneHandler. JOINED just shows the joined
						// toast. FAILED and BATCH_FAILED show the same error toast and never notify
						// doneHandler.
						switch (msg.what) {
						case ContactJoinSaveService.DONE:
							doneHandler.sendEmptyMessage(0);
							break;
						case ContactJoinSaveService.JOINED:
							showToast(context, R.string.contactsJoinedMessage);
							break;
						case ContactJoinSaveService.FAILED:
							showToast(context, R.string.contactSavedErrorToast);
							break;
						case ContactJoinSaveService.BATCH_FAILED:
							showToast(context, R.string.contactSavedErrorToast);
							break;
						default:
							break;
						}
					}

				});
	}
}
