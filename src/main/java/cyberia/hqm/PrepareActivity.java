/*
 * Startup screen that stores the screen width and a capped launch count and starts push messaging.
 * It then runs a background task that makes sure the map database for the installed version exists
 * and refreshes banners before handing over to the main screen. A missing database is copied from
 * assets, and if that copy fails, POI data is imported from a bundled JSON file. The asset manager
 * must be assigned before the task starts, because both data paths read it.
 */
package cyberia.hqm;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import cn.jpush.android.api.JPushInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyberia.hqm.data.BannerDao;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.util.AssetLoader;
import cyberia.hqm.util.ConnectionUtil;
import cyberia.hqm.util.HttpUtil;
import cyberia.hqm.util.JsonUtil;
import cyberia.hqm.util.PrefUtil;

public final class PrepareActivity extends Activity {

	private static final String TAG = "PrepareActivity";
	private AssetManager am;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prepare);

		PrefUtil.init(getApplicationContext());
		WindowManager wMgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		AppConstant.SCREEN_WIDTH = dm.widthPixels;

		// launch counter, capped at 9
		int launch_cnt = PrefUtil.getInt("launch_cnt", 0);
		// A stored 8 becomes 9, and a stored 9 stays 9.
		launch_cnt += launch_cnt < 9 ? 1 : 0;
		PrefUtil.putInt("launch_cnt", launch_cnt);

		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);

		am = getAssets();
		// Disk and network work run off the UI thread, and navigation happens only when the task
		// completes.
		new PrepareTask().execute();
	}

	private void updateBanner() {
		if (new ConnectionUtil().isNetworkEnable(this)) {
			BannerDao bannerDao = new BannerDao(this);
			// The ids already stored are sent with the request. The reply is parsed as one JSON
			// object and merged into the local banner data.
			String json = HttpUtil.getLatestBanners(bannerDao.getExistIds());
			try {
				JSONObject jo = new JSONObject(json);
				bannerDao.mergeData(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Runs even if the reply failed to parse, so outdated banners are still removed.
			bannerDao.cleanOutDate();
		}
	}

	private void prepareData() {
		int versionCode = 0;
		String packageName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
			packageName = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// If the package lookup fails, versionCode stays 0 and packageName stays empty. The path
		// then becomes "/data/data//databases" and the name becomes "map_v0.db".
		final String dataPath = "/data/data/" + packageName + "/databases";
		// The database name carries the version code, so versionCode 12 gives "map_v12.db". A new
		// version finds no file and prepares the data again.
		AppConstant.DB_NAME = "map_v" + versionCode + ".db";
		File f = new File(dataPath, AppConstant.DB_NAME);
		if (!f.exists()) {
			boolean copySuc = copyAssetDbFile(f, AppConstant.DB_NAME);
			if (!copySuc) {
				// fail to copy db, import poi data from assets/poi.json instead
				Log.d(TAG, "parse assets/poi.json, import into db");
				JSONObject json = AssetLoader.getJsonObject(am, "poi.json");
				JSONArray poiJson = JsonUtil.getJsonArray(json, "rst", "poi_data");
				new PoiDao(this).importData("", poiJson);
			} else {
				new PoiDao(this);
			}
		}
	}

	/**
	 * Streams the named asset into the target file in 8 KB chunks. Returns true only after every
	 * chunk has been written and flushed. An IOException makes it return false.
	 */
	private boolean copyAssetDbFile(File toFile, String fileName) {
		Log.d(TAG, "copy assets/" + fileName);

		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		// Removes any existing target so the copy always starts from an empty file.
		if (toFile.exists()) {
			toFile.delete();
		}
		boolean copyDone = false;
		final int BUFF_SIZE = 8 * 1024;
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			inBuff = new BufferedInputStream(am.open(fileName), BUFF_SIZE);
			outBuff = new BufferedOutputStream(new FileOutputStream(toFile), BUFF_SIZE);

			byte[] b = new byte[BUFF_SIZE];
			int len;
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			outBuff.flush();
			copyDone = true;
		} catch (IOException e) {
			Log.e(TAG, "copyAssetFile >> IOException " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (inBuff != null) {
				try {
					inBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outBuff != null) {
				try {
					outBuff.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// A part-written file is removed, so no later launch takes it for a finished copy.
			if (!copyDone) {
				toFile.delete();
			}
		}
		return copyDone;
	}

	private class PrepareTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			long start = System.currentTimeMillis();
			Log.i(TAG, "---- PrepareTask start ----");

			prepareData();
			updateBanner();

			// If the work took under a second, it sleeps a further full second. For example, 300
			// ms of work gives about 1300 ms in total.
			if (System.currentTimeMillis() - start < 1000) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.i(TAG, "---- PrepareTask end ----");
			Log.d(TAG, "time cost: " + (System.currentTimeMillis() - start) + " milliseconds");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// This runs on the UI thread after doInBackground. Calling finish takes this screen
			// off the back stack, so pressing back from the main screen does not return here.
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			finish();
		}

	}
}
