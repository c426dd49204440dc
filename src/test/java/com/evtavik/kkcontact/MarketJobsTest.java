/*
 * Drives the goods-market screens end to end and checks both what each screen shows and what the
 * server returns afterwards. Each test first seeds users and goods with direct HTTP calls through
 * the release, api, list and upload helpers. It then opens an activity with Robolectric and taps,
 * types and drags on its views. Screens that the code under test starts are collected with
 * Host.startNext, and asynchronous loads are awaited with Host.idleUntil and a time budget rather
 * than assumed finished. Every test stores users with phone numbers of its own, so goods from
 * other tests never show up in its own lists or in the server counts it checks.
 */
package com.evtavik.kkcontact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavik.kkcontact.image.ImagePagerActivity;
import com.evtavik.kkcontact.model.ContactBean;
import com.evtavik.kkcontact.stub.Host;
import com.evtavik.kkcontact.stub.HostRunner;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/** The goods market jobs of issue 4, run from their screens against the stand-in server. */
@RunWith(HostRunner.class)
public class MarketJobsTest {

	/**
	 * Base of every call the helpers make; get adds the auth query and upload posts to it with no
	 * auth at all.
	 */
	private static final String API = "https://www.market.example/api/";
	/** A 1x1 PNG, the picture the gallery or the camera hands back. */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/**
	 * Set in boot before every test; it starts intents, reads started activities through shadowOf
	 * and supplies strings.
	 */
	private Application app;

	@Before
	public void boot() throws Exception {
		// Runs before anything else in each test, so it comes ahead of storeUser and every screen
		// built afterwards.
		Host.boot();
		app = RuntimeEnvironment.getApplication();
	}

	// ---------------------------------------------------------------- 1. home tab

