/*
 * Shows a ranked list of contacts fetched from the server each time the activity starts.
 * RankListAsync downloads the list in the background and builds one ContactInRank per entry, each
 * given displayFinder, which looks the entry's number up in the device contacts. The task replaces
 * the contents of contactList on the UI thread and tells the adapter, which shares that list, to
 * redraw. Each row shows its 1-based rank, the display name and a formatted like count.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactInRank;
import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankActivity extends Activity implements View.OnClickListener{

	private ListView rangListView;
	/**
	 * The same list object backs the adapter, so it is changed in place rather than replaced.
	 */
	private List contactList;
	ArrayAdapter adapter;
	
	/**
	 * Passed to every ContactInRank built from the response; it maps the entry's number to a local
	 * contact name through getDisplayNameOfNumber.
	 */
	protected ContactInRank.DisplayNameFinder displayFinder = new ContactInRank.DisplayNameFinder() {
		
		@Override
		public String findDisplayName(ContactInRank v) {
			return getDisplayNameOfNumber(v.getNumber());
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rang_list);
        findViewById(R.id.back).setOnClickListener(this);
        rangListView = (ListView)findViewById(R.id.rang_contact_list);
        this.contactList = new ArrayList();
        this.adapter = new RankListAdaptor(this, R.layout.contact_in_rang_item, contactList);
        rangListView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back){
			this.onBackPressed();
		}
	}


    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, so the list is fetched again whenever the activity becomes visible.
        new RankListAsync().execute(getAppUserInfo());
    }
    
    protected AppUserInfo getAppUserInfo(){
    	KKContactApplication kkContactApplication = (KKContactApplication)getApplication();
    	AppUserInfo appUserInfo = kkContactApplication.getLoginAppUserInfo();
    	return appUserInfo;
    }
    
    /**
     * Matches the number against both the stored and the normalized column. If
     * PhoneNumberFormatter gives a different form, that form is matched too, so one query covers
     * both spellings. The first matching row's name is returned, or the number itself when no
     * contact matches; the cursor is closed on both paths.
     */
    protected String getDisplayNameOfNumber(String phoneNumber){
		String phoneNumberFormat = PhoneNumberFormatter.displayPhoneNumber(phoneNumber);
        String whereClause = Phone.NUMBER +"=? or "+ Phone.NORMALIZED_NUMBER + "=?";
        String[] whereParams = new String[] {phoneNumber, phoneNumber};
        if (!phoneNumberFormat.equals(phoneNumber)){
        	whereClause = Phone.NUMBER +"=? or "+ Phone.NORMALIZED_NUMBER + "=? or "
        			+Phone.NUMBER +"=? or "+ Phone.NORMALIZED_NUMBER + "=?";
        	whereParams = new String[] {phoneNumber, phoneNumber, phoneNumberFormat, phoneNumberFormat};
        }
        Cursor cursor = getContentResolver().query(
                Phone.CONTENT_URI, new String[]{
                        Phone.DISPLAY_NAME, 
                        Phone.NUMBER, 
                        Phone.CONTACT_ID}, 
                        		whereClause, whereParams, null);
        if (cursor.moveToFirst()) {

        	String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        	cursor.close();
            return displayName;
        } else {
        	cursor.close();	
        	return phoneNumber;
        }
	}

	class RankListAsync extends AsyncTask<AppUserInfo, Void, List> {
		@Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            // Runs on the UI thread; doInBackground never returns null, so addAll always gets a
            // list.
            contactList.clear();
            contactList.addAll(result);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected List doInBackground(AppUserInfo ... params) {
        	AppUserInfo user = params[0];
			
			StringBuffer url = new StringBuffer("https://www.contacts-app.example/");
			url.append("api/love/show?");
			url.append("&userid=").append(user.getId());
			url.append("&token=").append(user.getOpenId());
			
			org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
			HttpMethod method = new GetMethod(url.toString());
			List result = new ArrayList();
			try {
				client.executeMethod(method);
				JSONObject responseJson = AppUserInfoAPI
						.parseResponseStream(method.getResponseBodyAsStream());
				
				// Only status 1 with a "list" array adds entries; any exception is swallowed,
				// leaving the list empty or holding the entries parsed before the failure.
				if (1 == responseJson.optInt("status")){
					JSONArray rankListJson = responseJson.optJSONArray("list");
					if (rankListJson != null){
						int listSize = rankListJson.length();
						for (int i = 0; i < listSize; i++){
							result.add(new ContactInRank(rankListJson.getJSONObject(i), displayFinder));
						}
					}
				}
			} catch (Exception e) {
			}
			
			return result;
		}
	}
	
	class ViewHolder{
		ContactInRank contactBean;
		ImageView avatar;
		TextView name;
		TextView indexView;
		TextView likeAmount;
	}
	
	class RankListAdaptor extends ArrayAdapter<ContactInRank>{

		private int resource;
		
		public RankListAdaptor(Context context, int resource,
				List<ContactInRank> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = convertView;
			ViewHolder holder;
			if (resultView == null){
				// Inflated without a parent, so the layout params from the XML are dropped; a
				// fixed height from contact_in_rank_item_height is set in their place.
				resultView = LayoutInflater.from(getContext()).inflate(resource, null);
				android.widget.AbsListView.LayoutParams layoutParams = 
						new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.contact_in_rank_item_height));
				resultView.setLayoutParams(layoutParams);
				holder = new ViewHolder();
				holder.avatar = (ImageView)resultView.findViewById(R.id.app_user_avatar);
				holder.name = (TextView)resultView.findViewById(R.id.name);
				holder.indexView = (TextView)resultView.findViewById(R.id.index);
				holder.likeAmount = (TextView)resultView.findViewById(R.id.number);
				
				// The holder stored in the tag lets a recycled row reuse its looked-up views
				// instead of calling findViewById again.
				resultView.setTag(holder);
			}
			else{
				holder = (ViewHolder)resultView.getTag();
			}
			
			ContactInRank contactBean = getItem(position);
			holder.contactBean = contactBean;
			// Rank numbers start at 1, so position 0 shows "1".
			holder.indexView.setText(String.valueOf(position + 1));
			holder.name.setText(contactBean.getDisplayName());
			holder.likeAmount.setText(String.format(getResources().getString(R.string.rank_contact_like_amount_label), contactBean.getAmount()));
			
			return resultView;
		}
	}
	
}
