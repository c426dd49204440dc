/*
 * Registers a new account by phone number and password. onClick validates both fields, normalises
 * the number with PhoneNumberFormatter and passes both values, URI-encoded, to RegisterAsync.
 * RegisterAsync sends a GET request off the main thread and turns the reply into JSON through
 * parseResponseStream. When the reply has status 1, the returned user object is saved in private
 * SharedPreferences under login_app_user and MainActivity is started as a fresh task. Any other
 * reply shows the server's message. onStart closes the screen whenever the application already
 * reports a logged-in user.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.util.DeviceUtil;
import com.evtavik.kkcontact.util.PhoneNumberFormatter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        KKContactApplication app = (KKContactApplication) this.getApplication();
        
        setContentView(R.layout.activity_register);
        
        findViewById(R.id.register_btn).setOnClickListener(this);
    }

    /**
     * The checks run in a fixed order: empty number, then number shape, then empty password. Each
     * failure shows a toast and returns before any request is made, so at most one message appears
     * per tap.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_btn:
                EditText phoneNumComp = (EditText) findViewById(R.id.phone_num);
                String phoneNum = phoneNumComp.getText().toString();
                
                if (phoneNum.isEmpty()) {
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                if (!PhoneNumberFormatter.isCellPhoneInChina(phoneNum)) {
                    Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                    return;                
                }
                // Formatting runs only after isCellPhoneInChina has accepted the raw input. The
                // formatted number, not the typed text, is what the server receives.
                phoneNum = PhoneNumberFormatter.formatPhoneNum(phoneNum);
                
                EditText passwordComp = (EditText) findViewById(R.id.password);
                String password = passwordComp.getText().toString();
                
                if (password.isEmpty()) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                RegisterAsync task = new RegisterAsync();
                // Uri.encode escapes characters such as & and = so that neither value can split
                // the query string built in doInBackground. params[0] is the phone and params[1]
                // the password, and that order must match the appends there.
                task.execute(Uri.encode(phoneNum), Uri.encode(password));
                break;
        }
    }
    

    @Override
    protected void onStart() {
        super.onStart();
        // This runs on every start, not just in onCreate, so coming back to this screen after a
        // user has been stored closes it at once.
        if (getAppUserInfo() != null) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
    }
    

    
    /**
     * doInBackground runs on a worker thread and turns any I/O or JSON failure into a null result.
     * onPostExecute runs on the UI thread and shows a generic failure toast for that null.
     */
    private class RegisterAsync extends AsyncTask<String, Void, JSONObject>{

        @Override
        protected JSONObject doInBackground(String... params) {
            StringBuffer urlSb = new StringBuffer("https://www.contacts-server.example/");
            urlSb.append("api/users/register?");
            urlSb.append("phone=").append(params[0]);
            urlSb.append("&password=").append(params[1]);
            // The device mark from DeviceUtil is appended as returned, without the Uri.encode step
            // applied to phone and password.
            urlSb.append("&uuid=").append(DeviceUtil.getDeviceMark(RegisterActivity.this));        
            try {
                HttpClient httpClient = new HttpClient();
                HttpMethod get = new GetMethod(urlSb.toString());
                httpClient.executeMethod(get);

                // The whole response body must be one JSON object. An empty or non-JSON body
                // raises JSONException, which is caught below and yields null.
                return parseResponseStream(get.getResponseBodyAsStream());

            }catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                // optInt returns 0 when status is missing or not numeric, so such replies fall
                // into the error branch and show the message field, or an empty toast if it is
                // absent.
                int status = result.optInt("status");
                if (1 == status) {
                    Toast.makeText(
                            RegisterActivity.this, 
                            RegisterActivity.this.getResources().getString(R.string.phone_registe_success), 
                             Toast.LENGTH_SHORT).show();                    
                    JSONObject useInfoJson = result.optJSONObject("user");
                    Log.i(this.getClass().getSimpleName(), "useInfoJson:"+useInfoJson);
                    if (useInfoJson != null) {
                        // commit writes synchronously, so the stored user exists before
                        // MainActivity starts and reads application state.
                        SharedPreferences sharedPref = getSharedPreferences(
                                "kk_contact_private_data", Context.MODE_PRIVATE);                 
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("login_app_user", useInfoJson.toString());
                        editor.commit();
                        
                        Intent intent=new Intent();
                        intent.setClass(RegisterActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the existing task, so pressing
                        // back in MainActivity cannot return to registration or any earlier
                        // screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);  
                        RegisterActivity.this.startActivity(intent);
                    }
                    // The activity finishes on status 1 even when no user object came back; in
                    // that case nothing is stored and no other screen is opened.
                    RegisterActivity.this.finish();
                }else {
                    Toast.makeText(RegisterActivity.this, 
                                            result.optString("message"), Toast.LENGTH_SHORT).show();
                }
            }else {
                Toast.makeText(RegisterActivity.this, "注册失败，请重试", Toast.LENGTH_SHORT).show();
            }
        }
        
    }
    
    /**
     * Lines are joined without their line breaks. JSON treats breaks between tokens as whitespace,
     * so a multi-line body still parses as one object.
     */
    protected JSONObject parseResponseStream(InputStream stream) throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        String strResp;
        StringBuilder sb = new StringBuilder();
        while ((strResp = br.readLine()) != null){
            sb.append(strResp);
        }
        JSONObject result = new JSONObject(sb.toString());
        return result;
    }
    
    protected AppUserInfo getAppUserInfo() {
        KKContactApplication app = (KKContactApplication) getApplication();
        AppUserInfo appUserInfo = app.getLoginAppUserInfo();   
        return appUserInfo;
    }


    /**
     * back takes a View so its signature fits a click handler. onBackPressed passes null because
     * the argument is never read.
     */
    public void back(View view){
        finish();
    }
    
    @Override
    public void onBackPressed() {
        this.back(null);
    }
}
