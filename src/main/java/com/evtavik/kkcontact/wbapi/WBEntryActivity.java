/*
 * Exchanges a Weibo authorization code for an access token, then starts the same registration task
 * that the SDK listener uses. onCreate reads the code from the launching intent and posts it to
 * the Weibo token endpoint. The SDK's result callbacks never touch the UI directly; they post
 * FETCH_TOKEN_SUCCESS or FETCH_TOKEN_FAIL to mHandler. The handler then either launches
 * WeiboLoginRegisteAsync or returns to LoginActivity and closes this screen.
 */
package com.evtavik.kkcontact.wbapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evtavik.kkcontact.AbstractThirdPartyActivity;
import com.evtavik.kkcontact.LoginActivity;
import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.util.Constants;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WBEntryActivity extends AbstractThirdPartyActivity {
	
	private static final int FETCH_TOKEN_FAIL = 0;
	private static final int FETCH_TOKEN_SUCCESS = 1;
	/**
	 * Created during activity construction, so it is bound to the main looper; the network
	 * callbacks use it to get toasts and activity navigation back onto the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FETCH_TOKEN_FAIL:
				Toast.makeText(WBEntryActivity.this,
						"Fail to get Access Token From Weibo",
						Toast.LENGTH_LONG).show();
				Intent loginIntent = new Intent();
				loginIntent.setClass(WBEntryActivity.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();
				break;

			case FETCH_TOKEN_SUCCESS:
				// On success the message carries the raw JSON response string, not a parsed token,
				// so the token is parsed a second time here.
				String tokenJson = (String) msg.obj;
				new WeiboLoginRegisteAsync(WBEntryActivity.this).execute(Oauth2AccessToken.parseAccessToken(tokenJson));
				break;
			default:
				break;
            }
        }

    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_loading);
		// The intent must carry extras with an "auth_code" entry; getExtras() returns null when
		// the intent has no extras at all.
		Bundle bn = getIntent().getExtras();
		String authCode = bn.getString("auth_code");
		fetchTokenAsync(authCode);
	}
	
	/**
     * 获取 access token
     * 通过code、app_key、app_secret获取 Oauth2AccessToken
     * @param authCode 调用/oauth2/authorize接口获取的授权码
     */
    public void fetchTokenAsync(String authCode) {
        WeiboParameters requestParams = new WeiboParameters();
        // 应用的APP_KEY
        requestParams.add("client_id", Constants.WEIBO_APP_KEY);
        // 应用的APP_SECRET
        requestParams.add("client_secret", Constants.WEIBO_APP_SECRET);
        // 请求的类型，填写authorization_code
        requestParams.add("grant_type", "authorization_code");
        // 调用authorize获得的code值
        requestParams.add("code", authCode);
        // 回调地址，与oauth2/authorize接口传入的redirect_uri参数一致
        requestParams.add("redirect_uri", Constants.WEIBO_RETURN_URL);
        Log.i(getClass().getSimpleName(), "authCode received");
        // Every outcome of this POST other than a string response holding a valid token ends in
        // FETCH_TOKEN_FAIL.
        AsyncWeiboRunner.request("https://open.weibo.cn/oauth2/access_token", requestParams, "POST", new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                LogUtil.e(getClass().getSimpleName(), "onIOException:" + e.getMessage());
                mHandler.obtainMessage(FETCH_TOKEN_FAIL).sendToTarget();
            }

            @Override
            public void onError(WeiboException e) {
                LogUtil.e(getClass().getSimpleName(), "onError:" + e.getMessage());
                mHandler.obtainMessage(FETCH_TOKEN_FAIL).sendToTarget();
            }

            @Override
            public void onComplete4binary(ByteArrayOutputStream responseOS) {
                // A binary body is never treated as a token; it is logged and counted as a
                // failure.
                LogUtil.e(getClass().getSimpleName(), "onComplete4binary:" + responseOS.toString());
                mHandler.obtainMessage(FETCH_TOKEN_FAIL).sendToTarget();
            }

            @Override
            public void onComplete(String response) {
                LogUtil.d(getClass().getSimpleName(), "response received");
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(response);
                // Parsing can yield null, or a token whose session is already expired; both go
                // down the failure path.
                if (token != null && token.isSessionValid()) {
                    LogUtil.d(getClass().getSimpleName(), "Success !");
                    mHandler.obtainMessage(FETCH_TOKEN_SUCCESS, response).sendToTarget(); 
                } else {
                    LogUtil.d(getClass().getSimpleName(), "Fail to receive access token");
                    mHandler.obtainMessage(FETCH_TOKEN_FAIL).sendToTarget();
                }
            }
        });
    }
    
}
