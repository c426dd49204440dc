/*
 * Base class for ChatListFragment and PhoneCallFragment. It gives subclasses the logged-in user
 * from the application object and a displayCallback hook, and hides the view on destruction.
 */
package com.evtavik.kkcontact.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.evtavik.kkcontact.KKContactApplication;
import com.evtavik.kkcontact.model.AppUserInfo;

public class DisplayCallFragment extends Fragment{
	
	/**
	 * Does nothing here. PhoneCallFragment overrides it to reload the call log.
	 */
	public void displayCallback() {
		
	}
	
	protected AppUserInfo getAppUserInfo() {
		AppUserInfo loginAppUserInfo = ((KKContactApplication)(getActivity().getApplication())).getLoginAppUserInfo();
		return loginAppUserInfo;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(getClass().getSimpleName(), "onDestoryView");
		// getView() can already be null at this point, so the check avoids a NullPointerException.
		if(getView() != null){
			getView().setVisibility(View.GONE);
		}
	}
}
