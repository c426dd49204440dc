/*
 * Lets a user set a new password. The save button reads the field and shows a prompt if it is
 * empty; otherwise ResetPasswordAsync sends a GET request with user_id and token taken from the
 * launching intent's extras plus the URL-encoded password. The server's message is shown, and the
 * screen closes only on status 1. Back returns result 0 under code 1001, as other screens here do.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends Activity implements View.OnClickListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        // The activity is its own click listener; onClick dispatches by view id.
        findViewById(R.id.save_btn).setOnClickListener(this);

        init();
    }

    private void init() {

    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.save_btn:
                EditText password = (EditText) findViewById(R.id.password);
                // Only an empty field is rejected; a password of spaces is sent as is.
                if ( ! password.getText().toString().isEmpty()){
                    ResetPasswordAsync resetPasswordAsync = new ResetPasswordAsync();
                    resetPasswordAsync.execute(password.getText().toString());
                } else {
                    Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private class ResetPasswordAsync extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            StringBuffer url = new StringBuffer("https://www.shop-service.example/");
            url.append("api/users/reset_password?");
            // The launching intent must carry extras with user_id and token; getInt falls back to
            // 0 if user_id is absent.
            url.append("user_id=").append(getIntent().getExtras().getInt("user_id"));
            url.append("&token=").append(getIntent().getExtras().getString("token"));
            try {
                // Encoding keeps characters such as spaces or & from breaking the query, e.g. "a
                // b&c" is sent as a+b%26c. If encoding fails, the password parameter is left off.
                url.append("&password=").append(URLEncoder.encode(params[0], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // log only the endpoint, the query carries the token and password
            Log.i(getClass().getSimpleName(), url.substring(0, url.indexOf("?")));

            try {
                HttpClient client = new HttpClient();
                HttpMethod method = new GetMethod(url.toString());
                client.executeMethod(method);

                return parseResponseStream(method.getResponseBodyAsStream());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected  void onPostExecute(JSONObject jsonObject) {
            // The server message is shown for any parsed reply, but only status 1 closes the
            // screen; a null result from a network or parse failure shows a generic failure string
            // instead.
            if (jsonObject != null) {
                Toast.makeText(PasswordActivity.this,jsonObject.optString("message"),Toast.LENGTH_SHORT).show();

                if (1 == jsonObject.optInt("status")) {
                    finish();
                }
            } else {
                Toast.makeText(PasswordActivity.this, getResources().getString(R.string.phone_verify_code_check_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void back(View v){
        Intent intent = new Intent();
        intent.putExtra("result",0);
        setResult(1001,intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Joins all response lines without separators and parses the text as one JSON object;
     * non-object text throws JSONException.
     */
    protected JSONObject parseResponseStream(InputStream responseStream)
            throws IOException, JSONException {

        BufferedReader reader = new BufferedReader(new InputStreamReader( responseStream));
        StringBuilder stringBuilder = new StringBuilder();
        String str = reader.readLine();
        while (str != null) {
            stringBuilder.append(str);
            str = reader.readLine();
        }

        JSONObject jsonObject  = new JSONObject(stringBuilder.toString());
        return jsonObject;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Reads the logged-in user from the application object; the reset request itself takes its
     * identity from the intent extras instead.
     */
    protected AppUserInfo getAppUserInfo() {
        KKContactApplication myApp = (KKContactApplication) getApplication();
        AppUserInfo userInfo = myApp.getLoginAppUserInfo();
        return userInfo;
    }
}
