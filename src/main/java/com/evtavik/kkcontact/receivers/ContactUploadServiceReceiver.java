/*
 * Receives a broadcast carrying an AppUserInfo under "appUserInfo", counts phone rows in the
 * device contacts provider, and starts a ContactListAsyncTask upload when that count differs from
 * the count stored on the user. When the counts match, or no user is given, nothing happens.
 */
package com.evtavik.kkcontact.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;

import com.evtavik.kkcontact.asynTask.ContactListAsyncTask;
import com.evtavik.kkcontact.model.AppUserInfo;

public class ContactUploadServiceReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle=intent.getExtras();

		AppUserInfo appUserInfo=(AppUserInfo) bundle.get("appUserInfo");
		
		uploadTask(context,appUserInfo);
		
        
	}
	
	/**
	 * Public, so it can also be called directly with a context and user, bypassing the broadcast.
	 */
	public void uploadTask(Context context,AppUserInfo appUserInfo){
		
        if(appUserInfo!=null){
        	//获取当前联系人数量
    		Cursor phonesCursor=null;
            long phonesContactAmount=0L;
            // This counts Phone data rows, not contacts: three contacts with two numbers each give
            // 6.
            phonesCursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
                    null,
                    null,
                    null
                    );
            // moveToFirst is false for an empty result, which leaves the amount at 0.
            if(phonesCursor.moveToFirst()){
                phonesContactAmount=phonesCursor.getCount();
            }
            phonesCursor.close();
            
    		Log.i(this.getClass().getSimpleName(), "upload service");
    		
    		Log.v(this.getClass().getSimpleName(), String.valueOf(appUserInfo.getContactsCount()));
    		Log.i(this.getClass().getSimpleName(), String.valueOf(phonesContactAmount));
    		//比较contact数量
    		if(appUserInfo.getContactsCount()!=phonesContactAmount){
    			// The Handler binds to the looper of the thread running this method; DONE_MSG and
    			// every other message are received but ignored.
    			ContactListAsyncTask uploadTask=new ContactListAsyncTask(context,appUserInfo,new Handler(){
    				@Override
    				public void handleMessage(Message msg) {
    					
    					final int what=msg.what;
    					switch (what) {
    						case ContactListAsyncTask.DONE_MSG:
    						
    						break;

    						default:
    							break;
    					}
    				}
    			});
    			
    			uploadTask.execute();
    		}
        }
		
		
	}

}
