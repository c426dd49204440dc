/*
 * Reads the device call log newest first through an AsyncQueryHandler and groups it by number. The
 * latest call of each number is kept with a repeat count, and the groups are shown in a
 * DialAdapter; tapping a row places a call. init runs on onStart and on displayCallback. Both
 * asyncQuery and callLogListView come from onCreateView, so init must not run before it.
 */
package com.evtavik.kkcontact.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evtavik.kkcontact.R;
import com.evtavik.kkcontact.adapter.DialAdapter;
import com.evtavik.kkcontact.model.CallLogBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneCallFragment extends DisplayCallFragment{
	
	private AsyncQueryHandler asyncQuery;
    private ListView callLogListView;
    private List<CallLogBean> callLogs ;
    private DialAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phonecall_list, container, false);
		callLogListView = (ListView)view.findViewById(R.id.call_log_list);
		// Query results are delivered to this handler's onQueryComplete.
		asyncQuery = new MyAsyncQueryHandler(getActivity().getContentResolver());
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the grouped list when the fragment is destroyed.
		callLogs = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		init();
	}
	

	@Override
	public void displayCallback() {
		super.displayCallback();
		init();
	}

	private void init(){
		Uri uri = CallLog.Calls.CONTENT_URI;
		String[] projection = {
				CallLog.Calls.NUMBER,
				CallLog.Calls.DATE,
				CallLog.Calls.TYPE,
				
		};
		 Calendar todayStart = Calendar.getInstance();
		 todayStart.add(Calendar.DATE, -30);
		// The LIMIT is appended to the sort clause, so at most the 300 newest calls are returned.
		String order = "date DESC limit 300";
		// The query has token 0, no cookie and no selection. The cursor arrives later in
		// onQueryComplete, not here.
		asyncQuery.startQuery(0, null, uri, projection, null, null, order);
		
		// The listener is set again on every init, replacing the previous one.
		callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DialAdapter.ViewHolder holder = (DialAdapter.ViewHolder) view.getTag();
				CallLogBean callLogBean = holder.bean;
				// ACTION_CALL dials immediately rather than opening the dialer, which requires the
				// CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+callLogBean.getNumber()));
				getActivity().startActivity(intent);
			}
		});
	}

	private class MyAsyncQueryHandler extends AsyncQueryHandler {

		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		/**
		 * 按号码分组的电话记录
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if(cursor != null && cursor.getCount() > 0){
				// Caps the list at 80 distinct numbers, out of at most 300 rows read.
				int maxsize = 80;
				Map<String, CallLogBean> groupMap = new HashMap<String, CallLogBean>();
				callLogs = new ArrayList<CallLogBean>();
				SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
				cursor.moveToFirst();
				for(int i = 0; i < cursor.getCount(); i++){
					cursor.moveToPosition(i);
					String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));	
					// Rows arrive newest first, so the first row of a number fixes its date and
					// type, and later rows only raise its count. For example, rows A, B, A give
					// two beans, and A's count is incremented once.
					if(groupMap.containsKey(number)){
						CallLogBean bean = groupMap.get(number);
						bean.addCount();
					}else{
						Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
						int type=cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
						CallLogBean callLogBean = new CallLogBean();
						callLogBean.setNumber(number);
						callLogBean.setType(type);
						callLogBean.setDate(sfd.format(date));
						callLogs.add(callLogBean);
						groupMap.put(number, callLogBean);
						
						// The cap is checked only after a new number is added, so the scan stops
						// as soon as the 80th distinct number appears.
						if(callLogs.size() >= maxsize){
							break;
						}
					}
				}
				
				Log.e(getClass().getSimpleName(), "call logs size:"+callLogs.size());
				// An empty result leaves the previous adapter in place.
				if(callLogs.size() > 0){
						setAdapter(callLogs);
				}
			}
			// The cursor is closed whether or not rows were grouped.
			if(cursor != null){
				cursor.close();
			}
		}
		
		/**
		 * Each completed query installs a new adapter instead of updating the old one.
		 */
		private void setAdapter(List<CallLogBean> callLogs){
			adapter = new DialAdapter(getActivity(), callLogs);
	        
			callLogListView.setAdapter(adapter);
			
		}
	}
}
