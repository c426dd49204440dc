/*
 * Handles a successful QQ login by turning the returned token JSON into a Tencent session,
 * fetching the user's QQ profile, and registering that profile with the app server in the
 * background. Control runs from QQUiListener.onComplete into doComplete, then fetchUserInfO, then
 * the anonymous profile listener, and finally KKAppUserRegisteAsync. Exceptions, SDK errors,
 * cancellation and a rejected registration all end in failCallback. The raw token JSON is kept in
 * a field so the background task can store it once the server accepts the user. Subclasses hook
 * beforeDoComplete and failCallback, which do nothing here.
 */
package com.evtavik.kkcontact.qqapi;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.UserInfoOfThirdParty;
import com.evtavik.kkcontact.util.Constants;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

//登录并返回获取用户信息登录接口
public class QQLoginApiListener extends QQUiListener {
	/**
	 * Set in doComplete before the profile request starts, so it is filled by the time the
	 * background task reads it.
	 */
	private JSONObject accessTokenJsonObj;//api返回的access json
	private AppUserInfoAPI api;//应用服务器api接口
	public QQLoginApiListener(Context mContext) {
		super(mContext);
		api = new AppUserInfoAPI(mContext);
	}
	@Override
	protected void doComplete(JSONObject jsonObject) {//qq登录成功,异步获取用户信息
		super.doComplete(jsonObject);
		beforeDoComplete();
		
		try {	
			this.accessTokenJsonObj = jsonObject;
			// getString throws JSONException when a key is missing, which lands in the catch below
			// and calls failCallback.
			String access_token = jsonObject.getString("access_token");
			String expires_in = jsonObject.getString("expires_in");
			String openid = jsonObject.getString("openid");
			Log.i(getClass().getSimpleName(), "access_token json received");
			if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openid)) {
				Tencent mTencent = Tencent.createInstance(Constants.QQ_APP_ID, mContext);
				mTencent.setAccessToken(access_token, expires_in);
				mTencent.setOpenId(openid);
				// The profile is fetched only when the SDK considers the restored token and openid
				// a valid session.
				if(mTencent.isSessionValid()){ 
					Toast.makeText(mContext, "QQ登录成功", Toast.LENGTH_SHORT).show();;
					fetchUserInfO(mTencent);			
				}
			}
		} catch (Exception e) {
			failCallback();
		}
	}
	
	//获取QQ用户信息,提交到应用服务器
	private void fetchUserInfO(final Tencent mTencent){
		QQToken mQQToken = mTencent.getQQToken();
		Log.i(getClass().getSimpleName(), String.format("openid:%s", mQQToken.getOpenId()));
		UserInfo userInfo = new UserInfo(mContext, mQQToken);
		
		IUiListener listener = new IUiListener() {
			@Override
			public void onError(UiError e) {
				Log.e(getClass().getSimpleName(), e.errorDetail);
				failCallback();
			}
			@Override
			public void onComplete(Object json) {
				JSONObject jsonObj = (JSONObject)json;
				Log.i(getClass().getSimpleName(), "userinfo in qq:"+jsonObj);
				
				UserInfoOfThirdParty mUserInfo = new UserInfoOfThirdParty("qq");
				mUserInfo.setNickName(jsonObj.optString("nickname"));
				mUserInfo.setOpenid(mTencent.getOpenId());
				mUserInfo.setHeadimageUrl(jsonObj.optString("figureurl_qq_2"));
				// Only the exact value "男" maps to "1"; any other gender, or a missing one
				// (optString gives ""), maps to "0".
				mUserInfo.setSex("男".equalsIgnoreCase(jsonObj.optString("gender"))?"1" : "0");
				// Registration does network I/O, so it runs in an AsyncTask rather than on this
				// callback's thread.
				new KKAppUserRegisteAsync().execute(mUserInfo);
			}
			@Override
			public void onCancel() {
				failCallback();
			}
		};
		userInfo.getUserInfo(listener);
	}
	
	//处理登录结果之前的回调
	protected void beforeDoComplete(){};
	
	//获取用户信息或向应用服务器注册失败,后续工作
	protected void failCallback(){};
	
	//访问kk_contact AppServer 注册		
	class KKAppUserRegisteAsync extends AsyncTask<UserInfoOfThirdParty, Void, Boolean>{
		@Override
		protected Boolean doInBackground(UserInfoOfThirdParty... params) {

			// Exactly one user info is expected; only the first argument is read.
			UserInfoOfThirdParty mUserInfo = params[0];
			try {
				JSONObject ret = api.registerUserInAppServer(mUserInfo);
				Log.i(getClass().getSimpleName(), "userInfo in kk_contact:"+ret.toString());
				// Only a status of 1 counts as success; any other value, or a missing status
				// (optInt gives 0), returns false.
				if(1==ret.optInt("status")){

					JSONObject appUserInfoJson = ret.optJSONObject("user");
					api.handleRegisterSuccess(appUserInfoJson, accessTokenJsonObj.toString());
					return true;
				}
			} catch (IOException | JSONException e) {				
			} 
			return false;
		}	

		//注册失败时在主线程回调
		@Override
		protected void onPostExecute(Boolean registered) {
			// onPostExecute runs on the main thread, so failCallback can touch UI.
			if(!registered){
				failCallback();
			}
		}
	}
}
