/*
 * Reacts to the Weibo SDK's authorization callbacks. Errors and cancellation show a toast. A
 * completed authorization whose parsed token still has a valid session is passed to
 * WeiboLoginRegisteAsync, which registers the user with the app server.
 */
package com.evtavik.kkcontact.wbapi;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class KKWeiBoAuthListener implements WeiboAuthListener{

	private Context mContext;
	
	public KKWeiBoAuthListener(Context context){
		this.mContext = context;
	}
	
	@Override
	public void onWeiboException(WeiboException excetion) {
		Toast.makeText(mContext, "Auth Exception:"+excetion.getMessage(), Toast.LENGTH_LONG).show();
	}
	

	@Override
	public void onComplete(Bundle values) {
		Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
		// A null or expired token is dropped silently, with no toast and no further action.
		if(accessToken!=null && accessToken.isSessionValid()){
			new WeiboLoginRegisteAsync(mContext).execute(accessToken);
		}
	}

	@Override
	public void onCancel() {
		Toast.makeText(mContext, "登录验证失败", Toast.LENGTH_LONG).show();
	}
}
