/*
 * Splash screen that picks the next screen on each start: LoginActivity when the application holds
 * no logged-in user, MainActivity otherwise. It opens that screen after a 500 millisecond delay
 * and finishes itself, so it never stays in the back stack.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.evtavik.kkcontact.model.AppUserInfo;

public class WelcomActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        KKContactApplication app = (KKContactApplication) this.getApplication();
        
        final Intent intent=new Intent();
        AppUserInfo appUserInfo = app.getLoginAppUserInfo(); 
        Class<?> classToJump = null;
        if (appUserInfo == null) {
            classToJump = LoginActivity.class;
        } else {
            classToJump = MainActivity.class;
        }
        intent.setClass(this, classToJump);
        
        // The Handler is created in onStart on the main thread and bound to its looper, so
        // startActivity and finish also run on the UI thread once postDelayed's milliseconds have
        // passed.
        Handler handler = new Handler(); 
        Runnable r = new Runnable(){   
            public void run(){
                WelcomActivity.this.startActivity(intent);
                WelcomActivity.this.finish();      
                }           
            };
        handler.postDelayed(r, 500);
    }

    
}
