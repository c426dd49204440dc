package com.evtavik.kkcontact.asynTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.http.ContactUploadAdapter;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传通讯录: 所有联系人的json(字段 "contacts")和头像 Part 一起 POST 到服务器.
 * handler 收到 1 完成, -1 失败.
 */
public class ContactListAsyncTask extends AsyncTask<Void, Void, Integer> {

	public static final int DONE_MSG = 1;
	public static final int ERROR_MSG = -1;

	private final String BASIC_URL = "https://www.contacts-sync.example/";
	private final String uploadUrl = "api/contact_upload";

	private Context context;
	private AppUserInfo appUserInfo;
	private Handler handler;

	public ContactListAsyncTask(Context context, AppUserInfo appUserInfo, Handler handler) {
		this.context = context;
		this.appUserInfo = appUserInfo;
		this.handler = handler;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			ContactUploadAdapter uploadAdapter = new ContactUploadAdapter(context);
			Map<String, Part> photoParts = new HashMap<String, Part>();
			JSONArray contacts = new JSONArray();
			Cursor cursor = context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID }, null, null, null);
			while (cursor.moveToNext()) {
				ContactBean contact = new ContactBean();
				contact.setContactId(cursor.getInt(0));
				contacts.put(uploadAdapter.populdateContactUploadJson(contact, photoParts));
			}
			cursor.close();

			StringBuffer url = new StringBuffer(BASIC_URL);
			url.append(uploadUrl)
					.append("?app_user_id=").append(appUserInfo.getId())
					.append("&token=").append(appUserInfo.getOpenId());
			PostMethod post = new PostMethod(url.toString());
			List<Part> parts = new ArrayList<Part>();
			parts.add(new StringPart("contacts", contacts.toString(), "UTF-8"));
			parts.addAll(photoParts.values());
			post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[parts.size()]), post.getParams()));
			new HttpClient().executeMethod(post);

			JSONObject response = AppUserInfoAPI.parseResponseStream(post.getResponseBodyAsStream());
			post.releaseConnection();
			Log.i(getClass().getSimpleName(), "upload " + contacts.length() + " contacts: " + response);
			if (response.optInt("status") != 1) {
				return ERROR_MSG;
			}
			// 保存服务器的联系人数量, ContactUploadServiceReceiver 用它判断是否需要再上传
			int contactsCount = response.optInt("contacts_count");
			appUserInfo.setContactsCount(contactsCount);
			SharedPreferences sharedPref = context.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE);
			String loginUserJson = sharedPref.getString("login_app_user", null);
			if (loginUserJson != null) {
				JSONObject loginUser = new JSONObject(loginUserJson);
				loginUser.put("contacts_count", contactsCount);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("login_app_user", loginUser.toString());
				editor.apply(); // 后台线程: 不等待写盘
			}
			return DONE_MSG;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_MSG;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		handler.sendEmptyMessage(result);
	}
}
