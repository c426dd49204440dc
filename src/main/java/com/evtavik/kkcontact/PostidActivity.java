/*
 * Collects a tracking number (postid) and returns it to the caller through setResult with code
 * 1001. Saving returns result 1 plus the number; leaving returns result 0. Back presses go through
 * back, so the caller gets a result either way.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;

public class PostidActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postid);

		findViewById(R.id.save_btn).setOnClickListener(this);

		init();
	}

	public void back(View v) {
		Intent i = new Intent();
		i.putExtra("result", 0);
		setResult(1001, i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Passing null is harmless because back never reads its view argument.
		back(null);
	}

	private void init() {

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.save_btn:
			EditText editText = (EditText)findViewById(R.id.postid);
			// An empty field shows a fixed prompt and keeps the screen open; whitespace-only input
			// passes this check and is returned as is.
			if (editText.getText().toString().isEmpty()) {
				Toast.makeText(this, "请输入快递单号", Toast.LENGTH_SHORT).show();
				
			} else {
				Intent i = new Intent();
				i.putExtra("result", 1);
				i.putExtra("postid", editText.getText().toString());
				setResult(1001, i);
				finish();
			}
			break;
		default:
			break;
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
	}


	protected AppUserInfo getAppUserInfo() {
		// Reads the logged-in user held by the application object; nothing in this class calls it.
		AppUserInfo appUserInfo =((KKContactApplication)getApplication()).getLoginAppUserInfo();
		return appUserInfo;
	}

	
}
