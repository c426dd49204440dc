package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;

public class NicknameActivity extends Activity implements View.OnClickListener {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        
        findViewById(R.id.save_btn).setOnClickListener(this);
        //设置光标在文字后面
        TextView name = (TextView) findViewById(R.id.nickname);
        name.setText(getAppUserInfo().getNickName());
		((EditText) name).setSelection(name.getText().length());
		name.getSelectionStart();
        
        init();
    }
	
	public void back(View view) {
		Intent intent = new Intent();
		intent.putExtra("result", 0);
		setResult(1001, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		this.back(null);
	}
	
	private void init() {
	}

	@Override
	public void onClick(View view) {
		
			int id = view.getId();
			switch (id) {
			case R.id.save_btn:	
				EditText nickname = (EditText)findViewById(R.id.nickname);
				if(nickname.getText().toString().isEmpty()){
					Toast.makeText(this, "请输入名字", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("result", 1);
				intent.putExtra("nickname", nickname.getText().toString());
				setResult(1001, intent);
				finish();
				break;
			}
	}
		
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	
	protected AppUserInfo getAppUserInfo(){
		AppUserInfo appUserInfo = ((KKContactApplication) this.getApplication()).getLoginAppUserInfo();
		return appUserInfo;

	}
}
