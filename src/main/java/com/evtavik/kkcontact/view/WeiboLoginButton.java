/*
 * setWeiboAuthInfo must run before the first click, because onClick builds a WeiboAuth from
 * whatever mAuthInfo and mAuthListener hold at that moment.
 */
package com.evtavik.kkcontact.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * 微博登录按钮: a click tells the external listener, then starts the Weibo authorization with the
 * app's AuthInfo; the result goes to the WeiboAuthListener.
 */
public class WeiboLoginButton extends Button implements View.OnClickListener {

	private AuthInfo mAuthInfo;
	private WeiboAuthListener mAuthListener;
	private View.OnClickListener mExternalOnClickListener;

	public WeiboLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The button is its own click listener. A later setOnClickListener from outside would
		// replace it and stop the authorization, so other click code goes through
		// setExternalOnClickListener.
		setOnClickListener(this);
	}

	public void setWeiboAuthInfo(AuthInfo authInfo, WeiboAuthListener authListener) {
		mAuthInfo = authInfo;
		mAuthListener = authListener;
	}

	public void setExternalOnClickListener(View.OnClickListener listener) {
		mExternalOnClickListener = listener;
	}

	/**
	 * The authorization answers its listener itself, not through an activity result, so no result
	 * is waited for here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		if (mExternalOnClickListener != null) {
			mExternalOnClickListener.onClick(v);
		}
		// A new WeiboAuth on each click, so a change made through setWeiboAuthInfo applies from
		// the next click on.
		new WeiboAuth(getContext(), mAuthInfo).authorize(mAuthListener);
	}
}
