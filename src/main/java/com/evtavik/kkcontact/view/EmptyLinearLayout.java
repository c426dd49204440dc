/*
 * A LinearLayout subclass that adds nothing beyond its single-context constructor.
 */
package com.evtavik.kkcontact.view;

import android.content.Context;
import android.widget.LinearLayout;

public class EmptyLinearLayout extends LinearLayout {
	
	public EmptyLinearLayout(Context context) {
		super(context);
	}
}
