/*
 * Robolectric tests, one for each user job, each begun where the app begins it and checked against
 * the data the server sends. device() runs before every test, and most tests reach a refreshed
 * main screen through AppStart.launch, then open other screens with open(). The static helpers
 * here read private state by reflection, pop started intents and toasts, tap and draw the screen
 * and feed GPS fixes, and BranchesTest uses them too.
 */
package cyberia.hqm;

import static cyberia.hqm.AppStart.device;
import static cyberia.hqm.AppStart.launch;
import static cyberia.hqm.AppStart.runMainLooper;
import static cyberia.hqm.AppStart.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sina.weibo.sdk.api.IWeiboAPI;

import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.data.Shop;
import cyberia.hqm.data.ShopDao;
import cyberia.hqm.data.BannerDao;
import cyberia.hqm.data.Youhui;
import cyberia.hqm.data.YouhuiDao;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.FileUtil;
import cyberia.hqm.util.MD5;
import cyberia.hqm.util.PrefUtil;

/** One test a job, each from where the app starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	@Before
	public void setUp() throws Exception {
		device();
	}

	/**
	 * Reads a private field declared on the object's own class; fields of superclasses are not
	 * found.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Invokes a private method with no arguments, declared on the object's own class.
	 */
	static Object call(Object o, String name) throws Exception {
		Method m = o.getClass().getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/**
	 * Each call pops one started intent, so consecutive calls see consecutive starts; an empty
	 * queue fails the test.
	 */
	static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	static String latestToast() {
		// Expects a toast whose view is a TextView, and throws if no toast has been shown.
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	static POI poi(Context c, String name) {
		// The first keyword hit; no hit throws IndexOutOfBoundsException.
		return new PoiDao(c).getPoiByKeyword(name).get(0);
	}

	static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
		// setup runs create, start, resume and makes the activity visible.
		return Robolectric.buildActivity(c, i).setup();
	}

	static View fragmentView(MainActivity main, int id) {
		// The view of the fragment placed under that id.
		return main.getSupportFragmentManager().findFragmentById(id).getView();
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point 50 ms apart, in the view's own pixels, which the view
		// reads as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lays the screen out at 480x800 and draws it, so the map builds its layer. */
	static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	/** Taps "where am I" and the GPS answers with this fix. */
	static void locateAt(MainActivity main, double lat, double lng) throws InterruptedException {
		// The tap comes first so the app is listening when the fix arrives, and the looper then
		// runs 200 ms to deliver it.
		main.findViewById(R.id.btnLocate).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		runMainLooper(200);
	}

	@Test
	public void launchPreparesDataAndOpensMain() throws Exception {
		MainActivity main = launch().get();
		// The first launch counts 1.
		assertEquals(1, PrefUtil.getInt("launch_cnt", 0));
		// The road points the launch prepares are in the database.
		assertTrue(new PoiDao(main).getRoadPoints().size() > 10);
		// the server's banners, the expired one cleaned out
		assertEquals(2, new BannerDao(main).getAll(1).size());
		assertEquals(1, new BannerDao(main).getAll(2).size());
	}

	@Test
	public void mainScreenSwitchesTabsAndAsksBeforeExit() throws Exception {
		MainActivity main = launch().get();
		assertEquals(View.VISIBLE, fragmentView(main, R.id.mapFragment).getVisibility());
		main.findViewById(R.id.tab0).performClick();
		assertEquals(View.VISIBLE, fragmentView(main, R.id.hotFragment).getVisibility());
		assertEquals(View.GONE, fragmentView(main, R.id.mapFragment).getVisibility());
		// Switching to the hot tab records index 0 in the shared static.
		assertEquals(0, MainActivity.FOCUS_TAB_IDX);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(!main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runMainLooper(100);
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshMergesServerDataAndShowsBadge() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// After the launch refresh: 3 shops and 2 unread discounts.
		assertEquals(3, new ShopDao(main).getAllShopInfo().size());
		assertEquals(2, new YouhuiDao(main).getUnreadCnt());
		// Keyword counts after the server's POIs are merged: Lantern Cafe and Night Market (new)
		// are present, Noodle House is absent.
		assertEquals(1, new PoiDao(main).getPoiByKeyword("Lantern Cafe").size());
		assertEquals(1, new PoiDao(main).getPoiByKeyword("Night Market (new)").size());
		assertEquals(0, new PoiDao(main).getPoiByKeyword("Noodle House").size());
		// The badge is set on resume, so a pause and resume after the refresh shows the 2 unread.
		controller.pause().resume();
		assertEquals("2", ((TextView) main.findViewById(R.id.txtNew)).getText().toString());
	}

	@Test
	public void mapTapOnPoiThenBubbleOpensDetail() throws Exception {
		MainActivity main = launch().get();
		View mapView = main.findViewById(R.id.mapView);
		// The map layer and its rect exist only after a layout and a draw.
		draw(main);
		POI shop = poi(main, "Example Shop Two");
		Object layer = field(mapView, "mapLayer");
		RectF rect = (RectF) call(layer, "getMap_rect");
		// Subtracting the map rect's left and top turns the shop's map coordinates into view
		// pixels; the first tap lands 12 pixels above the shop's point.
		tap(mapView, shop.getX() - rect.left, shop.getY() - rect.top - 12);
		runMainLooper(1500);
		// Drawn again and the rect re-read, since the first tap can change what the map shows; the
		// second tap, 54 pixels above the point, is aimed at the bubble.
		draw(main);
		rect = (RectF) call(layer, "getMap_rect");
		tap(mapView, shop.getX() - rect.left, shop.getY() - rect.top - 24 - 30);
		Intent detail = next(main);
		assertEquals(HotDetailActivity.class.getName(), detail.getComponent().getClassName());
		// 55 is the map id of Example Shop Two.
		assertEquals(55, ((POI) detail.getSerializableExtra("entity")).getPoi_hmap_id());
	}

	@Test
	public void locateMeConvertsFixToMapPixels() throws Exception {
		MainActivity main = launch().get();
		locateAt(main, 18.7965, 98.9745);
		// After a fix inside the area, the locate hint is hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.txtLocateHint).getVisibility());
		Point p = (Point) call(field(main.findViewById(R.id.mapView), "poiLayer"), "getLocateMapPoint");
		// the map's own scale: x from longitude, y from latitude
		assertEquals((98.9745 - 98.951195) / 0.080895 * 6000, p.x, 3);
		assertEquals((18.830591 - 18.7965) / 0.078695 * 4323, p.y, 3);
	}

	@Test
	public void hotTabOpensCategoryAndSearch() throws Exception {
		MainActivity main = launch().get();
		main.findViewById(R.id.tab0).performClick();
		LinearLayout box = (LinearLayout) main.findViewById(R.id.catagoryBox);
		// 16 category buttons; the 8th opens the list for category 7.
		assertEquals(16, box.getChildCount());
		box.getChildAt(7).performClick();
		assertEquals(7, next(main).getIntExtra(HotListActivity.EXTRA_CATAGORY, -1));
		EditText input = (EditText) main.findViewById(R.id.inputSearch);
		input.setText("Market");
		// Search starts from the keyboard's search action, not from a button.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Market", next(main).getStringExtra(HotListActivity.EXTRA_KEYWORD));
	}

	@Test
	public void hotListShowsKeywordMatchesAndSavesWant() throws Exception {
		Activity main = launch().get();
		HotListActivity list = open(HotListActivity.class, new Intent(main, HotListActivity.class).putExtra(HotListActivity.EXTRA_KEYWORD, "Example Shop")).get();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		// populateItems makes the rows, so getChildAt(0) has a view.
		shadowOf(listView).populateItems();
		// "Example Shop" matches 2 POIs.
		assertEquals(2, listView.getAdapter().getCount());
		listView.getChildAt(0).findViewById(R.id.icoWant).performClick();
		// The row's want icon saves to the database directly.
		assertEquals(1, new PoiDao(main).getWantPOIs().size());
		assertTrue(shadowOf(listView).performItemClick(0));
		assertEquals(HotDetailActivity.class.getName(), next(list).getComponent().getClassName());
	}

	@Test
	public void poiDetailShowsInfoImageAndShowsOnMap() throws Exception {
		Activity main = launch().get();
		POI shop = poi(main, "Example Shop Two");
		HotDetailActivity detail = open(HotDetailActivity.class, new Intent(main, HotDetailActivity.class).putExtra("entity", shop)).get();
		assertEquals("Example Shop Two", ((TextView) detail.findViewById(R.id.txtPoiTitle)).getText().toString());
		assertEquals("000-0000003", ((TextView) detail.findViewById(R.id.txtPhone)).getText().toString());
		// Images are cached under the MD5 of their url; the detail screen asks for poi/55 at the
		// -640x0 size.
		String img = MD5.getMD5FileName(AppConstant.IMG_URL_HOST + "poi/55.jpg-640x0");
		// Up to 200 rounds of 50 ms for the background download.
		for (int i = 0; i < 200 && !FileUtil.getInstance().isFileExist(img); i++) {
			runMainLooper(50);
		}
		assertTrue("image cached", FileUtil.getInstance().isFileExist(img));
		detail.findViewById(R.id.btnMapShow).performClick();
		assertEquals(MainActivity.class.getName(), next(detail).getComponent().getClassName());
		// Show-on-map sets the target POI and the map tab for the main screen to pick up.
		assertEquals(55, AppConstant.targetPOI.getPoi_hmap_id());
		assertEquals(1, MainActivity.FOCUS_TAB_IDX);
	}

	@Test
	public void infoTabListsShopsAndOpensDiscounts() throws Exception {
		MainActivity main = launch().get();
		main.findViewById(R.id.tab2).performClick();
		// One row for each of the 3 shops.
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.addrBox)).getChildCount());
		LinearLayout youhui = (LinearLayout) main.findViewById(R.id.youhuiBox);
		// The new-icon shows while unread discounts remain.
		assertEquals(View.VISIBLE, main.findViewById(R.id.iconNew).getVisibility());
		youhui.getChildAt(0).performClick();
		assertEquals(TipActivity.class.getName(), next(main).getComponent().getClassName());
		// The second discount carries a link, so it opens the web page instead of the detail
		// screen.
		youhui.getChildAt(1).performClick();
		assertEquals("http://www.travelguide.example/topic/night-market.html", next(main).getStringExtra("url"));
	}

	@Test
	public void shopDialsAndLocatesOnMap() throws Exception {
		Activity main = launch().get();
		Shop shop = new ShopDao(main).getAllShopInfo().get(0);
		AddrActivity addr = open(AddrActivity.class, new Intent(main, AddrActivity.class).putExtra("entity", shop)).get();
		addr.findViewById(R.id.call1).performClick();
		Intent dial = next(addr);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The first phone number goes to the dialer, which leaves the dialing to the user.
		assertEquals("tel:000-0000001", dial.getDataString());
		addr.findViewById(R.id.shop_map_locate).performClick();
		// Locating sets the target to the shop's map id, 56, and closes the address screen.
		assertEquals(56, AppConstant.targetPOI.getPoi_hmap_id());
		assertTrue(addr.isFinishing());
	}

	@Test
	public void discountDetailShowsBlocksAndMarksRead() throws Exception {
		Activity main = launch().get();
		Youhui youhui = new YouhuiDao(main).getAll().get(0);
		TipActivity tip = open(TipActivity.class, new Intent(main, TipActivity.class).putExtra("entity", youhui)).get();
		assertEquals("新店开张八折", ((TextView) tip.findViewById(R.id.txtTitle1)).getText().toString());
		// The discount's content makes 3 blocks.
		assertEquals(3, ((LinearLayout) tip.findViewById(R.id.layoutContent)).getChildCount());
		// Formatted in the default time zone here, so the check holds in any zone.
		String added = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1389990000000L));
		assertEquals("发布时间:" + added, ((TextView) tip.findViewById(R.id.txtTime)).getText().toString());
		// Opening the discount marks it read: 2 unread become 1, and the badge shows it.
		assertEquals(1, new YouhuiDao(main).getUnreadCnt());
		assertEquals("1", ((TextView) tip.findViewById(R.id.txtNew)).getText().toString());
	}

	@Test
	public void feedbackPostsToServer() throws Exception {
		Activity main = launch().get();
		FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(main, FeedbackActivity.class)).get();
		feedback.findViewById(R.id.btnSubmit).performClick();
		// An empty text is refused with its own toast and no request.
		assertEquals(feedback.getString(R.string.submit_fail_empty), latestToast());
		// nanoTime makes the text unique, so entries left in the file by earlier runs cannot
		// satisfy the check.
		String words = "路标不清楚 " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.inputSuggestion)).setText(words);
		feedback.findViewById(R.id.btnSubmit).performClick();
		// Success closes the screen; up to 200 rounds of 50 ms.
		for (int i = 0; i < 200 && !feedback.isFinishing(); i++) {
			runMainLooper(50);
		}
		assertEquals(feedback.getString(R.string.submit_success), latestToast());
		// The posted words must land in the server's feedback file.
		String kept = new String(Files.readAllBytes(Paths.get("stubs/server/data/feedback.json")), StandardCharsets.UTF_8);
		assertTrue(kept.contains(words));
	}

	@Test
	public void webPageWalksBackThroughHistory() throws Exception {
		Activity main = launch().get();
		WebActivity web = open(WebActivity.class, new Intent(main, WebActivity.class).putExtra("url", "http://www.travelguide.example/a.html")).get();
		WebView webView = (WebView) ((FrameLayout) web.findViewById(R.id.container)).getChildAt(0);
		// A page link loads in the same web view and adds to its history.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.travelguide.example/b.html");
		assertEquals("http://www.travelguide.example/b.html", shadowOf(webView).getLastLoadedUrl());
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("http://www.travelguide.example/a.html", shadowOf(webView).getLastLoadedUrl());
		// With no history left, back closes the screen.
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void copyrightPageShowsText() throws Exception {
		Activity main = launch().get();
		CopyrightActivity page = open(CopyrightActivity.class, new Intent(main, CopyrightActivity.class)).get();
		assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.copyright)));
	}

	@Test
	public void shareSendsToWeiboClientAndHandlesItsAnswer() throws Exception {
		Activity main = launch().get();
		PackageInfo client = new PackageInfo();
		client.packageName = IWeiboAPI.WEIBO_PACKAGE;
		// This version code counts as new enough to share through.
		client.versionCode = 10351;
		shadowOf(main.getPackageManager()).installPackage(client);
		ActivityController<ShareActivity> controller = open(ShareActivity.class, new Intent(main, ShareActivity.class));
		ShareActivity share = controller.get();
		share.findViewById(R.id.btnShare).performClick();
		Intent sent = next(share);
		// The share goes to the Weibo client's package with the share_txt text.
		assertEquals(IWeiboAPI.WEIBO_PACKAGE, sent.getPackage());
		assertEquals(share.getString(R.string.share_txt), sent.getStringExtra("text"));
		// Error code 0 is success, and the screen closes.
		controller.newIntent(new Intent().putExtra(IWeiboAPI.EXTRA_ERR_CODE, 0));
		assertTrue(share.isFinishing());
	}

	@Test
	public void innerBottomBarReturnsToMainOnTab() throws Exception {
		Activity main = launch().get();
		FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(main, FeedbackActivity.class)).get();
		// A tab on an inner screen's bottom bar reopens the main screen on that tab and closes the
		// inner screen.
		feedback.findViewById(R.id.tab0).performClick();
		assertEquals(MainActivity.class.getName(), next(feedback).getComponent().getClassName());
		assertEquals(0, MainActivity.FOCUS_TAB_IDX);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void imagesDownloadAndCacheUnderMd5Name() throws Exception {
		String url = AppConstant.IMG_URL_HOST + "youhui/12.png";
		// Downloads and caches in one call.
		Bitmap bm = ImageParser1.getImage(url);
		assertEquals(160, bm.getWidth());
		assertTrue(FileUtil.getInstance().isFileExist(MD5.getMD5FileName(url)));
		String other = AppConstant.IMG_URL_HOST + "youhui/11_1.png";
		// Loaded with an expected size of 300x150; the decoded width, 320, stays at or above the
		// 300 asked for.
		Bitmap sampled = FileUtil.getInstance().loadImg(MD5.getMD5FileName(other), other, new Point(300, 150));
		assertEquals(320, sampled.getWidth());
	}
}