	@Test
	public void homeTabListsCategoriesAndNewGoodsAndLeadsToListsGoodSellAndSearch() throws Exception {
		// The user stored last acts as the signed-in user for the screens built afterwards.
		JSONObject seller = Host.storeUser("13900040001", "pw");
		// Category 1 versus 5 matters below: grid cell 0 opens category id 1, so the camera must
		// be listed there and the lamp must not.
		release(seller, "M1旧相机", 1, "0", 1);
		release(seller, "M1蓝台灯", 5, "0", 1);
		// Stored after the releases so the home screen runs as a buyer rather than the seller.
		Host.storeUser("13900040002", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		AdapterView<?> cates = main.findViewById(R.id.GridView);
		AdapterView<?> goods = main.findViewById(R.id.GoodGridView);
		// Eight categories and a goods grid that already holds the lamp; both load asynchronously,
		// so this is polled rather than checked once.
		assertTrue(Host.idleUntil(() -> cates.getAdapter().getCount() == 8
				&& goods.getAdapter() != null && names(goods).contains("M1蓝台灯"), 5000));

		// Grid position p opens category id p + 1, so position 0 shows the first category title.
		click(cates, 0);
		GoodListActivity cateList = (GoodListActivity) Host.startNext();
		assertEquals("手机数码", ((TextView) cateList.findViewById(R.id.title)).getText().toString());
		assertTrue(Host.idleUntil(() -> names(rows(cateList)).contains("M1旧相机"), 5000));
		assertFalse(names(rows(cateList)).contains("M1蓝台灯"));

		// The index is looked up by name because other goods can appear in the new-goods grid in
		// any order.
		click(goods, names(goods).indexOf("M1蓝台灯"));
		GoodActivity good = (GoodActivity) Host.startNext();
		assertEquals("M1蓝台灯", ((TextView) good.findViewById(R.id.name)).getText().toString());

		main.findViewById(R.id.sell_btn).performClick();
		assertTrue(Host.startNext() instanceof ReleaseActivity);

		// The search entry reuses GoodListActivity with its search box made visible.
		main.findViewById(R.id.search).performClick();
		GoodListActivity search = (GoodListActivity) Host.startNext();
		EditText word = search.findViewById(R.id.search);
		assertEquals(View.VISIBLE, word.getVisibility());
		word.setText("蓝台");
		// Enter is sent as a full down and up pair, the way a key press arrives from a keyboard.
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(Host.idleUntil(() -> names(rows(search)).contains("M1蓝台灯"), 5000));
		// Every row must contain the typed word, so a result list that also held unrelated goods
		// would fail here.
		for (String name : names(rows(search))) {
			assertTrue(name, name.contains("蓝台"));
		}
	}

	// ---------------------------------------------------------------- 2. release a good

	@Test
	public void releaseAGoodWithGalleryAndCameraPicturesCategoryAndArea() throws Exception {
		// The seller is the signed-in user, so the new good is filed under their id and is read
		// back with that id below.
		JSONObject seller = Host.storeUser("13900040003", "pw");
		ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class).setup().get();

		// Gallery first, then camera. Each picture fills the next empty slot, so after two
		// pictures the third slot must still be empty.
		addPicture(release, 1);
		assertTrue(Host.idleUntil(() -> shown(release, R.id.image1), 5000));
		addPicture(release, 0);
		assertTrue(Host.idleUntil(() -> shown(release, R.id.image2), 5000));
		assertFalse(shown(release, R.id.image3));

		// The category screen is a separate activity whose result is handed back with
		// Host.returnTo.
		release.findViewById(R.id.cate_linearlayout).performClick();
		Activity cate = Host.startNext();
		assertTrue(cate instanceof CateActivity);
		ListView cateList = cate.findViewById(R.id.district_list);
		assertTrue(Host.idleUntil(() -> cateList.getAdapter().getCount() == 8, 5000));
		// Position 3 gives the category shown here and category id 4, which is checked on the
		// server below.
		click(cateList, 3);
		Host.returnTo(release, cate);
		assertEquals("图书音像", ((TextView) release.findViewById(R.id.cate)).getText().toString());

		pickArea(release);
		assertEquals("浙江省 杭州市 西湖区", ((TextView) release.findViewById(R.id.location)).getText().toString());

		Host.fill(release, R.id.name, "M2 旧书一套");
		Host.fill(release, R.id.price, "35");
		Host.fill(release, R.id.express, "6");
		Host.fill(release, R.id.detail, "九成新");
		release.findViewById(R.id.release_btn).performClick();
		// The success toast comes after the server answers, so it is polled; the release screen
		// then finishes itself.
		assertTrue(Host.idleUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(release.isFinishing());

		// A brand-new seller with one good, so page 1 holds exactly this good at index 0.
		JSONObject good = list("goods/single", seller, "&page=1&single_id=" + seller.getInt("id")).getJSONObject(0);
		assertEquals("M2 旧书一套", good.getString("name"));
		// Prices typed as whole numbers ("35", "6") come back with two decimals, so these string
		// checks depend on the server formatting them.
		assertEquals("35.00", good.getString("price"));
		assertEquals("6.00", good.getString("express"));
		assertEquals("九成新", good.getString("detail"));
		assertEquals(4, good.getInt("cate_id"));
		assertEquals("330106", good.getString("location_id"));
		// Both pictures reached the server: one from the gallery and one from the camera.
		assertEquals(2, good.getJSONArray("images").length());

		// Type 2 is the seller's own list, the same list the settings screen opens as 我发布的.
		GoodListActivity mine = goodList(2);
		assertTrue(Host.idleUntil(() -> names(rows(mine)).contains("M2 旧书一套"), 5000));
	}

	/**
	 * Each toastOnRelease call taps release with one more field filled. The expected toasts show
	 * the checks run in a fixed order: name, price, category, area, then picture.
	 */
	@Test
	public void releaseAsksForNamePriceCategoryAreaAndPictureInTurn() throws Exception {
		JSONObject seller = Host.storeUser("13900040004", "pw");
		ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class).setup().get();
		assertEquals("请输入宝贝的名称品牌型号等", toastOnRelease(release));
		Host.fill(release, R.id.name, "M3 自行车");
		assertEquals("请输入宝贝的价格", toastOnRelease(release));
		Host.fill(release, R.id.price, "200");
		assertEquals("请选择分类", toastOnRelease(release));

		release.findViewById(R.id.cate_linearlayout).performClick();
		Activity cate = Host.startNext();
		ListView cateList = cate.findViewById(R.id.district_list);
		assertTrue(Host.idleUntil(() -> cateList.getAdapter().getCount() == 8, 5000));
		// Any category will do here; the test only needs one chosen so the next check, the area,
		// is reached.
		click(cateList, 6);
		Host.returnTo(release, cate);
		assertEquals("请选择区域", toastOnRelease(release));
		pickArea(release);
		assertEquals("请至少上传1张宝贝照片", toastOnRelease(release));
		// With no picture the screen stays open and nothing reaches the server, which the empty
		// list proves.
		assertFalse(release.isFinishing());
		assertEquals(0, list("goods/single", seller, "&page=1&single_id=" + seller.getInt("id")).length());
	}

