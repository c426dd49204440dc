/*
 * Empty abstract base that extends Activity and adds no fields or methods.
 */
package com.evtavik.kkcontact;

import android.app.Activity;

public abstract class AbstractThirdPartyActivity extends Activity {

}
