/*
 * Robolectric tests of the less common branches on each screen. They cover locating with no
 * provider, banner dismissal and its timeout, the launch counter and suggestion hint, wanted-POI
 * lists and empty searches, POIs without detail, Weibo client errors and sign-in, web download
 * links, feedback failure, shared image loads and the unread badge. device() runs before every
 * test. Most tests then reach a refreshed main screen through AppStart.launch and read started
 * intents and toasts with JobsTest's helpers.
 */
package cyberia.hqm;

import static cyberia.hqm.AppStart.device;
import static cyberia.hqm.AppStart.launch;
import static cyberia.hqm.AppStart.runMainLooper;
import static cyberia.hqm.JobsTest.fragmentView;
import static cyberia.hqm.JobsTest.latestToast;
import static cyberia.hqm.JobsTest.next;
import static cyberia.hqm.JobsTest.open;
import static cyberia.hqm.JobsTest.poi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sina.weibo.sdk.api.IWeiboAPI;
import com.weibo.sdk.android.sso.SsoHandler;

import cyberia.hqm.data.PoiDao;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.parser.ImageParser2;
import cyberia.hqm.util.PrefUtil;
import cyberia.hqm.util.TimeUtil;

/** The branches and error paths the jobs rest on, screen by screen. */
@RunWith(RobolectricTestRunner.class)
public class BranchesTest {

	@Before
	public void setUp() throws Exception {
		// Statics such as preferences and the location switch are shared across tests, so they are
		// reset before each one.
		device();
	}

