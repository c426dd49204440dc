/*
 * Handles contact-join requests on the IntentService worker thread. An intent whose action equals
 * ContactJoinSaveService.ACTION_JOIN_CONTACTS goes to ContactJoinSaveService.joinContacts along
 * with a Handler. The result codes posted to that Handler become toasts or, on DONE, the launch of
 * the callback activity carried in the intent. Any other action is only logged.
 */
package com.evtavik.kkcontact.services;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.util.ContactJoinSaveService;

public class ContactSaveService extends IntentService {

	public ContactSaveService() {
		super("ContactSaveService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(getClass().getSimpleName(), "action is:"+intent.getAction());
		if(intent.getAction().equals(ContactJoinSaveService.ACTION_JOIN_CONTACTS)){
			joinContacts(getContentResolver(),intent);
		}
	}
	
	   /**
	 * 执行合并联系人程序
	 * @param intent
	 */
	public void joinContacts(ContentResolver cr,final Intent intent) {
		// The no-argument Handler binds to the looper of the thread running this method, so the
		// result codes are handled there one at a time.
		Handler handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					int what = msg.what;
					switch(what){
						case ContactJoinSaveService.FAILED:
							showToast(R.string.contactSavedErrorToast);
							break;
						case ContactJoinSaveService.JOINED:
							showToast(R.string.contactsJoinedMessage);
							break;
						case ContactJoinSaveService.DONE:
							// The callback intent is optional; deliverCallback does nothing when
							// the extra is absent.
							Intent callbackIntent = intent.getParcelableExtra(ContactJoinSaveService.EXTRA_CALLBACK_INTENT);
							deliverCallback(callbackIntent);
							break;
						case ContactJoinSaveService.BATCH_FAILED: 
							showToast(R.string.contactSavedErrorToast);
							break;
						default: break;
					}
				}
				
		};
		ContactJoinSaveService contactJoin = new ContactJoinSaveService();
		contactJoin.joinContacts(getContentResolver(),intent,handler);
	}
	
	private void showToast(int msgInt){
		Toast.makeText(this, getResources().getString(msgInt), Toast.LENGTH_SHORT).show();
	}
	
	 /**
	* 使用callback回调,在联系人合并成功后执行。
	 * @param callbackIntent
	 */
	public void deliverCallback(Intent callbackIntent) {
        if (callbackIntent != null) {
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callbackIntent);
        }
    }
	
}
