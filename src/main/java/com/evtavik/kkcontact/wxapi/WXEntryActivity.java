/*
 * Receives WeChat authorization results, both on first launch and through onNewIntent. It turns
 * the intent extras into a SendAuth.Resp and dispatches it by error code. A successful login whose
 * state matches the app's marker starts AskForAccessTokenTask on a background thread. That task
 * exchanges the code for a token, fetches the WeChat profile with AskForUserInfo and registers the
 * user through AppUserInfoAPI. Cancellation, denial, other errors and failed registration close
 * the activity.
 */
package com.evtavik.kkcontact.wxapi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evtavik.kkcontact.AbstractThirdPartyActivity;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.UserInfoOfThirdParty;
import com.evtavik.kkcontact.util.Constants;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends AbstractThirdPartyActivity implements IWXAPIEventHandler {

	private AppUserInfoAPI appuserInfoApi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_loading);
		// The intent is handled before appuserInfoApi is assigned; the API object is first read
		// inside the background task.
		handleIntent(getIntent());
		appuserInfoApi = new AppUserInfoAPI(this);
	}
	
	@Override  
	protected void onNewIntent(Intent intent) {  
		super.onNewIntent(intent);  
		handleIntent(intent);  
	}  
	
	private void handleIntent(Intent intent) {  
		// The extras are read as an authorization response whatever the request, then passed
		// through the normal onResp dispatch.
		SendAuth.Resp resp = new SendAuth.Resp(intent.getExtras());
		onResp(resp); 
	}  

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i(getClass().getSimpleName(), "onReq");
		// Only the three listed request types show a toast; any other type is ignored.
		switch (req.getType()) {
		case 3:
			Toast.makeText(this, "getmessage from wx", Toast.LENGTH_LONG).show();
			break;
		case 4:
			Toast.makeText(this, "show message from wx", Toast.LENGTH_LONG).show();
			break;
			
		case 1:
			Toast.makeText(this, "sendAuth from wx", Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResp(BaseResp resp) {
		Log.i(getClass().getSimpleName(), "onResp"+resp.errCode);
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			Bundle data = new Bundle();
			resp.toBundle(data);
			// The response is rebuilt through a Bundle so that the SendAuth-specific fields state
			// and code are available.
			SendAuth.Resp sp = new SendAuth.Resp(data);
			String state = sp.state;
			Log.i(getClass().getSimpleName(), String.format("state=%s", state));
			// Any other state is ignored, which leaves the loading screen open with no task
			// started.
			if("wechat_sdk_kkcontact_login".equals(state)){
				askForAccessTokenRequest(sp);
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Toast.makeText(this, "操作已取消", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
		default:
			// Both denial and every unlisted error code end up here.
			finishActivity(73453945);
			finish();
			break;
		}
	}
	private void askForAccessTokenRequest(SendAuth.Resp sp) {
		new AskForAccessTokenTask().execute(sp);
	}
	
	/**
	 * Runs the whole exchange off the UI thread; any failure along the way leaves success false.
	 */
	private class AskForAccessTokenTask extends AsyncTask<SendAuth.Resp, Void, Void>{
		@Override
		protected Void doInBackground(SendAuth.Resp... reParams) {
			boolean success = false;
			SendAuth.Resp sp = reParams[0];
			HttpClient httpClient = new HttpClient();
			StringBuffer url = new StringBuffer("https://api.weixin.qq.com/sns/oauth2/access_token?");
			url.append("appid=").append(Constants.WEIXIN_APP_ID);
			url.append("&secret=").append(Constants.WEIXIN_APP_SECRET);
			url.append("&code=").append(sp.code);
			url.append("&grant_type=").append("authorization_code");
			
			HttpMethod method = new GetMethod(url.toString());
			try {
				httpClient.executeMethod(method);
				int responseCode = method.getStatusCode();
				// A non-200 status skips parsing entirely and falls through to finish().
				if(200 == responseCode){
					JSONObject accessTokenJson = AppUserInfoAPI.parseResponseStream(method.getResponseBodyAsStream());
					Log.i(getClass().getSimpleName(), "access token received");
					// The token JSON holds the access_token and openid that the profile request
					// needs.
					JSONObject userInfoJson = AskForUserInfo(accessTokenJson);
					Log.i(getClass().getSimpleName(), "userInfo in weixin :"+userInfoJson.toString());
					UserInfoOfThirdParty user = new UserInfoOfThirdParty("weixin");
					user.setNickName(userInfoJson.optString("nickname"));
					user.setOpenid(userInfoJson.optString("openid"));
					// WeChat's sex value is passed through as given, unlike the Weibo task, which
					// maps it.
					user.setSex(userInfoJson.optString("sex"));
					user.setHeadimageUrl(userInfoJson.optString("headimgurl"));
					
					userInfoJson = appuserInfoApi.registerUserInAppServer(user);
					Log.i(getClass().getSimpleName(), "userInfo in kk_contact:"+userInfoJson.toString());
					if(1==userInfoJson.optInt("status")){
						success = true;
						JSONObject appuser = userInfoJson.optJSONObject("user");
						// The token response is stored whole, exactly as WeChat returned it.
						appuserInfoApi.handleRegisterSuccess(appuser, accessTokenJson.toString());						
					}
				}
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Releases the token request's connection whether the exchange succeeded or threw.
				method.releaseConnection();
			}
			if(!success){
				finish();
			}
			return null;
		}
		
	}
	
	/**
	 * Ask for user information from weixin
	 */
	private JSONObject AskForUserInfo(JSONObject accessTokenJson) throws HttpException, IOException, JSONException{
		// Builds the profile query from the token JSON; a missing key is appended as the text
		// "null".
		StringBuffer url = new StringBuffer("https://api.weixin.qq.com/sns/userinfo?");
		url.append("access_token=").append(accessTokenJson.opt("access_token"));
		url.append("&openid=").append(accessTokenJson.opt("openid"));
		
		HttpClient httpClient = new HttpClient();
		HttpMethod method = new GetMethod(url.toString());

		httpClient.executeMethod(method);
		JSONObject jsonObject = AppUserInfoAPI.parseResponseStream(method.getResponseBodyAsStream());
		return jsonObject;
	}
	
}
