/*
 * Shows the logged-in user's profile and counts, refreshing them on every resume and
 * displayCallback. It also handles the favourite, contact upload, contact download, cleanup and
 * logout buttons. Upload and download run as async tasks that report back through Handler messages
 * on the UI thread. Those handlers open, update and dismiss a shared ProgressDialog field, and
 * download progress is summed in downloadedAmount across RUNNING messages.
 */
package com.evtavik.kkcontact.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.ContactCleanupActivity;
import com.evtavik.kkcontact.GoodListActivity;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.asynTask.ContactDownloadAsync;
import com.evtavik.kkcontact.asynTask.ContactListAsyncTask;
import com.evtavik.kkcontact.http.AppUserLogout;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.DownloadAsyncResponse;
import com.evtavik.kkcontact.util.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的：登录用户的头像、昵称和发布/卖出/买到数量；资料、宝贝、提现由 MainActivity 的 onClick 方法处理，
 * 其余（喜欢、通讯录上传/下载/整理、退出）在这里处理。
 */
public class SettingFragment extends DisplayCallFragment implements View.OnClickListener {

	private Context context;
	/**
	 * The inflated layout, kept so that showAppUser can look up its views outside onCreateView.
	 */
	private View view;
	/**
	 * Set by uploadContacts, or by a download's BEGIN message; each handler dismisses whichever
	 * dialog is current.
	 */
	private ProgressDialog progressDialog;
	// 本次下载新增的联系人数(每页报告一次)
	private int downloadedAmount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_settings, container, false);
		context = getActivity();

		view.findViewById(R.id.favorite_btn).setOnClickListener(this);
		view.findViewById(R.id.contact_async_btn).setOnClickListener(this);
		view.findViewById(R.id.contact_download_btn).setOnClickListener(this);
		view.findViewById(R.id.contact_margin_btn).setOnClickListener(this);
		view.findViewById(R.id.logout_btn).setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showAppUser();
	}

	@Override
	public void displayCallback() {
		showAppUser();
	}

	private void showAppUser() {
		// The user is read fresh on every call, so changes saved elsewhere show on the next
		// resume.
		AppUserInfo appUserInfo = getAppUserInfo();
		((TextView) view.findViewById(R.id.nickname)).setText(appUserInfo.getNickName());
		((TextView) view.findViewById(R.id.phone)).setText(getString(
				R.string.setting_my_phone_label, appUserInfo.getPhone()));
		((TextView) view.findViewById(R.id.release_count)).setText(String
				.valueOf(appUserInfo.getReleaseCount()));
		((TextView) view.findViewById(R.id.sold_count)).setText(String
				.valueOf(appUserInfo.getSoldCount()));
		((TextView) view.findViewById(R.id.bought_count)).setText(String
				.valueOf(appUserInfo.getBoughtCount()));
		String thumbnail = appUserInfo.getThumbnail();
		// A null or empty thumbnail skips loading and leaves the layout's default avatar.
		if (thumbnail != null && !thumbnail.equals("")) {
			ImageLoader.getInstance().displayImage(thumbnail,
					(ImageView) view.findViewById(R.id.app_user_avatar));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite_btn:
			Intent favorite = new Intent();
			// good_type 5 makes GoodListActivity list favourites; the home categories use 1.
			favorite.putExtra("good_type", 5);
			favorite.setClass(context, GoodListActivity.class);
			startActivity(favorite);
			break;
		case R.id.contact_async_btn:
			uploadContacts();
			break;
		case R.id.contact_download_btn:
			downloadContacts();
			break;
		case R.id.contact_margin_btn:
			Intent cleanup = new Intent();
			cleanup.setClass(context, ContactCleanupActivity.class);
			startActivity(cleanup);
			break;
		case R.id.logout_btn:
			AppUserLogout.logout(context, getAppUserInfo());
			break;
		}
	}

	/**
	 * 上传本机通讯录
	 */
	private void uploadContacts() {
		// The dialog is indeterminate and not cancelable (the last two arguments), so it stays
		// until the handler dismisses it.
		progressDialog = ProgressDialog.show(context, null,
				getString(R.string.setting_process_label), true, false);
		new ContactListAsyncTask(context, getAppUserInfo(), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only DONE and negative codes close the dialog; any other non-negative code
				// leaves it showing.
				if (msg.what == ContactListAsyncTask.DONE_MSG) {
					progressDialog.dismiss();
					Toast.makeText(context, R.string.contact_async_success_msg,
							Toast.LENGTH_SHORT).show();
				} else if (msg.what < 0) {
					progressDialog.dismiss();
					Toast.makeText(context, R.string.contact_async_fail_msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}).execute();
	}

	/**
	 * 从服务器下载通讯录，合并到本机
	 */
	private void downloadContacts() {
		new ContactDownloadAsync(context, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ContactDownloadAsync.BEGIN_MSG:
					// The counter resets on BEGIN so a second download counts from zero. The
					// dialog opens only once the task signals that it has started.
					downloadedAmount = 0;
					progressDialog = ProgressDialog.show(context,
							getString(R.string.contact_download_title),
							getString(R.string.setting_process_label), true, false);
					break;
				case ContactDownloadAsync.RUNNING_MSG:
					DownloadAsyncResponse response = (DownloadAsyncResponse) msg.obj;
					// Each RUNNING message reports one page. For example, if pages add 3 and then
					// 5 contacts out of a total of 40, the dialog shows 3 and then 8 against 40.
					downloadedAmount += response.newAmount;
					progressDialog.setMessage(getString(
							R.string.contact_download_running_msg,
							downloadedAmount, response.total));
					break;
				case ContactDownloadAsync.DONE_MSG:
					progressDialog.dismiss();
					// Marks the contact list as changed for other screens that read this flag.
					Constants.setContactListChanged(true);
					Toast.makeText(context, R.string.contact_download_and_merge_msg,
							Toast.LENGTH_SHORT).show();
					break;
				case ContactDownloadAsync.ERROR_MSG:
					progressDialog.dismiss();
					Toast.makeText(context, R.string.contact_download_fail_msg,
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}).execute(getAppUserInfo());
	}
}
