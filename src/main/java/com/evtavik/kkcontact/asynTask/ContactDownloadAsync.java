/*
 * Downloads a user's contacts from a server page by page on a background thread and merges each
 * contact into local data through ContactDownloadGender. The handler gets BEGIN_MSG before the
 * work starts, a RUNNING_MSG carrying each page's DownloadAsyncResponse, and DONE_MSG or ERROR_MSG
 * at the end depending on the result. doInBackground loops over getContactsFromServer, which
 * fetches one page, parses it and reports how many contacts were new.
 */
package com.evtavik.kkcontact.asynTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.evtavik.kkcontact.http.AppUserInfoAPI;
import com.evtavik.kkcontact.http.ContactDownloadGender;
import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.DownloadAsyncResponse;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDownloadAsync extends
		AsyncTask<AppUserInfo, DownloadAsyncResponse, Integer> {

	private Context context;
	private Handler handler;
	
	private final String BASIC_URL = "https://www.contacts-sync.example/";
	private final String asyncUrl = "api/contact_download";
	
	/**
	 * These are the handler message codes used as Message.what; ERROR_MSG is negative, matching
	 * the -1 error result.
	 */
	public static final int BEGIN_MSG = 0;
	public static final int DONE_MSG = 1;
	public static final int RUNNING_MSG = 2;
	public static final int ERROR_MSG = -1;
	
	private ContactDownloadGender contactGender;

	public ContactDownloadAsync(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		contactGender = new ContactDownloadGender(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		handler.sendEmptyMessage(BEGIN_MSG);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
		// doInBackground returns -1 on any exception and otherwise the count of new contacts, so
		// zero new contacts still counts as done.
		if(result >= 0) {
			handler.sendEmptyMessage(DONE_MSG); 
		} else {
			handler.sendEmptyMessage(ERROR_MSG); 
		}
	}

	@Override
	protected void onProgressUpdate(DownloadAsyncResponse... values) {
		super.onProgressUpdate(values);
		// Only the first value is forwarded, since publishProgress is always called here with
		// exactly one response.
		Message msg = handler.obtainMessage(RUNNING_MSG, values[0]);
		msg.sendToTarget();
	}

	@Override
	protected Integer doInBackground(AppUserInfo... params) {

		AppUserInfo appUser = params[0];
		
		// The new counts of all pages are summed: e.g. page 1 with 3 new and endPage false, then
		// page 2 with 2 new and endPage true, gives 5.
		int newAmount = 0;
		boolean errorHappened = false;

		try {
			DownloadAsyncResponse contactResponse = getContactsFromServer(
					appUser, 1);
			publishProgress(contactResponse);

			// fetch following pages until the last one or until cancelled
			while (!isCancelled() && !contactResponse.endPage) {
				newAmount += contactResponse.newAmount;

				contactResponse = getContactsFromServer(appUser,
						contactResponse.nextPageIndex);
				publishProgress(contactResponse);
			}
			// Adds the last fetched page, which the loop condition skipped; after a cancel it is
			// the page fetched just before.
			newAmount += contactResponse.newAmount;
		} catch (Exception e) {
			e.printStackTrace();
			errorHappened = true;
		}

		return errorHappened ? -1 : newAmount;
	}

	/**
	 * Requests one page with the user's id and open id as query parameters, parses the JSON body,
	 * and passes each object of "contact_array" to asyncWithLocal, counting those it reports as
	 * new. The returned response holds that count, "total" (0 if absent), "end_page" and the next
	 * page index.
	 */
	private DownloadAsyncResponse getContactsFromServer(AppUserInfo appUser,
			int nextPageIndex) throws HttpException, IOException, JSONException {
		
		HttpClient httpClient = new HttpClient();

		StringBuffer url = new StringBuffer(BASIC_URL);
		url.append(asyncUrl)
				.append("?app_user_id=")
				.append(appUser.getId())
				.append("&token=").append(appUser.getOpenId())
				.append("&page=").append(nextPageIndex);

		HttpMethod httpMethod = new GetMethod(url.toString());
		httpClient.executeMethod(httpMethod);
		
		Log.i(getClass().getSimpleName(), "url:" + BASIC_URL + asyncUrl);

		InputStream inputStream = httpMethod.getResponseBodyAsStream();
		JSONObject response;
		try {
			response = AppUserInfoAPI.parseResponseStream(inputStream);
		} finally {
			// The connection is released only after parsing, because the parser reads from the
			// response stream.
			httpMethod.releaseConnection();
		}
		
		// A missing "end_page" throws JSONException, which doInBackground turns into the -1
		// result.
		boolean endPage = response.getBoolean("end_page");
		int total = response.optInt("total");
		int newAmount = 0;
		
		// The index returned is one past the page just requested, e.g. requesting page 1 yields 2
		// for the next call.
		nextPageIndex++;

		JSONArray array = response.optJSONArray("contact_array");

		if (array != null) {
			int count = array.length();

			for (int i = 0; i < count; i++) {
				JSONObject obj = array.getJSONObject(i);
				boolean newObj = contactGender.asyncWithLocal(obj);
				if(newObj) {
					newAmount++;
				}
			}
		}

		return new DownloadAsyncResponse(newAmount, total, endPage, nextPageIndex);
	}
}