	/**
	 * The last known GPS fix is set on the location service's shadow before the screen is built,
	 * so the screen finds it during setup.
	 */
	@Test
	public void aKnownLocationFillsTheArea() throws Exception {
		Host.storeUser("13900040005", "pw");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(113.93);
		location.setLatitude(22.53);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		ReleaseActivity release = Robolectric.buildActivity(ReleaseActivity.class).setup().get();
		TextView area = release.findViewById(R.id.location);
		// Turning the fix into an area text is asynchronous, hence the polling.
		assertTrue(Host.idleUntil(() -> "广东省 深圳市 南山区".equals(area.getText().toString()), 5000));
	}

	/**
	 * Takes the category screen through pause, stop, restart, start and resume, a screen leaving
	 * and coming back.
	 */
	@Test
	public void categoriesAreListedOnceWhenTheScreenComesBack() throws Exception {
		Host.storeUser("13900040014", "pw");
		ActivityController<CateActivity> screen = Robolectric.buildActivity(CateActivity.class).setup();
		ListView cates = screen.get().findViewById(R.id.district_list);
		assertTrue(Host.idleUntil(() -> cates.getAdapter().getCount() == 8, 5000));
		screen.pause().stop().restart().start().resume();
		// This wait is expected to use its whole two seconds: if the reload on return added a
		// second copy of the categories, the count would leave 8 and the assertion would fail.
		assertFalse(Host.idleUntil(() -> cates.getAdapter().getCount() != 8, 2000));
	}

	// ---------------------------------------------------------------- 3. my goods

