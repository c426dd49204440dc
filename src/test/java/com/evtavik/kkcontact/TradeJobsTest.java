/*
 * Drives the market screens end to end. Each test sets up users, goods, addresses, balances and
 * orders through HTTP calls to the test server, and stores a user in the app's preferences as a
 * sign-in would. It then builds screens with Robolectric, clicks through them, and checks the
 * toasts and texts shown as well as what the server and the stored user hold afterwards. The
 * screen helpers find views by their label, walk dialogs and hand results back between activities.
 * The server helpers all go through api, which returns the raw response body, and each test uses
 * its own phone numbers so that registrations don't clash.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.clipimage.ClipImageActivity;
import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.evtavik.kkcontact.stub.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

/** The market jobs of issue 5 (addresses, buy, orders, cash, profile), run from their screens against the stand-in server. */
@RunWith(HostRunner.class)
public class TradeJobsTest {

	/**
	 * The Robolectric application, read again after each boot. It is used to build intents, to
	 * write the sign-in preferences and to read the activities started next.
	 */
	private Application app;

	@Before
	public void boot() throws Exception {
		Host.boot();
		app = RuntimeEnvironment.getApplication();
	}

	// ---------------------------------------------------------------- addresses

	@Test
	public void addressFromTheProfileIsSavedAndListedEachEmptyFieldRefused() throws Exception {
		// The user is signed in before the profile screen is built, so the screen finds a stored
		// user when it starts.
		signIn(user("13900050001"));
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		clickText(profile, R.string.profile_address_label);
		// The address screens are reached by clicks, so each one is taken from Host.startNext
		// instead of being built directly.
		AddressActivity addresses = (AddressActivity) Host.startNext();
		addresses.findViewById(R.id.new_btn).performClick();
		AddressEditActivity edit = (AddressEditActivity) Host.startNext();
		View save = edit.findViewById(R.id.submit_btn);

		// Empty fields are refused in form order: name, phone, area, then street. Each click gives
		// one toast, and the form is filled one field further before the next click.
		assertEquals("请输入姓名", Host.toastOnClick(save));
		Host.fill(edit, R.id.nickname, "张三");
		assertEquals("请输入手机号码", Host.toastOnClick(save));
		Host.fill(edit, R.id.phone, "13900050009");
		assertEquals("请选择所在地区", Host.toastOnClick(save));
		// The area row opens the district picker, which pickArea walks and returns from. The row
		// then shows province, city and district joined by spaces.
		clickUp(edit.findViewById(R.id.district));
		pickArea(edit, "北京市", "北京市", "朝阳区");
		assertEquals("北京市 北京市 朝阳区", Host.text(edit, R.id.district));
		assertEquals("请输入收货地址", Host.toastOnClick(save));
		Host.fill(edit, R.id.address, "建国路1号");
		assertEquals("收货地址已保存", Host.toastOnClick(save));
		assertTrue(edit.isFinishing());

		// The save finished the edit screen, and returnTo hands control back to the list, which
		// loads the new address later; hence the wait for one row.
		Host.returnTo(addresses, edit);
		ListView list = addresses.findViewById(R.id.address_list);
		assertTrue(Host.idleUntil(() -> list.getAdapter().getCount() == 1, 5000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("张三 13900050009", text(row, android.R.id.text1));
		// The second line joins the area text and the street with no separator.
		assertEquals("北京市 北京市 朝阳区建国路1号", text(row, android.R.id.text2));
	}

	// ---------------------------------------------------------------- buy

	@Test
	public void buyFromTheBalancePlacesTheOrderForBuyerAndSeller() throws Exception {
		JSONObject seller = user("13900050011");
		int goodId = good(seller, "旧台灯", "30", "5");
		// A balance of 100 covers the total of 35 and leaves 65.
		JSONObject buyer = withBalance(user("13900050012"), 100);
		address(buyer, "李四");
		signIn(buyer);

		// The good screen takes the good as JSON text, read from the seller's own single list.
		Intent show = new Intent(app, GoodActivity.class).putExtra("good", listed(seller, "single", goodId).toString());
		Activity goodScreen = Robolectric.buildActivity(GoodActivity.class, show).setup().get();
		clickText(goodScreen, R.string.good_buy_label);
		BuyActivity buy = (BuyActivity) Host.startNext();
		// The good and the buyer's default address both load from the server, so the test waits
		// until the name and address line are filled before it reads the prices.
		assertTrue(Host.idleUntil(() -> "旧台灯".equals(Host.text(buy, R.id.name))
				&& Host.text(buy, R.id.nickname).startsWith("李四 "), 5000));
		assertEquals("30.00元", Host.text(buy, R.id.price));
		assertEquals("运费5.00元", Host.text(buy, R.id.express));
		// The total is price plus express: 30 + 5 = 35, shown with two decimals.
		assertEquals("合计：35.00元", Host.text(buy, R.id.amount));
		assertEquals("北京市 北京市 朝阳区建国路1号", Host.text(buy, R.id.address));
		assertEquals(Arrays.asList("余额支付（可用100.00元）", "支付宝", "微信支付"), Arrays.asList(Host.text(buy,
				R.id.balance_selector), Host.text(buy, R.id.alipay_selector), Host.text(buy, R.id.weixin_selector)));

		// No payment selector is clicked first, yet the order is paid from the balance.
		assertEquals("购买成功", Host.toastOnClick(viewWithText(buy, R.string.buy_submit_label)));
		assertTrue(buy.isFinishing());
		// A successful purchase finishes both the buy screen and the good screen behind it.
		assertTrue(goodScreen.isFinishing());
		// 100 − 35 = 65, checked in both the stored user and the server so that the two copies
		// agree.
		assertEquals(65.0, Host.storedUser().getDouble("balance"), 0.001);
		assertEquals(65.0, serverUser(buyer).getDouble("balance"), 0.001);
		// Status 1 in the buyer's bought list and in the seller's sold list marks the paid order
		// on each side.
		assertEquals(1, listed(buyer, "bought", goodId).getInt("order_status"));
		assertEquals(1, listed(seller, "sold", goodId).getInt("order_status"));
	}

	@Test
	public void alipayAndWeixinStayUnpaidAndTooLittleBalanceGivesTheServersMessage() throws Exception {
		JSONObject seller = user("13900050021");
		int goodId = good(seller, "旧书架", "30", "5");
		// A balance of 20 is 15 short of the total of 35, which the third toast reports.
		JSONObject buyer = withBalance(user("13900050022"), 20);
		address(buyer, "王五");
		signIn(buyer);
		// The buy screen is opened directly with only the good id, so it loads the good itself.
		BuyActivity buy = Robolectric.buildActivity(BuyActivity.class,
				new Intent(app, BuyActivity.class).putExtra("good_id", goodId)).setup().get();
		assertTrue(Host.idleUntil(() -> Host.text(buy, R.id.nickname).startsWith("王五 "), 5000));
		View pay = viewWithText(buy, R.string.buy_submit_label);

		buy.findViewById(R.id.alipay_selector).performClick();
		// The chosen provider is named in each refusal, and neither of the two other providers
		// places an order.
		assertEquals("支付未完成（alipay 支付暂不可用），请使用余额支付", Host.toastOnClick(pay));
		buy.findViewById(R.id.weixin_selector).performClick();
		assertEquals("支付未完成（weixin 支付暂不可用），请使用余额支付", Host.toastOnClick(pay));
		buy.findViewById(R.id.balance_selector).performClick();
		assertEquals("余额不足，还需15.00元", Host.toastOnClick(pay));

		// After three refused payments the screen stays open, the balance is still 20, the buyer's
		// bought list is empty and the good keeps status 1.
		assertFalse(buy.isFinishing());
		assertEquals(20.0, serverUser(buyer).getDouble("balance"), 0.001);
		assertEquals(0, new JSONArray(api("goods/bought?" + Host.auth(buyer) + "&page=1")).length());
		assertEquals(1, listed(seller, "single", goodId).getInt("status"));
	}

	// ---------------------------------------------------------------- orders

	@Test
	public void sellerShipsByExpressBuyerTracksAndConfirmsAndTheSellerIsPaid() throws Exception {
		JSONObject seller = user("13900050031");
		JSONObject buyer = user("13900050032");
		// ordered leaves a paid, post-free order at a price of 200, so both sides start in the
		// paid state.
		int goodId = ordered(seller, buyer, "旧相机", "200");

		signIn(seller);
		OrderActivity sold = orderFromList(4, "待发货");
		assertEquals("买家已付款，等待我发货", Host.text(sold, R.id.status_remark));
		// The trade-mode row opens a dialog. pickExpress chooses express and then company 0, whose
		// name the row then shows.
		clickUp(sold.findViewById(R.id.trade_mode));
		pickExpress(sold, 0);
		assertEquals("顺丰速运", Host.text(sold, R.id.trade_mode));
		clickUp(sold.findViewById(R.id.post_id));
		// The tracking number is typed on its own screen and handed back through returnTo.
		PostidActivity postid = (PostidActivity) Host.startNext();
		Host.fill(postid, R.id.postid, "SF1001");
		postid.findViewById(R.id.save_btn).performClick();
		Host.returnTo(sold, postid);
		assertEquals("SF1001", Host.text(sold, R.id.post_id));
		// Shipping asks for confirmation, and after the answer's toast the screen closes.
		assertEquals("已发货", confirmSubmit(sold, "确认已经发货?"));
		assertTrue(sold.isFinishing());

		// Signing in as the buyer swaps the stored user, so the list opened next is the buyer's
		// bought list (3).
		signIn(buyer);
		OrderActivity bought = orderFromList(3, "待收货");
		assertEquals("卖家已发货，等待我收货", Host.text(bought, R.id.status_remark));
		assertEquals("顺丰速运", Host.text(bought, R.id.trade_mode));
		assertEquals("SF1001", Host.text(bought, R.id.post_id));
		// Tapping the number opens a web view on the express_url that the server lists for the
		// order. Fetching that page shows the tracking number.
		clickUp(bought.findViewById(R.id.post_id));
		WebviewDetailActivity tracking = (WebviewDetailActivity) Host.startNext();
		String url = listed(buyer, "bought", goodId).getString("express_url");
		assertEquals(url, shadowOf((WebView) tracking.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(Host.get(url).contains("运单号：SF1001"));

		// Confirming receipt sets the order to status 3, and the server then shows the seller's
		// balance as 190.
		assertEquals("已确认收货，货款已付给卖家", confirmSubmit(bought, "你确认收货之后，卖家将收到款。确定吗?"));
		assertEquals(3, listed(seller, "sold", goodId).getInt("order_status"));
		assertEquals(190.0, serverUser(seller).getDouble("balance"), 0.001); // 200 less the seller's 5% fee
	}

	@Test
	public void shippingNeedsATradeModeAndForExpressATrackingNumber() throws Exception {
		JSONObject seller = user("13900050041");
		int goodId = ordered(seller, user("13900050042"), "旧风扇", "50");
		signIn(seller);
		OrderActivity order = orderScreen(listed(seller, "sold", goodId));
		View submit = order.findViewById(R.id.submit_btn);

		// Submit checks in order: a trade mode first, then, for express, a tracking number.
		assertEquals("请选择交易方式", Host.toastOnClick(submit));
		clickUp(order.findViewById(R.id.trade_mode));
		pickExpress(order, 1);
		assertEquals("请输入快递单号", Host.toastOnClick(submit));
		clickUp(order.findViewById(R.id.post_id));
		PostidActivity postid = (PostidActivity) Host.startNext();
		// An empty number is also refused on the number screen, which stays open. Backing out
		// leaves the order without a number, as the next toast shows.
		assertEquals("请输入快递单号", Host.toastOnClick(postid.findViewById(R.id.save_btn)));
		assertFalse(postid.isFinishing());
		postid.onBackPressed();
		Host.returnTo(order, postid);
		assertEquals("请输入快递单号", Host.toastOnClick(submit));

		// face to face needs no number
		clickUp(order.findViewById(R.id.trade_mode));
		// Item 0 of the mode dialog is face to face, and choosing it hides the number row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("面对面交易", Host.text(order, R.id.trade_mode));
		assertEquals(View.GONE, order.findViewById(R.id.number_row).getVisibility());
		assertEquals("已发货", confirmSubmit(order, "确认已经发货?"));
		JSONObject shipped = listed(seller, "sold", goodId);
		assertEquals(2, shipped.getInt("order_status"));
		// For this mode the server keeps code facetoface, the mode's name and an empty post_id.
		assertEquals("facetoface|面对面交易|", shipped.getString("code") + "|" + shipped.getString("express_name")
				+ "|" + shipped.getString("post_id"));
	}

	@Test
	public void orderScreenShowsEachSideItsStatusAndButtons() throws Exception {
		JSONObject seller = user("13900050051");
		JSONObject buyer = user("13900050052");
		int goodId = ordered(seller, buyer, "旧吉他", "80");
		// Each prefix is the status message with its separator, and for a finished trade also the
		// hidden remark "-". The expected lines below therefore differ only in remark, mode,
		// number row, button and mode row.
		String paid = "已付款/待发货/待收货|";
		String sent = "已付款/已发货/待收货|";
		String done = "交易成功|-|";

		// In the paid state the seller can pick a mode (clickable mode row, visible number row)
		// and ship. The buyer sees no tracking yet but can already press receive.
		assertEquals(paid + "买家已付款，等待我发货|请选择交易方式|number row|发货|enabled|mode row", seen(seller, "sold", goodId));
		assertEquals(paid + "我已付款，等待卖家发货|卖家还没发货，暂无物流信息|-|收货|enabled|-", seen(buyer, "bought", goodId));
		String orderId = listed(seller, "sold", goodId).getString("order_id");
		// Status changes here go straight to the server, so each seen call reads the order again.
		api("order/update?" + Host.auth(seller) + "&order_status=2&code=facetoface&post_id=null&order_id=" + orderId);
		// Once the good is shipped, the seller's button reads wait-for-receipt and is disabled,
		// and the mode row no longer takes clicks.
		assertEquals(sent + "我已发货，等待买家收货|面对面交易|-|等待收货|-|-", seen(seller, "sold", goodId));
		assertEquals(sent + "卖家已发货，等待我收货|面对面交易|-|收货|enabled|-", seen(buyer, "bought", goodId));
		// Status 3 from the buyer ends the trade. Both sides then see the remark hidden and a
		// disabled done button.
		api("order/update?" + Host.auth(buyer) + "&order_status=3&order_id=" + orderId);
		assertEquals(done + "面对面交易|-|已完成|-|-", seen(seller, "sold", goodId));
		assertEquals(done + "面对面交易|-|已完成|-|-", seen(buyer, "bought", goodId));
	}

	// ---------------------------------------------------------------- cash

	@Test
	public void cashFromTheSettingsTabTakesTheWholeBalanceOffTheServerAndTheStoredUser() throws Exception {
		JSONObject me = withBalance(user("13900050061"), 12.3);
		// openMain returns only after main has refreshed the stored user, so the settings tab
		// shows the server's balance; 12.3 shows as 12.30 in the hint.
		MainActivity main = openMain(me);
		main.findViewById(R.id.setting_tab).performClick();
		clickText(main, R.string.setting_cash_label);
		CashActivity cash = (CashActivity) Host.startNext();
		assertEquals("当前账户余额12.30元", ((EditText) cash.findViewById(R.id.amount)).getHint().toString());

		Host.fill(cash, R.id.account, "me@alipay.example");
		Host.fill(cash, R.id.nickname, "赵六");
		Host.fill(cash, R.id.amount, "12.3");
		assertEquals("提现申请已提交", Host.toastOnClick(cash.findViewById(R.id.submit_btn)));
		assertTrue(cash.isFinishing());
		// Cashing the whole 12.3 leaves 0 on the server and also in the stored user.
		assertEquals(0.0, serverUser(me).getDouble("balance"), 0.001);
		assertEquals(0.0, Host.storedUser().getDouble("balance"), 0.001);
	}

	@Test
	public void cashRefusesEmptyFieldsANonNumberZeroAndMoreThanTheBalance() throws Exception {
		JSONObject me = withBalance(user("13900050071"), 50);
		signIn(me);
		CashActivity cash = Robolectric.buildActivity(CashActivity.class).setup().get();
		View submit = cash.findViewById(R.id.submit_btn);

		// Checks run in field order: account, real name, amount. Then the amount must parse, be
		// nonzero and not exceed the balance.
		assertEquals("请输入支付宝账号", Host.toastOnClick(submit));
		Host.fill(cash, R.id.account, "me@alipay.example");
		assertEquals("请输入你的支付宝账号的真实姓名", Host.toastOnClick(submit));
		Host.fill(cash, R.id.nickname, "孙七");
		assertEquals("请输入提现金额", Host.toastOnClick(submit));
		Host.fill(cash, R.id.amount, ".");
		// A lone dot is not empty, but it is not a number.
		assertEquals("请输入正确的提现金额", Host.toastOnClick(submit));
		Host.fill(cash, R.id.amount, "0");
		assertEquals("提现金额不能为0", Host.toastOnClick(submit));
		Host.fill(cash, R.id.amount, "50.01");
		// 50.01 is one cent more than the balance of 50 and is refused, so the server balance
		// stays 50.
		assertEquals("提现金额不能大于余额", Host.toastOnClick(submit));
		assertFalse(cash.isFinishing());
		assertEquals(50.0, serverUser(me).getDouble("balance"), 0.001);
	}

	// ---------------------------------------------------------------- profile

	@Test
	public void profileSavesNicknameSexAreaAndANewCroppedAvatar() throws Exception {
		JSONObject me = user("13900050081");
		MainActivity main = openMain(me);
		main.findViewById(R.id.setting_tab).performClick();
		// The condition is never true, so this only runs pending work for 200 ms, letting the
		// settings fragment show before the avatar row is clicked.
		Host.idleUntil(() -> false, 200);
		clickUp(main.findViewById(R.id.app_user_avatar));
		ProfileActivity profile = (ProfileActivity) Host.startNext();

		clickUp(profile.findViewById(R.id.nickname));
		NicknameActivity nickname = (NicknameActivity) Host.startNext();
		// Clearing the field checks the empty-name refusal.
		Host.fill(nickname, R.id.nickname, "");
		assertEquals("请输入名字", Host.toastOnClick(nickname.findViewById(R.id.save_btn)));
		Host.fill(nickname, R.id.nickname, "小李");
		nickname.findViewById(R.id.save_btn).performClick();
		Host.returnTo(profile, nickname);
		assertEquals("小李", Host.text(profile, R.id.nickname));
		// Each profile change reaches the stored user later, so the test waits for the stored copy
		// instead of reading it at once.
		assertTrue(Host.idleUntil(() -> "小李".equals(Host.storedUser().optString("nickname")), 5000));

		clickUp(profile.findViewById(R.id.sex));
		// Item 1 of the sex dialog is stored as sex 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", Host.text(profile, R.id.sex));
		assertTrue(Host.idleUntil(() -> Host.storedUser().optInt("sex") == 2, 5000));

		clickUp(profile.findViewById(R.id.district));
		pickArea(profile, "浙江省", "杭州市", "西湖区");
		assertEquals("浙江省 杭州市 西湖区", Host.text(profile, R.id.district));
		assertTrue(Host.idleUntil(() -> "西湖区".equals(Host.storedUser().optString("district")), 5000));
		JSONObject onServer = serverUser(me);
		assertEquals("小李|2|浙江省 杭州市 西湖区", onServer.getString("nickname") + "|" + onServer.getInt("sex") + "|"
				+ onServer.getString("province") + " " + onServer.getString("city") + " " + onServer.getString("district"));

		// camera: the photo taken goes to the crop screen
		File photo = chooseAvatarSource(profile, 0, null);
		// The crop screen gets the path of the file the camera was asked to write.
		ClipImageActivity fromCamera = (ClipImageActivity) Host.startNext();
		assertEquals(photo.getAbsolutePath(), fromCamera.getIntent().getStringExtra("path"));
		// gallery: the picture picked is cropped and uploaded, its thumbnail shows
		ImageView avatar = profile.findViewById(R.id.avatar);
		// Kept so the test can tell when the new avatar has replaced the old drawable.
		Drawable before = avatar.getDrawable();
		chooseAvatarSource(profile, 1, picture("picked.png"));
		ClipImageActivity clip = (ClipImageActivity) Host.startNext();
		// After OK on the crop screen, the stored user's thumbnail fills in, matches the server's,
		// and its URL serves content.
		clip.findViewById(R.id.okBtn).performClick();
		Host.returnTo(profile, clip);
		assertTrue(Host.idleUntil(() -> Host.storedUser().optString("thumbnail").length() > 0, 5000));
		assertEquals(Host.storedUser().getString("thumbnail"), serverUser(me).getString("thumbnail"));
		assertTrue(Host.get(Host.storedUser().getString("thumbnail")).length() > 0);
		assertTrue(Host.idleUntil(() -> avatar.getDrawable() != before, 5000));

		// Tapping the avatar opens the image pager with only the full avatar URL.
		avatar.performClick();
		ImagePagerActivity pager = (ImagePagerActivity) Host.startNext();
		assertEquals(Arrays.asList(Host.storedUser().getString("avatar")),
				Arrays.asList(pager.getIntent().getStringArrayExtra("image_urls")));
	}

	// ---------------------------------------------------------------- helpers: screens

	/** Main with that user signed in, after its own refresh of the stored user has arrived. */
	private MainActivity openMain(JSONObject user) throws Exception {
		// The stored copy carries the nickname "stale", so a change of nickname in the stored user
		// shows that main's own refresh has arrived.
		signIn(serverUser(user).put("nickname", "stale"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> !"stale".equals(Host.storedUser().optString("nickname")), 5000));
		// Clears the intents started during main's setup, so the next started activity the test
		// reads comes from its own clicks.
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	/** Opens the bought (3) or sold (4) list, checks the row's status text and opens its order. */
	private OrderActivity orderFromList(int goodType, String rowStatus) throws Exception {
		GoodListActivity list = Robolectric.buildActivity(GoodListActivity.class,
				new Intent(app, GoodListActivity.class).putExtra("good_type", goodType)).setup().get();
		ListView listView = ((PullToRefreshListView) list.findViewById(R.id.good_list)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter. The inner adapter
		// counts only the goods.
		ListAdapter rows = ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		assertTrue(Host.idleUntil(() -> rows.getCount() == 1, 5000));
		assertEquals(rowStatus, text(rows.getView(0, null, listView), R.id.status));
		// Position 1 is used because the header takes position 0, so the first good sits one place
		// further.
		listView.performItemClick(null, 1, 0);
		return (OrderActivity) Host.startNext();
	}

	private OrderActivity orderScreen(JSONObject listedGood) {
		return Robolectric.buildActivity(OrderActivity.class,
				new Intent(app, OrderActivity.class).putExtra("good", listedGood.toString())).setup().get();
	}

	/** What the order screen shows that user: status, remark, mode, number row, button, mode row. */
	private String seen(JSONObject user, String list, int goodId) throws Exception {
		// Signs in first so that the screen is built for that user's side of the order.
		signIn(user);
		OrderActivity o = orderScreen(listed(user, list, goodId));
		View remark = o.findViewById(R.id.status_remark);
		View submit = o.findViewById(R.id.submit_btn);
		// The parts are joined by "|". The remark reads "-" when hidden, the number row reads
		// "number row" only when visible, the button gives its text and then "enabled" or "-", and
		// the mode row reads "mode row" only while clickable.
		return Host.text(o, R.id.status_message) + "|" + (remark.getVisibility() == View.VISIBLE ? Host.text(o, R.id.status_remark) : "-")
				+ "|" + Host.text(o, R.id.trade_mode)
				+ "|" + (o.findViewById(R.id.number_row).getVisibility() == View.VISIBLE ? "number row" : "-")
				+ "|" + ((TextView) submit).getText() + "|" + (submit.isEnabled() ? "enabled" : "-")
				+ "|" + (o.findViewById(R.id.mode_row).isClickable() ? "mode row" : "-");
	}

	/** From the trade-mode dialog: express, then that company of api/express/show. */
	private static void pickExpress(Activity order, int company) throws Exception {
		// Kept so the wait can tell when the company dialog, which comes up after the choice, has
		// replaced it.
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(modes).clickOnItem(1);
		assertTrue(Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != modes, 5000));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(company);
		// Choosing an express company must show the tracking-number row.
		assertEquals(View.VISIBLE, order.findViewById(R.id.number_row).getVisibility());
	}

	/** Submits, agrees in the confirm dialog with that title, and returns the toast of the server's answer. */
	private static String confirmSubmit(Activity order, String question) throws Exception {
		order.findViewById(R.id.submit_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(confirm).getTitle().toString());
		// Cleared first so the wait ends on the toast of the server's answer, not on one left from
		// earlier clicks.
		ShadowToast.reset();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** In the DistrictActivity the caller opened: taps province, city and district, then hands the result back. */
	private static void pickArea(Activity caller, String... names) throws Exception {
		DistrictActivity district = (DistrictActivity) Host.startNext();
		ListView list = district.findViewById(R.id.district_list);
		// Each name is found by a linear search over the list's current items and then tapped.
		// Each tap moves the list to the next level, and the last tap finishes the picker.
		for (String name : names) {
			int at = 0;
			while (!name.equals(list.getAdapter().getItem(at))) {
				at++;
			}
			list.performItemClick(null, at, at);
		}
		assertTrue(district.isFinishing());
		Host.returnTo(caller, district);
	}

	/** Picks the camera (0) or the gallery (1) for the avatar; the camera "takes" a photo into the file asked for. */
	private File chooseAvatarSource(ProfileActivity profile, int which, File picked) throws Exception {
		((View) profile.findViewById(R.id.avatar).getParent()).performClick();
		// Item 0 of the source dialog is the camera and item 1 the gallery. The intent the profile
		// screen starts is read straight from the application.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Intent asked = shadowOf(app).getNextStartedActivity();
		if (which == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			// The camera intent names the output file. Writing a PNG there before delivering
			// RESULT_OK with no data stands for the camera taking a photo.
			picked = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			writePng(picked);
			shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, null);
		} else {
			assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
			// The gallery result carries the picked file as a file URI.
			shadowOf(profile).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		}
		return picked;
	}

	private File picture(String name) throws Exception {
		// Placed in the app's cache dir so the app can read it back.
		File file = new File(app.getCacheDir(), name);
		writePng(file);
		return file;
	}

	private static void writePng(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 64×48 bitmap is enough to decode and crop. PNG is lossless, so the quality of 100
			// has no effect.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Clicks the view, or the nearest row around it that handles clicks (android:onClick). */
	private static void clickUp(View view) {
		// Stops at the view itself when it already has a listener; otherwise it walks up through
		// the parents.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static void clickText(Activity activity, int label) {
		// Runs pending main-looper work first, so views filled after setup exist before the label
		// is searched.
		shadowOf(Looper.getMainLooper()).idle();
		clickUp(viewWithText(activity, label));
	}

	private static View viewWithText(Activity activity, int label) {
		// The label resource is turned into text and searched from the decor view, so a label
		// anywhere in the window is found.
		View found = find(activity.getWindow().getDecorView(), activity.getString(label));
		assertNotNull(activity.getString(label), found);
		return found;
	}

	private static View find(View view, String label) {
		// Only shown TextViews match, so labels in hidden tabs or rows are skipped. The search is
		// depth-first and the first match wins.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	// ---------------------------------------------------------------- helpers: server state

	/** A user registered at the server (password "pw"), not signed in on this phone. */
	private static JSONObject user(String phone) throws Exception {
		// When registration doesn't answer status 1, as when the phone is taken from an earlier
		// run, the same phone and password log in instead. Either answer's user object is
		// returned.
		JSONObject answer = new JSONObject(api("users/register?phone=" + phone + "&password=pw&uuid=trade"));
		if (answer.optInt("status") != 1) {
			answer = new JSONObject(api("users/login?phone=" + phone + "&password=pw&uuid=trade"));
		}
		return answer.getJSONObject("user");
	}

	private static JSONObject withBalance(JSONObject user, double amount) throws Exception {
		// Sets the balance directly in the server's store, then reads the user back so the
		// returned copy has the new balance.
		assertTrue(StubServer.setBalance(user.getString("phone"), amount));
		return serverUser(user);
	}

	private static JSONObject serverUser(JSONObject user) throws Exception {
		// Reads the user again from the server with that user's credentials.
		return new JSONObject(api("users/show?" + Host.auth(user))).getJSONObject("user");
	}

	/** Stores the user as the app does after a sign-in. */
	private void signIn(JSONObject user) {
		// commit writes synchronously, so an activity built right after this reads the stored
		// user.
		app.getSharedPreferences("kk_contact_private_data", Context.MODE_PRIVATE).edit()
				.putString("login_app_user", user.toString()).commit();
	}

	private static int good(JSONObject seller, String name, String price, String express) throws Exception {
		// The name is URL-encoded because it goes into the query. Type, category, detail, position
		// and location are fixed, and the good's id is returned.
		return new JSONObject(api("goods/update?" + Host.auth(seller) + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&price=" + price + "&express=" + express + "&type=1&cate_id=1&detail=d&longitude=0&latitude=0"
				+ "&location_id=110105")).getJSONObject("good").getInt("id");
	}

	private static int address(JSONObject user, String name) throws Exception {
		// Every address gets the same phone, area and street; only the name differs. The server's
		// address_id is returned.
		return new JSONObject(api("address/update?" + Host.auth(user) + "&nickname=" + URLEncoder.encode(name, "UTF-8")
				+ "&phone=13900050099&district=" + URLEncoder.encode("北京市 北京市 朝阳区", "UTF-8")
				+ "&address=" + URLEncoder.encode("建国路1号", "UTF-8"))).getInt("address_id");
	}

	/** A good of the seller's, post-free, bought from the buyer's balance; its id. */
	private static int ordered(JSONObject seller, JSONObject buyer, String name, String price) throws Exception {
		// Express 0 and a balance equal to the price make the total exactly the balance. For
		// example, a price of 200 leaves the buyer at 0.
		int goodId = good(seller, name, price, "0");
		withBalance(buyer, Double.parseDouble(price));
		JSONObject answer = new JSONObject(api("order/create?" + Host.auth(buyer) + "&good_id=" + goodId + "&address_id="
				+ address(buyer, "买家") + "&provider=balance"));
		// The whole answer is the failure message, so a refused order shows the server's reason.
		assertEquals(answer.toString(), 1, answer.getInt("status"));
		return goodId;
	}

	/** The good with that id in the user's list (show, single, bought, sold...). */
	private static JSONObject listed(JSONObject user, String list, int goodId) throws Exception {
		// The single list needs the user's own id as single_id, while the other lists go by the
		// auth alone.
		String extra = list.equals("single") ? "&single_id=" + user.getInt("id") : "";
		JSONArray goods = new JSONArray(api("goods/" + list + "?" + Host.auth(user) + "&page=1" + extra));
		for (int i = 0; i < goods.length(); i++) {
			if (goods.getJSONObject(i).getInt("id") == goodId) {
				return goods.getJSONObject(i);
			}
		}
		// A good missing from the first page fails the test with the whole list in the message.
		throw new AssertionError("good " + goodId + " not in " + list + ": " + goods);
	}

	private static String api(String call) throws Exception {
		// Every server call goes through Host.get with the API base put in front, and the argument
		// carries the path and query.
		return Host.get("https://www.brightshop.example/api/" + call);
	}
}
