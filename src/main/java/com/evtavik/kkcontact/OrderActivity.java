/*
 * Shows one order passed in as JSON text and lets the buyer confirm receipt or the seller ship it.
 * onCreate parses the "good" extra into goodJSONObject and sets isBuyer by comparing the logged-in
 * user id with buyer_id; both then decide the status texts, the logistics rows and the submit
 * button. A seller picks a trade mode through mode(): face-to-face sets expressCode directly,
 * while courier runs ExpressListAsync and sets it from the picked entry. postId() and
 * onActivityResult supply expressPostid. submit() checks those fields and runs UpdateOrderAsync,
 * which closes the screen when the server replies with status 1.
 */
package com.evtavik.kkcontact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavik.kkcontact.model.AppUserInfo;
import com.evtavik.kkcontact.model.ContactBean;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends Activity {

    /**
     * The parsed order, read later by chat, postId and UpdateOrderAsync; it stays null if the
     * extra cannot be parsed.
     */
    private JSONObject goodJSONObject;
    /**
     * True only when the logged-in user id equals buyer_id; it picks the remark wording, the
     * button action, the validation in submit and the parameters UpdateOrderAsync sends.
     */
    boolean isBuyer;
    /**
     * Null until the seller picks a mode; then either "facetoface" from mode() or the code field
     * of an entry picked from the courier list. submit refuses to go on while it is null.
     */
    String expressCode = null;
    /**
     * Tracking number returned by PostidActivity through onActivityResult and sent as post_id.
     */
    String expressPostid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KKContactApplication app = (KKContactApplication) getApplication();

        setContentView(R.layout.activity_order);

        //get goods js object
        Intent intent = getIntent();
        try {
            // Malformed text in the "good" extra jumps to the catch below, leaving the layout's
            // default texts on screen.
            JSONObject goods = new JSONObject(intent.getStringExtra("good"));
            goodJSONObject = goods;

            // optInt yields 0 when buyer_id is absent.
            if (getAppUserInfo().getId() == goods.optInt("buyer_id"))
                isBuyer = true;
            else
                isBuyer = false;

            // optString returns an empty string for a missing key, so the images load only when a
            // thumbnail URL is present.
            if (goods.optString("thumbnail") != null && !goods.optString("thumbnail").equals("")) {
                ImageView background = (ImageView) findViewById(R.id.background);
                background.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The same thumbnail is drawn twice: as a faded backdrop at alpha 80 out of 255
                // and as the sharp foreground image.
                background.setAlpha(80);
                ImageLoader.getInstance().displayImage(goods.optString("thumbnail"), background);

                ImageView imageView = (ImageView) findViewById(R.id.image);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().displayImage(goods.optString("thumbnail"), imageView);
            }
            TextView statusMessage = (TextView) findViewById(R.id.status_message);
            ImageView statusBar = (ImageView) findViewById(R.id.status_bar);
            TextView statusRemark = (TextView) findViewById(R.id.status_remark);
            // Status 1 means paid and awaiting shipment, 2 means shipped and awaiting receipt, and
            // 3 means completed; any other value leaves the status views as laid out.
            switch (goods.optInt("order_status")) {
                case 1:
                    statusMessage.setText("已付款/待发货/待收货");
                    statusBar.setImageDrawable(getResources().getDrawable(R.drawable.trade_progress_1));
                    if (isBuyer)
                        statusRemark.setText("我已付款，等待卖家发货");
                    else
                        statusRemark.setText("买家已付款，等待我发货");

                    break;
                case 2:
                    statusMessage.setText("已付款/已发货/待收货");
                    statusBar.setImageDrawable(getResources().getDrawable(R.drawable.trade_progress_2));
                    if (isBuyer)
                        statusRemark.setText("卖家已发货，等待我收货");
                    else
                        statusRemark.setText("我已发货，等待买家收货");

                    break;
                case 3:
                    statusMessage.setText("交易成功");
                    statusMessage.setTextSize(15);
                    statusBar.setVisibility(View.GONE);
                    statusRemark.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            TextView name = (TextView) findViewById(R.id.name);
            name.setText(goods.optString("name"));

            // The displayed total is price plus shipping, rounded half-up to two decimals, e.g.
            // price 12.5 and express 8 give 20.50.
            BigDecimal total = new BigDecimal(goods.optDouble("price") + goods.optDouble("express"));
            total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
            TextView price = (TextView) findViewById(R.id.price);
            price.setText(total + "元");

            // Shipping is shown on its own with the same rounding, e.g. 8 becomes 8.00.
            BigDecimal express = new BigDecimal(goods.optDouble("express"));
            express = express.setScale(2, BigDecimal.ROUND_HALF_UP);
            TextView remark = (TextView) findViewById(R.id.remark);
            remark.setText("(包含" + express + "元运费)");

            TextView nickname = (TextView) findViewById(R.id.nickname);
            nickname.setText(goods.optString("nickname") + " " + goods.optString("phone"));

            TextView address = (TextView) findViewById(R.id.address);
            address.setText(goods.optString("address"));

            TextView out_trade_no = (TextView) findViewById(R.id.out_trade_no);
            out_trade_no.setText(goods.optString("out_trade_no"));

            TextView trade_no = (TextView) findViewById(R.id.trade_no);
            trade_no.setText(goods.optString("trade_no"));

            TextView updated_at = (TextView) findViewById(R.id.updated_at);
            updated_at.setText(goods.optString("updated_at"));

            TextView trade_mode = (TextView) findViewById(R.id.trade_mode);

            // Once shipped (status 2 or more), the recorded courier name is shown; face-to-face
            // hides the tracking-number row because there is none, otherwise post_id fills it.
            // Before shipping, the buyer gets a notice with the row disabled, and the seller is
            // prompted to choose a mode.
            if (goods.optInt("order_status") >= 2) {
                if (!goods.optString("code").equals("")){
                    if (goods.optString("code").equals("facetoface")){
                        trade_mode.setText(goods.optString("express_name"));
                        findViewById(R.id.number_row).setVisibility(View.GONE);
                        findViewById(R.id.number_line).setVisibility(View.GONE);
                    } else {
                        trade_mode.setText(goods.optString("express_name"));
                        TextView post_id = (TextView) findViewById(R.id.post_id);
                        post_id.setText(goods.optString("post_id"));
                    }
                }
            } else {
                if (isBuyer) {
                    findViewById(R.id.mode_row).setClickable(false);
                    ((TextView) findViewById(R.id.trade_mode_text)).setVisibility(View.GONE);
                    trade_mode.setText("卖家还没发货，暂无物流信息");
                    trade_mode.setPadding(30, trade_mode.getPaddingTop(), trade_mode.getPaddingRight(), trade_mode.getPaddingBottom());
                    findViewById(R.id.number_row).setVisibility(View.GONE);
                    findViewById(R.id.number_line).setVisibility(View.GONE);
                } else {
                    trade_mode.setText("请选择交易方式");
                }
            }

            // A completed order disables the button and the mode row. A buyer keeps an enabled
            // receive button in status 1 and 2. A seller can ship only in status 1; in status 2
            // the button is disabled while waiting for the buyer.
            Button submitBtn = (Button) findViewById(R.id.submit_btn);
            if (goods.optInt("order_status") == 3) {
                submitBtn.setText("已完成");
                submitBtn.setEnabled(false);
                findViewById(R.id.mode_row).setClickable(false);
            } else if (isBuyer) {
                submitBtn.setText("收货");
                findViewById(R.id.mode_row).setClickable(false);
            } else {
                if (goods.optInt("order_status") == 2){
                    submitBtn.setText("等待收货");
                    submitBtn.setEnabled(false);
                    findViewById(R.id.mode_row).setClickable(false);
                } else
                    submitBtn.setText("发货");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Fetches the list of courier companies for the logged-in user and shows it as a picker.
     * Picking an entry sets the trade-mode text and expressCode, and reveals the tracking-number
     * row so postId can be used.
     */
    private class ExpressListAsync extends AsyncTask<String, Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... params) {
            StringBuffer url = new StringBuffer("https://www.shop-service.example/");
            url.append("api/express/show?");
            url.append("user_id=").append(getAppUserInfo().getId());
            url.append("&token=").append(getAppUserInfo().getOpenId());

            // log only the endpoint, the query carries the token
            Log.i(getClass().getSimpleName(), url.substring(0, url.indexOf("?")));
            try {
                HttpClient client = new HttpClient();
                HttpMethod method = new GetMethod(url.toString());
                // The HTTP status is not inspected; whatever body arrives is parsed, and a body
                // that is not a JSON array ends in the JSONException branch and returns null.
                client.executeMethod(method);

                try {
                    return parseResponseStream(method.getResponseBodyAsStream());
                } finally {
                    // Runs whether parsing succeeds or throws, so the connection is returned in
                    // both cases.
                    method.releaseConnection();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // A null result from a network or parse failure shows no dialog. Entries that fail
            // getJSONObject are skipped in both lists together, so dialog position i always maps
            // to expressList.get(i).
            if (jsonArray != null) {
                // Rebuilt on each fetch; the click listener below reads this field rather than a
                // local list.
                expressList = new ArrayList<JSONObject>();
                List<String> expressStrList = new ArrayList<String>();
                int listSize = jsonArray.length();
                for (int i = 0; i < listSize; i++) {
                    try {
                        JSONObject tmp = jsonArray.getJSONObject(i);
                        expressList.add(tmp);
                        expressStrList.add(tmp.optString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderActivity.this);
                builder.setTitle("常用物流");
                builder.setItems(expressStrList.toArray(new CharSequence[expressStrList.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        JSONObject tmp = expressList.get(i);

                        TextView trade_mode = (TextView) findViewById(R.id.trade_mode);
                        trade_mode.setText(tmp.optString("name"));
                        // Only the code changes here; any tracking number entered earlier stays in
                        // expressPostid.
                        expressCode = tmp.optString("code");
                        findViewById(R.id.number_row).setVisibility(View.VISIBLE);
                        findViewById(R.id.number_line).setVisibility(View.VISIBLE);
                    }
                });
                builder.show();

            }
        }
    }

    /**
     * Opens a chat with the order's counterpart by wrapping the order's "user" object, as JSON
     * text, in a ContactBean passed to ChatActivity.
     */
    public void chat(View v) {
        ContactBean contactBean = new ContactBean();
        contactBean.setUser(goodJSONObject.optJSONObject("user").toString());

        Intent intent = new Intent(OrderActivity.this, ChatActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact", contactBean);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * A buyer skips validation. A seller must have chosen a mode and, for courier delivery,
     * supplied a tracking number. Either way the user confirms in a dialog before UpdateOrderAsync
     * runs; the cancel button only dismisses it.
     */
    public void submit(View v) {
        String remark = "确认已经发货?";
        if (isBuyer) {
            remark = "你确认收货之后，卖家将收到款。确定吗?";
        } else {
            if (expressCode == null) {
                Toast.makeText(this, "请选择交易方式", Toast.LENGTH_SHORT).show();
                return;
            } else if (expressCode != "facetoface" & expressPostid == null) {
                Toast.makeText(this, "请输入快递单号", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(remark)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new UpdateOrderAsync().execute();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
    }

    /**
     * Face-to-face is settled at once and hides the tracking-number row. Courier delivery only
     * starts the async list fetch; expressCode is set later, when an entry is picked.
     */
    public void mode(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("交易方式");
        final CharSequence[] tradeModes = {"面对面交易", "快递"};
        builder.setItems(tradeModes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    TextView trade_mode = (TextView) findViewById(R.id.trade_mode);
                    trade_mode.setText("面对面交易");
                    expressCode = "facetoface";
                    findViewById(R.id.number_row).setVisibility(View.GONE);
                    findViewById(R.id.number_line).setVisibility(View.GONE);
                } else if (i == 1) {
                    ExpressListAsync expressListAsync = new ExpressListAsync();
                    expressListAsync.execute();
                }
            }
        });

        builder.show();
    }

    /**
     * While the order is unshipped (status 1), this opens PostidActivity with request code 1001 to
     * enter a tracking number. At later statuses it opens express_url in WebviewDetailActivity to
     * view tracking.
     */
    public void postId(View v) {
        if (goodJSONObject.optInt("order_status") == 1) {
            Intent intent = new Intent();
            intent.setClass(this, PostidActivity.class);
            startActivityForResult(intent, 1001);
        } else {
            Intent intent = new Intent();
            intent.putExtra("url", goodJSONObject.optString("express_url"));
            intent.setClass(this, WebviewDetailActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A buyer sends order_status 3 to confirm receipt. A seller sends 2 with the mode code and
     * tracking number; for face-to-face, expressPostid is usually still null, and StringBuffer
     * appends it as the text null. Both send order_id.
     */
    private class UpdateOrderAsync extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            StringBuffer url = new StringBuffer("https://www.shop-service.example/");
            url.append("api/order/update?");
            url.append("user_id=").append(getAppUserInfo().getId());
            url.append("&token=").append(getAppUserInfo().getOpenId());
            if (isBuyer) {
                url.append("&order_status=").append(3);
            } else {
                url.append("&order_status=").append(2);
                url.append("&code=").append(expressCode);
                url.append("&post_id=").append(expressPostid);
            }
            url.append("&order_id=").append(goodJSONObject.optString("order_id"));
            // log only the endpoint, the query carries the token
            Log.i(getClass().getSimpleName(), url.substring(0, url.indexOf("?")));

            try {
                HttpClient client = new HttpClient();
                HttpMethod method = new GetMethod(url.toString());
                client.executeMethod(method);

                return parseResponseObjectStream(method.getResponseBodyAsStream());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Only a reply with status 1 shows the server message and closes the screen; other
            // statuses and a null result leave the screen open with no feedback.
            if (jsonObject != null) {

                if (jsonObject.optInt("status") == 1) {
                    Toast.makeText(OrderActivity.this, jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }

    List<JSONObject> expressList;

    /**
     * Reads the logged-in user from the application object; its id and open id feed the role check
     * and every request's user_id and token.
     */
    protected AppUserInfo getAppUserInfo() {
        KKContactApplication myApp = (KKContactApplication) getApplication();
        AppUserInfo userInfo = myApp.getLoginAppUserInfo();
        return userInfo;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1001 with result extra 1 is taken; it sets both the shown number and
        // expressPostid, so submit's check passes.
        if (requestCode == 1001) {
            if (data.getIntExtra("result", 0) == 1) {
                TextView post_id = (TextView) findViewById(R.id.post_id);
                post_id.setText(data.getStringExtra("postid"));
                expressPostid = data.getStringExtra("postid");
            }
        }
    }

    /**
     * Hands back result extra 0 under result code 1001 and closes; onBackPressed routes here so
     * the system back key gives the same result.
     */
    public void back(View v) {
        Intent intent = new Intent();
        intent.putExtra("result", 0);
        setResult(1001, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        back(null);
    }

    /**
     * Reads the whole body line by line, joining lines without separators, and parses it as a JSON
     * array; a non-array body throws JSONException.
     */
    protected JSONArray parseResponseStream(InputStream responseStream)
            throws IOException, JSONException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                responseStream));
        StringBuilder stringBuilder = new StringBuilder();
        String str = reader.readLine();
        while (str != null) {
            stringBuilder.append(str);
            str = reader.readLine();
        }

        JSONArray jsonArray = new JSONArray(stringBuilder.toString());
        return jsonArray;
    }

    /**
     * Same reading as parseResponseStream, but the body must be a JSON object.
     */
    protected JSONObject parseResponseObjectStream(InputStream responseStream)
            throws IOException, JSONException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                responseStream));
        StringBuilder stringBuilder = new StringBuilder();
        String str = reader.readLine();
        while (str != null) {
            stringBuilder.append(str);
            str = reader.readLine();
        }

        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
        return jsonObject;
    }
}