	@Test
	public void myGoodsFromSettingsEditAndDeleteByLongPress() throws Exception {
		// Seeds two goods; keep is edited and drop is deleted below, and both ids are used
		// afterwards to ask the server directly.
		JSONObject seller = Host.storeUser("13900040006", "pw");
		int keep = release(seller, "M4 旧吉他", 7, "0", 1);
		int drop = release(seller, "M4 旧鼠标", 2, "0", 1);
		Host.storeUser("13900040006", "pw");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.setting_tab).performClick();
		// The condition never holds, so this just lets the settings tab run for 200 ms before its
		// rows are used.
		Host.idleUntil(() -> false, 200);
		((View) main.findViewById(R.id.release_count).getParent()).performClick();
		// The row that holds the release count opens the seller's own list.
		GoodListActivity mine = (GoodListActivity) Host.startNext();
		assertEquals("我发布的", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		assertTrue(Host.idleUntil(() -> names(rows(mine)).size() == 2, 5000));

		// edit the guitar
		longPress(mine, names(rows(mine)).indexOf("M4 旧吉他"));
		// Item 0 of the long-press dialog edits the good and opens ReleaseActivity filled with it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReleaseActivity edit = (ReleaseActivity) Host.startNext();
		assertEquals("M4 旧吉他", ((TextView) edit.findViewById(R.id.name)).getText().toString());
		// The category name is resolved asynchronously from the good's category id 7.
		assertTrue(Host.idleUntil(() -> "运动户外".equals(((TextView) edit.findViewById(R.id.cate)).getText().toString()), 5000));
		Host.fill(edit, R.id.name, "M4 旧吉他 带琴包");
		Host.fill(edit, R.id.price, "480");
		edit.findViewById(R.id.release_btn).performClick();
		// Releasing an existing good shows 修改成功 instead of the new-good toast, and the server must
		// then hold the new name and price.
		assertTrue(Host.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		JSONObject edited = api("goods/index", seller, "&good_id=" + keep).getJSONObject("good");
		assertEquals("M4 旧吉他 带琴包", edited.getString("name"));
		assertEquals("480.00", edited.getString("price"));

		// delete the mouse
		longPress(mine, names(rows(mine)).indexOf("M4 旧鼠标"));
		// Item 1 deletes the good, but only after a second dialog asks for confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除?", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> !names(rows(mine)).contains("M4 旧鼠标"), 5000));
		assertEquals(1, names(rows(mine)).size());
		// Status 0 from goods/index shows the deleted good no longer exists on the server.
		assertEquals(0, api("goods/index", seller, "&good_id=" + drop).getInt("status"));
	}

	@Test
	public void pullingUpLoadsTheNextPagePagingStopsUnderTenAndADeleteReloadsTheFirst() throws Exception {
		// Eleven goods named M5 物品1 to M5 物品11, one more than the first page holds.
		JSONObject seller = Host.storeUser("13900040007", "pw");
		releaseNumbered(seller, "M5 物品", 11);
		GoodListActivity mine = goodList(2);
		// Page 1 holds 10 rows, and since a full page came back the list still offers pulling from
		// the end.
		assertTrue(Host.idleUntil(() -> names(rows(mine)).size() == 10, 5000));
		PullToRefreshListView list = mine.findViewById(R.id.good_list);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, list.getMode());

		pullUp(list);
		assertTrue(Host.idleUntil(() -> names(rows(mine)).size() == 11, 5000));
		// The newest goods come first: page 1 holds 物品11 down to 物品2, so 物品1, the oldest, arrives
		// only with page 2.
		assertTrue(names(rows(mine)).contains("M5 物品1"));
		// Page 2 returned 1 row, fewer than 10, so paging stops and pulling is turned off.
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());

