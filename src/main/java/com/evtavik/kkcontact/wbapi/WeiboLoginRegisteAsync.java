/*
 * Takes a Weibo token and fetches the matching user profile from the Weibo users/show API. It maps
 * that profile into a UserInfoOfThirdParty and registers it with the app server. When the server
 * answers with status 1, it saves the returned user together with a token JSON built from the
 * token's fields. Any exception or non-1 status finishes the hosting Activity.
 */
package com.evtavik.kkcontact.wbapi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.UserInfoOfThirdParty;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用获得的token获取微博用户信息，并将用户信息提交到appserver进行注册<br/>
 * 当注册成功时（返回码为1时），客户端会拿出app_user_info的相应信息<br/>
 * 最后构造JSONObject，包含所有需要保存的微博用户信息。access_token，uid，expires_in，refresh_token<br/>
 * 分别调用api的handleRegisterSuccess(userjson,accessToken)保存到本地数据库
 *
 */
public class WeiboLoginRegisteAsync extends AsyncTask<Oauth2AccessToken, Void, Void> {

	private Context mContext;
	private AppUserInfoAPI api;
	/**
	 * The context is also cast to Activity on failure, so callers must pass an Activity.
	 */
	public WeiboLoginRegisteAsync(Context context){
		this.mContext = context;
		api = new AppUserInfoAPI(mContext);
	}
	
	@Override
	protected Void doInBackground(Oauth2AccessToken... params) {
		// Only the first token in params is read; any extras are ignored.
		Oauth2AccessToken token = params[0];
		String accessToken = token.getToken();
		String uid = token.getUid();
		StringBuffer url = new StringBuffer("https://api.weibo.com/2/users/show.json?");
		url.append("access_token=").append(accessToken);
		url.append("&uid=").append(uid);
		
		HttpClient httpClient = new HttpClient();
		HttpMethod method = new GetMethod(url.toString());
		boolean success = false;
		try {
			httpClient.executeMethod(method);
			JSONObject jsonObject = AppUserInfoAPI.parseResponseStream(method.getResponseBodyAsStream());
			Log.i(getClass().getSimpleName(), "userInfo in weibo :"+jsonObject.toString());
			UserInfoOfThirdParty user = new UserInfoOfThirdParty("weibo");
			user.setNickName(jsonObject.optString("screen_name"));
			user.setOpenid(jsonObject.optString("id"));
			// Weibo gender "m" becomes "1". Every other value, including "f" or a missing field,
			// becomes "0".
			user.setSex(("m".equals(jsonObject.optString("gender"))?"1":"0"));
			user.setHeadimageUrl(jsonObject.optString("avatar_large"));
			
			jsonObject = api.registerUserInAppServer(user);
			Log.i(getClass().getSimpleName(), "userInfo in kk_contact:"+jsonObject.toString());
			// A missing or non-numeric status makes optInt return 0, which counts as failure.
			if(1==jsonObject.optInt("status")){
				success = true;
				JSONObject userInfoJson = jsonObject.optJSONObject("user");
				// Rebuilds the token as JSON with four keys so the stored form can later be parsed
				// back, for example by WeiboLogoutCall.
				JSONObject accessTokenJson = new JSONObject();
				accessTokenJson.put("access_token", accessToken);
				accessTokenJson.put("uid", uid);
				accessTokenJson.put("expires_in", token.getExpiresTime());
				accessTokenJson.put("refresh_token", token.getRefreshToken());
				api.handleRegisterSuccess(userInfoJson, accessTokenJson.toString());
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// Reached after any caught exception too, because success is only set inside the status-1
		// branch.
		if(!success){
			((Activity) mContext).finish();
		}
		return null;
	}

}