	/**
	 * Switches both GPS and network providers, so with false the app finds no way to get a fix.
	 */
	static void providers(Context c, boolean on) {
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	@Test
	public void locateMeOutsideAreaTestLocationAndNoProvider() throws Exception {
		MainActivity main = launch().get();
		// A fix outside the map's area, which the app answers with the toast_1 text.
		JobsTest.locateAt(main, 23.1, 113.3);
		assertEquals(main.getString(R.string.toast_1), latestToast());
		// no provider on: the server's test location when asked for, else the settings dialog
		providers(main, false);
		AppConstant.LOCATION_TEST_ON = true;
		main.findViewById(R.id.btnLocate).performClick();
		// Polls up to 200 times, about 10 s, until the test location fills txtRnd.
		for (int i = 0; i < 200 && ((TextView) main.findViewById(R.id.txtRnd)).getText().length() == 0; i++) {
			runMainLooper(50);
		}
		assertEquals("rnd:42", ((TextView) main.findViewById(R.id.txtRnd)).getText().toString());
		// Off again, so the next tap with no provider takes the settings-dialog branch.
		AppConstant.LOCATION_TEST_ON = false;
		main.findViewById(R.id.btnLocate).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.gps_disable), shadowOf(dialog).getTitle().toString());
		// The positive button is expected to open the system location settings.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runMainLooper(100);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(main).getAction());
	}

	@Test
	public void mapBannerOpensLinkAndClosesForTwelveHours() throws Exception {
		ActivityController<MainActivity> controller = launch();
		MainActivity main = controller.get();
		// The map tab's banner strip, showing type 1 banners.
		View banner = fragmentView(main, R.id.mapFragment).findViewById(R.id.bannerLayout);
		assertEquals(View.VISIBLE, banner.getVisibility());
		banner.performClick();
		Intent web = next(main);
		// the banner in view at the tap: the strip flips between the two of type 1
		assertEquals(((cyberia.hqm.data.Banner) banner.getTag()).getLink(), web.getStringExtra("url"));
		assertTrue(web.getStringExtra("url").matches(".*/topic/(bike|water).html"));
		// url_history_stack false: the page opened from a banner closes on back instead of walking
		// its history.
		assertFalse(web.getBooleanExtra("url_history_stack", true));
		banner.findViewById(R.id.icoClose).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		// pause/resume re-reads the saved close time; still inside the window, so the strip stays
		// gone.
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
		// The close time is stored in seconds: now − 43201 is one second past the 12-hour window,
		// so the next resume shows the strip again.
		PrefUtil.putLong("banner_close_time", TimeUtil.nowTimeStamp() - 12 * 3600 - 1);
		controller.pause().resume();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void mapTabDestroyedBeforeItsViewIsMade() throws Exception {
		// The host activity is only created, not started. The fragment is added and removed with
		// no view ever made, and its teardown must run through without one.
		FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).create().get().getSupportFragmentManager();
		MapFragment map = new MapFragment();
		fragments.beginTransaction().add(map, "map").commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().remove(map).commit();
		fragments.executePendingTransactions();
		assertNull(map.getView());
	}

	@Test
	public void hotBannerOpensItsLink() throws Exception {
		MainActivity main = launch().get();
		main.findViewById(R.id.tab0).performClick();
		fragmentView(main, R.id.hotFragment).findViewById(R.id.bannerLayout).performClick();
		// The link of the single type 2 banner, which shows on the hot tab.
		assertEquals("http://www.travelguide.example/topic/hot.html", next(main).getStringExtra("url"));
	}

	@Test
	public void suggestionHintShowsFromSecondLaunchAndOpensFeedback() throws Exception {
		// device() nulled PrefUtil's field, so init is needed before writing; the counter is set
		// before launch so the app reads it.
		PrefUtil.init(main());
		PrefUtil.putInt("launch_cnt", 1);
		MainActivity second = launch().get();
		View hint = second.findViewById(R.id.icoSugesstion);
		// A counter of 1 from an earlier launch makes this the second launch, so the hint shows.
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		assertEquals(FeedbackActivity.class.getName(), next(second).getComponent().getClassName());
		// Tapping the hint sets the counter to 9, the value at which it stops and the hint stays
		// hidden.
		assertEquals(9, PrefUtil.getInt("launch_cnt", 0));
	}

	@Test
	public void launchCounterStopsAtNineAndHidesHint() throws Exception {
		PrefUtil.init(main());
		PrefUtil.putInt("launch_cnt", 9);
		MainActivity main = launch().get();
		// Launching with the counter at 9 leaves it at 9 and the hint GONE.
		assertEquals(9, PrefUtil.getInt("launch_cnt", 0));
		assertEquals(View.GONE, main.findViewById(R.id.icoSugesstion).getVisibility());
	}

	/**
	 * The test application, usable for preferences before any activity exists.
	 */
	static Context main() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	@Test
	public void hotListOfWantsAndEmptySearch() throws Exception {
		Activity main = launch().get();
		PoiDao dao = new PoiDao(main);
		cyberia.hqm.data.POI want = poi(main, "Art Hall");
		// Marks one POI as wanted in the database before the list opens.
		want.setWant(true);
		dao.updatePOIWantStatus(want);
		// Category 0 lists the wanted POIs, so it holds exactly the one just marked.
		HotListActivity wants = open(HotListActivity.class, new Intent(main, HotListActivity.class).putExtra(HotListActivity.EXTRA_CATAGORY, 0)).get();
		android.widget.ListView list = (android.widget.ListView) wants.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		HotListActivity none = open(HotListActivity.class, new Intent(main, HotListActivity.class).putExtra(HotListActivity.EXTRA_KEYWORD, "nowhere at all")).get();
		// A keyword with no match makes the list screen finish itself.
		assertTrue(none.isFinishing());
	}

	@Test
	public void poiDetailWithoutDetailShowsPlainLayoutAndTogglesWant() throws Exception {
		Activity main = launch().get();
		// A POI without detail data, which gets the plain layout.
		cyberia.hqm.data.POI plain = poi(main, "Corner Coffee");
		HotDetailActivity detail = open(HotDetailActivity.class, new Intent(main, HotDetailActivity.class).putExtra("entity", plain)).get();
		assertEquals(View.GONE, detail.findViewById(R.id.boxContact).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.imgHead).getVisibility());
		// With no intro text, txtIntro shows the POI's category name, entry 2 of the category
		// array.
		assertEquals(main.getResources().getStringArray(R.array.entries_hot_category)[2], ((TextView) detail.findViewById(R.id.txtIntro)).getText().toString());
		detail.findViewById(R.id.btnWant).performClick();
		// After the tap the button offers to cancel, and the want is saved to the database.
		assertEquals(detail.getString(R.string.want_cancel), ((TextView) detail.findViewById(R.id.txtWantStatus)).getText().toString());
		assertTrue(poi(main, "Corner Coffee").isWant());
		detail.findViewById(R.id.btnAppLink).performClick();
		// The app link goes out as an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, next(detail).getAction());
	}

	@Test
	public void shareFailsWithoutClientOrWithOldOneAndSignsInOnError() throws Exception {
		Activity main = launch().get();
		ShareActivity noClient = open(ShareActivity.class, new Intent(main, ShareActivity.class)).get();
		// No Weibo client is installed, so sharing shows the failure text and hides the button.
		noClient.findViewById(R.id.btnShare).performClick();
		assertEquals(View.VISIBLE, noClient.findViewById(R.id.txtShareFail).getVisibility());
		assertEquals(View.GONE, noClient.findViewById(R.id.btnShare).getVisibility());
		PackageInfo client = new PackageInfo();
		client.packageName = IWeiboAPI.WEIBO_PACKAGE;
		// A client with version code 100 counts as too old and fails the same way.
		client.versionCode = 100;
		shadowOf(main.getPackageManager()).installPackage(client);
		ShareActivity oldClient = open(ShareActivity.class, new Intent(main, ShareActivity.class)).get();
		oldClient.findViewById(R.id.btnShare).performClick();
		assertEquals(View.VISIBLE, oldClient.findViewById(R.id.txtShareFail).getVisibility());
		// the client answers: 1 cancelled stays, 2 failed asks for sign-in, whose token is kept
		ActivityController<ShareActivity> controller = open(ShareActivity.class, new Intent(main, ShareActivity.class));
		ShareActivity share = controller.get();
		// newIntent delivers the client's answer as it would arrive from the Weibo app.
		controller.newIntent(new Intent().putExtra(IWeiboAPI.EXTRA_ERR_CODE, 1));
		assertFalse(share.isFinishing());
		controller.newIntent(new Intent().putExtra(IWeiboAPI.EXTRA_ERR_CODE, 2).putExtra(IWeiboAPI.EXTRA_ERR_MSG, "expired"));
		// Error code 2 starts single sign-on for a result.
		Intent signIn = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(SsoHandler.ACTION_SSO, signIn.getAction());
		// No token is saved yet, so the session is not valid.
		assertFalse(PrefUtil.getToken().isSessionValid());
		// The sign-in result carries the token and a lifetime in seconds, which the app saves
		// through PrefUtil.saveToken.
		shadowOf(share).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "t0k").putExtra("expires_in", "3600"));
		assertEquals("t0k", PrefUtil.getToken().getToken());
		assertTrue(PrefUtil.getToken().isSessionValid());
		// the answer was handled once: no second sign-in
		for (ShadowActivity.IntentForResult r; (r = shadowOf(share).getNextStartedActivityForResult()) != null;) {
			assertFalse(SsoHandler.ACTION_SSO.equals(r.intent.getAction()));
		}
	}

	@Test
	public void webDownloadLinksGoOutAndNoHistoryClosesOnBack() throws Exception {
		Activity main = launch().get();
		// With url_history_stack false, back is expected to close the page.
		WebActivity web = open(WebActivity.class, new Intent(main, WebActivity.class).putExtra("url", "http://www.travelguide.example/a.html").putExtra("url_history_stack", false)).get();
		WebView webView = (WebView) ((FrameLayout) web.findViewById(R.id.container)).getChildAt(0);
		// A link to an .apk is handed to another app, and the web view stays on the page it had
		// loaded.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.travelguide.example/app.apk");
		Intent out = next(web);
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://www.travelguide.example/app.apk", out.getDataString());
		assertEquals("http://www.travelguide.example/a.html", shadowOf(webView).getLastLoadedUrl());
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}

	@Test
	public void feedbackFailureStaysOpen() throws Exception {
		Activity main = launch().get();
		FeedbackActivity feedback = open(FeedbackActivity.class, new Intent(main, FeedbackActivity.class)).get();
		((EditText) feedback.findViewById(R.id.inputSuggestion)).setText("no server");
		// With the proxy port set to 1 the post is expected to fail. The old value is put back in
		// finally so later tests reach the server again.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			feedback.findViewById(R.id.btnSubmit).performClick();
			// toastOrNull avoids a NullPointerException while no toast has been shown yet; up to
			// 200 rounds of 50 ms.
			for (int i = 0; i < 200 && !feedback.getString(R.string.submit_fail).equals(toastOrNull()); i++) {
				runMainLooper(50);
			}
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(feedback.getString(R.string.submit_fail), latestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void imageLoadersServeEveryViewAskingForOneUrl() throws Exception {
		Context c = main();
		ImageParser1 parser1 = new ImageParser1();
		ImageParser2 parser2 = new ImageParser2();
		// Tags are the urls: views 0 and 3 ask for poi/100 and poi/103, and views 1, 2, 4 and 5
		// all ask for youhui/12.png.
		ImageView[] views = new ImageView[6];
		for (int i = 0; i < views.length; i++) {
			views[i] = new ImageView(c);
			// each loader is busy with its first url while two views ask for one other url
			views[i].setTag(AppConstant.IMG_URL_HOST + (i % 3 == 0 ? "poi/10" + i + ".jpg-640x0" : "youhui/12.png"));
		}
		// Views 0 to 2 go to the first loader and 3 to 5 to the second, so each loader has two
		// views waiting on the same url.
		for (int i = 0; i < views.length; i++) {
			if (i < 3) {
				parser1.loadBitmap(views[i]);
			} else {
				parser2.loadBitmap(views[i]);
			}
		}
		for (ImageView v : views) {
			// Each view gets up to 100 rounds of 50 ms, and its url is named if it stays empty.
			for (int i = 0; i < 100 && v.getDrawable() == null; i++) {
				runMainLooper(50);
			}
			assertNotNull(v.getTag().toString(), v.getDrawable());
		}
		// Ends both loaders once every view has its image.
		parser1.finish();
		parser2.finish();
	}

	static String toastOrNull() {
		// latestToast would throw before any toast exists, so this returns null instead.
		return org.robolectric.shadows.ShadowToast.getLatestToast() == null ? null : latestToast();
	}

	@Test
	public void unreadBadgeHidesAtZero() throws Exception {
		MainActivity main = launch().get();
		TextView badge = (TextView) main.findViewById(R.id.txtNew);
		// A count of 0 must hide the badge rather than show "0".
		new LayoutBottom(main.findViewById(R.id.bottom), main).updateIconNew(0);
		assertEquals(View.GONE, badge.getVisibility());
	}
}
