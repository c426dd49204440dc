package com.evtavik.kkcontact.asynTask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.LoveContactUpdateResult;
import com.evtavik.kkcontact.model.LoveContactVo;
import com.evtavik.kkcontact.model.LoveRecordVo;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交说爱(api/love/update). 通知handler: 0 提交之前, 1 成功(obj 为 LoveContactUpdateResult), 2 失败.
 */
public class LoveContactUpdateAsync extends AsyncTask<LoveContactVo, Void, LoveContactUpdateResult> {

	private static final String API_HOST = "https://www.contacts-app.example/";

	private static final int BEFORE_SUBMIT = 0;
	private static final int SUBMIT_DONE = 1;
	private static final int SUBMIT_FAIL = 2;

	private Handler mHandler;

	public LoveContactUpdateAsync(Handler handler) {
		this.mHandler = handler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mHandler.sendEmptyMessage(BEFORE_SUBMIT);
	}

	@Override
	protected LoveContactUpdateResult doInBackground(LoveContactVo... params) {
		LoveContactVo vo = params[0];
		try {
			StringBuffer url = new StringBuffer(API_HOST);
			url.append("api/love/update?");
			url.append("userid=").append(vo.getUserId());
			url.append("&token=").append(URLEncoder.encode(vo.getOpenid(), "UTF-8"));
			url.append("&phone=").append(URLEncoder.encode(vo.getUserPhoneNumber(), "UTF-8"));
			url.append("&love_phone=").append(URLEncoder.encode(vo.getPhoneNumber(), "UTF-8"));
			url.append("&add=").append(Boolean.TRUE.equals(vo.getAdd()) ? 1 : 0);

			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(url.toString());
			httpClient.executeMethod(method);
			JSONObject response = AppUserInfoAPI.parseResponseStream(method.getResponseBodyAsStream());
			Log.i(getClass().getSimpleName(), "love update status:" + response.optInt("status"));
			if (1 == response.optInt("status")) {
				JSONObject user = response.optJSONObject("user");
				return new LoveContactUpdateResult(user != null ? parseAppUser(user) : null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(LoveContactUpdateResult result) {
		super.onPostExecute(result);
		if (result != null) {
			Message msg = mHandler.obtainMessage(SUBMIT_DONE, result);
			mHandler.sendMessage(msg);
		} else {
			mHandler.sendEmptyMessage(SUBMIT_FAIL);
		}
	}

	/**
	 * 服务器返回的用户, 与 KKContactApplication.getLoginAppUserInfo 读取的键相同(没有 access_token_json).
	 */
	private AppUserInfo parseAppUser(JSONObject jsonObject) throws JSONException {
		AppUserInfo result = new AppUserInfo();
		result.setId(jsonObject.optInt("id"));
		result.setSex(jsonObject.optInt("sex"));
		result.setPhone(jsonObject.optString("phone"));
		result.setNickName(jsonObject.optString("nickname"));
		result.setAvatar(jsonObject.optString("avatar"));
		result.setBalance(jsonObject.optDouble("balance"));
		result.setThumbnail(jsonObject.optString("thumbnail"));
		result.setProvince(jsonObject.optString("province"));
		result.setCity(jsonObject.optString("city"));
		result.setDistrict(jsonObject.optString("district"));
		result.setOpenId(jsonObject.optString("openid"));
		result.setFrom(jsonObject.optString("from"));
		result.setLoveLeft(jsonObject.optInt("loves_left_count", 0));
		result.setContactsCount(jsonObject.optInt("contacts_count", 0));
		result.setReleaseCount(jsonObject.optInt("release_count", 0));
		result.setSoldCount(jsonObject.optInt("sold_count", 0));
		result.setBoughtCount(jsonObject.optInt("bought_count", 0));
		result.setFee(jsonObject.optDouble("fee", 0D));
		JSONArray loveContacts = jsonObject.optJSONArray("loves");
		if (loveContacts != null && loveContacts.length() > 0) {
			LoveRecordVo[] lrvos = new LoveRecordVo[loveContacts.length()];
			for (int i = 0; i < loveContacts.length(); i++) {
				lrvos[i] = new LoveRecordVo(loveContacts.getJSONObject(i));
			}
			result.setLoveContacts(lrvos);
		}
		return result;
	}
}