		longPress(mine, names(rows(mine)).indexOf("M5 物品6"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> !names(rows(mine)).contains("M5 物品6"), 5000));
		// After the delete 10 goods remain, and reloading the first page shows all 10 of them.
		assertEquals(10, names(rows(mine)).size());
	}

	@Test
	public void aSecondSearchPagesAgainAndAFailedPageEndsTheRefresh() throws Exception {
		JSONObject seller = Host.storeUser("13900040015", "pw");
		// Ten goods named M9 灯1 to M9 灯10.
		releaseNumbered(seller, "M9 灯", 10);
		GoodListActivity search = goodList(6);
		PullToRefreshListView list = search.findViewById(R.id.good_list);
		search(search, "M9 灯1");
		// The word matches 灯1 and 灯10, giving 2 rows; that is under 10, so pulling is disabled.
		assertTrue(Host.idleUntil(() -> names(rows(search)).size() == 2, 5000));
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode());
		search(search, "M9 灯");
		assertTrue(Host.idleUntil(() -> names(rows(search)).size() == 10, 5000));
		// The broader search fills a whole page, so pulling must be enabled again; a second search
		// must not keep the earlier search's paging state.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, list.getMode());

		// The stored user's token is replaced, so the next page request fails at the server.
		// seller.put also changes the seller object itself.
		Host.prefs().edit().putString("login_app_user", seller.put("openid", "expired").toString()).commit();
		pullUp(list);
		assertTrue(list.isRefreshing());
		// A failed page must still end the refresh and show a retry toast, or the list would stay
		// in its refreshing state.
		assertTrue(Host.idleUntil(() -> !list.isRefreshing(), 5000));
		assertEquals("加载失败，请重试", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- 4. a good

	@Test
	public void aGoodShowsItsDetailsPicturesAndLeadsToSellerChatAndShare() throws Exception {
		JSONObject seller = Host.storeUser("13900040008", "pw");
		// The helper prices every good at 99, so the screen below shows 99.00元; express "12"
		// becomes 运费12.00元, and the two pictures fill the pager.
		int id = release(seller, "M6 咖啡机", 5, "12", 2);
		int free = release(seller, "M6 茶壶", 5, "0", 1);
		Host.storeUser("13900040009", "pw");
		// The good is opened by the buyer stored just before, so the button shows the chat label
		// and not the seller's refresh.
		GoodActivity good = goodScreen(seller, id);
		assertEquals("M6 咖啡机", Host.text(good, R.id.name));
		assertEquals("99.00元", Host.text(good, R.id.price));
		assertEquals("运费12.00元", Host.text(good, R.id.express));
		assertEquals("浙江省 杭州市 西湖区", Host.text(good, R.id.location));
		assertEquals(seller.getString("nickname"), Host.text(good, R.id.nickname));
		assertEquals(app.getString(R.string.good_chat_label), Host.text(good, R.id.chat_btn));
		// Express "0" is shown as 包邮 rather than as a zero charge.
		assertEquals("包邮", Host.text(goodScreen(seller, free), R.id.express));

		ViewPager pager = good.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// Tapping a pager page opens the picture viewer at that page, 1 of 2, with the large image
		// URLs in the server's order.
		pager.getChildAt(0).performClick();
		Activity pictures = Host.startNext();
		assertTrue(pictures instanceof ImagePagerActivity);
		assertEquals(app.getString(R.string.viewpager_indicator, 1, 2), Host.text(pictures, R.id.indicator));
		JSONArray images = api("goods/index", seller, "&good_id=" + id).getJSONObject("good").getJSONArray("images");
		assertEquals(images.getJSONObject(0).getString("large"), pictures.getIntent().getStringArrayExtra("image_urls")[0]);
		assertEquals(images.getJSONObject(1).getString("large"), pictures.getIntent().getStringArrayExtra("image_urls")[1]);

		good.findViewById(R.id.chat_btn).performClick();
		Activity chat = Host.startNext();
		assertTrue(chat instanceof ChatActivity);
		// The chat screen gets the seller as a ContactBean whose user field holds the seller's
		// JSON.
		assertEquals(seller.getInt("id"), new JSONObject(((ContactBean) chat.getIntent().getSerializableExtra("contact")).getUser()).getInt("id"));
		assertEquals(seller.getString("nickname"), Host.text(chat, R.id.nickname));

		((View) good.findViewById(R.id.nickname).getParent()).performClick();
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(seller.getString("phone"),
				new JSONObject(((ContactBean) detail.getSerializableExtra("contact")).getUser()).getString("phone"));

		good.findViewById(R.id.share).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// The share dialog lists three targets; item 2 is the plain system share.
		assertEquals(3, share.getListView().getAdapter().getCount());
		assertEquals("微信朋友圈", share.getListView().getAdapter().getItem(0));
		shadowOf(share).clickOnItem(2);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text is the good's name, a line break, and a link that carries the good id as
		// gid.
		assertEquals("M6 咖啡机\nhttp://market.example/2?gid=" + id, sent.getStringExtra(Intent.EXTRA_TEXT));

		good.findViewById(R.id.share).performClick();
		// Item 0, WeChat Moments, sends straight to the WeChat package with a picture file
		// attached, which must exist and not be empty.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		sent = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
		assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void favouriteCountGoesUpAndDownWithTheServerAndTheFavouritesList() throws Exception {
		JSONObject seller = Host.storeUser("13900040010", "pw");
		int id = release(seller, "M7 台扇", 5, "0", 1);
		// Another user's favourite is added first, so the viewer starts with a count of 1 and the
		// star not selected.
		JSONObject other = Host.storeUser("13900040011", "pw");
		api("goods/favorite_add", other, "&good_id=" + id);
		JSONObject me = Host.storeUser("13900040012", "pw");
		GoodActivity good = goodScreen(me, id);
		TextView count = good.findViewById(R.id.favorite_count);
		assertTrue(Host.idleUntil(() -> "1".equals(count.getText().toString()), 5000));
		View favourite = good.findViewById(R.id.favorite);
		assertFalse(favourite.isSelected());

		favourite.performClick();
		// The count and the selected state both follow the server's answer, so both are checked
		// after polling.
		assertTrue(Host.idleUntil(() -> "2".equals(count.getText().toString()), 5000));
		assertTrue(favourite.isSelected());
		assertEquals(2, api("goods/index", me, "&good_id=" + id).getJSONObject("good").getInt("favorite_count"));
		// Type 5 is the favourites list.
		GoodListActivity favourites = goodList(5);
		assertEquals("我喜欢", Host.text(favourites, R.id.title));
		assertTrue(Host.idleUntil(() -> names(rows(favourites)).contains("M7 台扇"), 5000));

		favourite.performClick();
		assertTrue(Host.idleUntil(() -> "1".equals(count.getText().toString()), 5000));
		assertFalse(favourite.isSelected());
		assertFalse(api("goods/index", me, "&good_id=" + id).getJSONObject("good").getBoolean("is_favorite"));
		GoodListActivity after = goodList(5);
		PullToRefreshListView afterList = after.findViewById(R.id.good_list);
		// Waits for the list to finish loading, shown by its mode becoming DISABLED after a short
		// page, because an absent row alone cannot prove the load has finished.
		assertTrue(Host.idleUntil(() -> afterList.getMode() == PullToRefreshBase.Mode.DISABLED, 5000));
		assertFalse(names(rows(after)).contains("M7 台扇"));
	}

	@Test
	public void ownGoodRefreshesOnceADay() throws Exception {
		JSONObject seller = Host.storeUser("13900040013", "pw");
		int id = release(seller, "M8 书架", 5, "0", 1);
		GoodActivity good = goodScreen(seller, id);
		// On one's own good the chat button becomes 刷新, meaning refresh.
		assertEquals("刷新", Host.text(good, R.id.chat_btn));

		good.findViewById(R.id.chat_btn).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("刷新相当于重新发布，将会置顶显示，并且一天只有一次机会哦", text(ask, R.id.message));
		ask.findViewById(R.id.positiveButton).performClick();
		// The positive button closes the dialog before the request is answered.
		assertFalse(ask.isShowing());
		assertTrue(Host.idleUntil(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// A refresh starts no other screen.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		good.findViewById(R.id.chat_btn).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		again.findViewById(R.id.positiveButton).performClick();
		// The second refresh on the same day is refused, and the refusal arrives as a new dialog;
		// waiting for a dialog other than again avoids reading the confirmation itself.
		assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != again, 5000));
		Dialog told = ShadowDialog.getLatestDialog();
		assertTrue(told.isShowing());
		assertEquals("今天已经刷新过了，明天再来吧", text(told, R.id.message));
	}

	// ---------------------------------------------------------------- 5. chat image

	@Test
	public void chatImageShowsThePictureAndClosesOnATap() throws Exception {
		// The picture is uploaded first so the screen has a real URL to load.
		String url = upload("chat/upload_image").getString("url");
		ChatImageActivity screen = Robolectric.buildActivity(ChatImageActivity.class,
				new Intent(app, ChatImageActivity.class).putExtra("url", url)).setup().get();
		ImageView image = screen.findViewById(R.id.image);
		assertTrue(Host.idleUntil(() -> image.getDrawable() != null, 5000));
		// MATRIX scaling lets the screen move and zoom the picture itself.
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());

		View window = screen.getWindow().getDecorView();
		float x = window.getWidth() / 2f;
		float y = window.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart count as a tap, which must close the
		// screen.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		assertTrue(Host.idleUntil(screen::isFinishing, 2000));
	}

	// ---------------------------------------------------------------- helpers

	/** Releases a good for that user straight at the server (with pictures it serves); its id. */
	private int release(JSONObject user, String name, int cate, String express, int pictures) throws Exception {
		// Each upload's image object is kept whole and sent back as a JSON array, the form
		// goods/update takes.
		JSONArray images = new JSONArray();
		for (int i = 0; i < pictures; i++) {
			images.put(upload("goods/upload_image").getJSONObject("image"));
		}
		// Price 99, type 1 and location 330106 are fixed for every seeded good; the name and the
		// images JSON are URL-encoded because both hold characters a query string cannot carry as
		// they are.
		return api("goods/update", user, "&price=99&express=" + express + "&type=1&cate_id=" + cate
				+ "&name=" + URLEncoder.encode(name, "UTF-8") + "&detail=&location_id=330106&images="
				+ URLEncoder.encode(images.toString(), "UTF-8")).getJSONObject("good").getInt("id");
	}

	/** Releases that many goods for the user, named the name followed by 1, 2 and so on. */
	private void releaseNumbered(JSONObject user, String name, int count) throws Exception {
		// Counts from 1, so count 11 makes name1 to name11, all in category 8 with one picture
		// each.
		for (int i = 1; i <= count; i++) {
			release(user, name + i, 8, "0", 1);
		}
	}

	/**
	 * For calls whose answer is a JSON object; list is for calls that answer with an array.
	 */
	private static JSONObject api(String call, JSONObject user, String query) throws Exception {
		return new JSONObject(get(call, user, query));
	}

	private static JSONArray list(String call, JSONObject user, String query) throws Exception {
		return new JSONArray(get(call, user, query));
	}

	private static String get(String call, JSONObject user, String query) throws Exception {
		// The query passed in must start with &, because it is appended after the user id and
		// token.
		return Host.get(API + call + "?user_id=" + user.getInt("id") + "&token=" + user.getString("openid") + query);
	}

	private static JSONObject upload(String call) throws Exception {
		// Builds the multipart body by hand with the fixed boundary xx and a single part named
		// img.
		HttpURLConnection c = (HttpURLConnection) new URL(API + call).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--xx\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(PNG);
			out.write("\r\n--xx--\r\n".getBytes("UTF-8"));
		}
		// The reply's fields depend on the endpoint: goods uploads return an image object, chat
		// uploads return a url.
		return new JSONObject(Host.read(c));
	}

	/** Adds a picture as the user does: the dialog's camera (0) or gallery (1), then the picture comes back. */
	private void addPicture(ReleaseActivity release, int choice) throws Exception {
		release.findViewById(R.id.add_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Intent asked = shadowOf(app).getNextStartedActivity();
		Intent back = null;
		// The camera intent asks the app to write into EXTRA_OUTPUT, so the picture is written
		// there and the result comes back without data; the gallery path instead returns the
		// picked file's URI as the data.
		if (choice == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
			Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			write(new File(output.getPath()));
		} else {
			assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
			File picked = new File(app.getExternalFilesDir(null), "picked.png");
			write(picked);
			back = new Intent().setData(Uri.fromFile(picked));
		}
		// The result is delivered against the intent the screen started, so the screen handles it
		// as the answer to its own request.
		shadowOf(release).receiveResult(asked, Activity.RESULT_OK, back);
	}

	private static void write(File file) throws Exception {
		// Parent directories are created first because the camera's output path may point into a
		// folder that does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(PNG);
		}
	}

	/** Picks 浙江省 杭州市 西湖区 in the area screen that the release screen opens. */
	private static void pickArea(ReleaseActivity release) throws Exception {
		// Each tap goes one level deeper: province, then city, then district. The screen must stay
		// open until the third tap and finish after it.
		release.findViewById(R.id.location_linearlayout).performClick();
		Activity district = Host.startNext();
		ListView districts = district.findViewById(R.id.district_list);
		for (String name : new String[] {"浙江省", "杭州市", "西湖区"}) {
			assertFalse(district.isFinishing());
			// A name missing from the list gives index -1, which click rejects.
			click(districts, texts(districts).indexOf(name));
		}
		assertTrue(district.isFinishing());
		// Hands the area screen's result back to the release screen, as finishing would in a
		// running app.
		Host.returnTo(release, district);
	}

	private static boolean shown(Activity activity, int slot) {
		// A picture slot counts as filled once its button has a drawable.
		return ((ImageButton) activity.findViewById(slot)).getDrawable() != null;
	}

	/**
	 * Types used here: 2 for one's own goods, 5 for favourites and 6 for search.
	 */
	private GoodListActivity goodList(int type) {
		return Robolectric.buildActivity(GoodListActivity.class,
				new Intent(app, GoodListActivity.class).putExtra("good_type", type)).setup().get();
	}

	/** The good screen as a list row opens it: with the good as the server lists it. */
	private GoodActivity goodScreen(JSONObject viewer, int id) throws Exception {
		// Fetched as the viewer, so fields that depend on the viewer, such as is_favorite, are
		// what that viewer would see.
		JSONObject good = api("goods/index", viewer, "&good_id=" + id).getJSONObject("good");
		return Robolectric.buildActivity(GoodActivity.class,
				new Intent(app, GoodActivity.class).putExtra("good", good.toString())).setup().get();
	}

	private static Adapter rows(GoodListActivity list) {
		// The inner ListView's adapter also carries the pull header and footer rows; names skips
		// them.
		return ((PullToRefreshListView) list.findViewById(R.id.good_list)).getRefreshableView().getAdapter();
	}

	private static List<String> names(AdapterView<?> view) {
		return names(view.getAdapter());
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof HashMap) {
				// Only goods rows are HashMaps; any other item is skipped, so the positions in the
				// result can differ from adapter positions.
				names.add(((HashMap<String, String>) item).get("name"));
			}
		}
		return names;
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return texts;
	}

	private static void click(AdapterView<?> view, int position) throws Exception {
		// Stops a failed indexOf (-1) with a clear assertion instead of clicking the wrong row.
		assertTrue(position >= 0);
		// Builds the row's view the way the list would, so the click handler gets a real view and
		// the position as its id.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		Host.idleUntil(() -> true, 0);
	}

	/** Types the word into the search screen's box and presses enter. */
	private static void search(GoodListActivity search, String word) {
		EditText box = search.findViewById(R.id.search);
		box.setText(word);
		// Only the key-down is sent; the screen searches on it.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** A long press on a row of the good list (the list's first row is the pull header). */
	private static void longPress(GoodListActivity list, int index) {
		ListView view = ((PullToRefreshListView) list.findViewById(R.id.good_list)).getRefreshableView();
		// index + 1 skips the pull header at position 0; the listener must return true, meaning it
		// handled the press.
		assertTrue(view.getOnItemLongClickListener().onItemLongClick(view, null, index + 1, index + 1));
	}

	/** A finger drags the list up from its end and lets go. */
	private static void pullUp(PullToRefreshListView list) throws Exception {
		ListView view = list.getRefreshableView();
		// Waits briefly after selecting so the list has scrolled to its end before the drag
		// starts.
		view.setSelection(view.getCount() - 2); // the last good (the list ends with the pull footer)
		Host.idleUntil(() -> false, 100);
		float x = list.getWidth() / 2f;
		float y = list.getHeight() - 10f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 40 px each take the finger 400 px up within 100 ms, ending where the up
		// event lets go.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 400, 0));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String toastOnRelease(ReleaseActivity release) {
		// Reset first, so a tap that shows no toast returns null rather than an older toast.
		ShadowToast.reset();
		release.findViewById(R.id.release_btn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
