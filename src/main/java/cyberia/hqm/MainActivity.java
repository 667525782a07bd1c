/*
 * Hosts three tab fragments from the layout (hot, map and hqm) and shows one at a time through the
 * bottom bar; the selected index lives in the static FOCUS_TAB_IDX, and onResume re-applies it.
 * When the network is up at creation, DataUpdateThread pulls shop, youhui and POI data into the
 * DAOs. After each import it posts a message to dataUpdatehandler on the main thread, which
 * redraws the matching tab only if that tab is in focus. Location is requested only on the first
 * onResume after onCreate. Back opens an exit confirmation, and confirming releases the map tile
 * cache before finishing.
 */
package cyberia.hqm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.mobstat.StatService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyberia.hqm.data.BannerDao;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.data.ShopDao;
import cyberia.hqm.data.YouhuiDao;
import cyberia.hqm.map.MapTileCache;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.ConnectionUtil;
import cyberia.hqm.util.HttpUtil;
import cyberia.hqm.util.JsonUtil;
import cyberia.hqm.util.LocationUtil;
import cyberia.hqm.util.PrefUtil;

public final class MainActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Message codes for dataUpdatehandler; DataUpdateThread sends each one only after the matching
	 * import reaches its send.
	 */
	private static final int UPDATE_ADDR = 33;
	private static final int UPDATE_YOUHUI = 34;
	private static final int UPDATE_POI = 35;
	
	/**
	 * Static, so it outlives this activity instance; the default 1 makes the map tab the first one
	 * shown, and onResume re-applies it.
	 */
	static int FOCUS_TAB_IDX = 1;
	private final ConnectionUtil networkStatus = new ConnectionUtil();
	private HotFragment hotFragment;
	private MapFragment mapFragment;
	private HqmFragment hqmFragment;
	
	private LayoutBottom bottom;
	
	private ShopDao shopDao;
	
	private PoiDao poiDao;
	
	private YouhuiDao youhuiDao;
	
	private BannerDao bannerDao;
	
	/**
	 * Built with the activity, so it runs on the main looper; msg.what is the count passed to
	 * updateIconNew.
	 */
	private Handler handler = new Handler() //tab头像新闻数显示
	{
		@Override
		public void handleMessage(Message msg)
		{
			bottom.updateIconNew(msg.what);
		}
	};
	
	private final ImageParser1 imgParser = new ImageParser1();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppConstant.bottomNewHandler = handler;
		
		// Both must be initialised before the fragments and DataUpdateThread call PrefUtil or
		// LocationUtil.
		PrefUtil.init(getApplicationContext());
		LocationUtil.init(getApplicationContext());
		
		bottom = new LayoutBottom(findViewById(R.id.bottom), this);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		mapFragment = (MapFragment) fragmentManager.findFragmentById(R.id.mapFragment);
		hqmFragment = (HqmFragment) fragmentManager.findFragmentById(R.id.hqmFragment);
		hotFragment = (HotFragment) fragmentManager.findFragmentById(R.id.hotFragment);
		
		bannerDao = new BannerDao(this);
		poiDao = new PoiDao(this);
		youhuiDao = new YouhuiDao(this);
		shopDao = new ShopDao(this);
		
		// The background refresh is tried once per creation; without network, the tabs show
		// whatever the DAOs already hold.
		if (networkStatus.isNetworkEnable(this))
		{
			dataUpdateThread = new DataUpdateThread();
			dataUpdateThread.start();
		}
		
		// Set last so the first onResume can request location with the last-known fallback;
		// onPause clears it, so later resumes skip that request.
		firstOnResumeAfterOnCreate = true;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		StatService.onPause(this);
		mapFragment.removeLocationListener();
		// Dropping the target on pause means a later onActivityResume does not reselect it, and it
		// no longer blocks the location request or map recentring.
		AppConstant.targetPOI = null;
		
		firstOnResumeAfterOnCreate = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// use baidu mobstat: 百度统计
		StatService.onResume(this);
		
		// 恢复其选择
		updateBottomTab(FOCUS_TAB_IDX);
		// With a pending target POI no location is requested, so a fix does not move the map away
		// from the selected POI.
		if (firstOnResumeAfterOnCreate && AppConstant.targetPOI == null)
		{
			mapFragment.requestLocationListener(firstOnResumeAfterOnCreate);
		}
		
		// 更新底部图标的new状态
		bottom.updateIconNew(youhuiDao.getUnreadCnt());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		imgParser.finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled = true;
		// Every back event returns true without reaching super: the press (ACTION_DOWN) is
		// swallowed, and only the release shows the non-cancelable dialog, so the default back
		// behaviour never runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			new AlertDialog.Builder(this).setCancelable(false).setIcon(R.drawable.ic_launcher).setTitle(R.string.exit_notice).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					onExit();
				}
			}).show();
		else
			handled = super.dispatchKeyEvent(event);
		return handled;
	}
	
	@Override
	public void onClick(View v)
	{
		// Relies on the three tab item ids being consecutive resources starting at tab0, giving
		// indexes 0, 1, 2.
		final int target_tab = v.getId() - R.id.tab0;
		// Tapping the focused tab again does nothing, so its data is not reloaded.
		if (bottom.getCurFocusIdx() != target_tab)// 非点击当前头像
			updateBottomTab(target_tab);
	}
	
	/**
	 * Hides all three views, then shows one and feeds it fresh DAO data; an index outside 0..2
	 * leaves all three hidden but is still stored as the selection.
	 */
	private void updateBottomTab(final int idx)
	{
		mapFragment.getView().setVisibility(View.GONE);
		hqmFragment.getView().setVisibility(View.GONE);
		hotFragment.getView().setVisibility(View.GONE);
		switch (idx)
		{
			case 0:
				hotFragment.getView().setVisibility(View.VISIBLE);
				hotFragment.onActivityResume(networkStatus.isNetworkEnable(this), imgParser, bannerDao, poiDao);
				break;
			case 1:
				mapFragment.getView().setVisibility(View.VISIBLE);
				mapFragment.onActivityResume(networkStatus.isNetworkEnable(this), imgParser, poiDao, bannerDao);
				break;
			case 2:
				hqmFragment.getView().setVisibility(View.VISIBLE);
				hqmFragment.displayShopInfo(shopDao.getAllShopInfo());
				hqmFragment.displayYouhuiList(youhuiDao.getAll(), imgParser);
				break;
		}
		bottom.setSelection(idx);
		FOCUS_TAB_IDX = idx;
	}
	
	/**
	 * Hides the map view and frees cached tiles before finish() tears the activity down.
	 */
	private final void onExit()
	{
		mapFragment.getView().setVisibility(View.GONE);
		MapTileCache.getInstance().releaseAll();
		finish();
	}
	
	private DataUpdateThread dataUpdateThread;
	private boolean firstOnResumeAfterOnCreate; // 是否onCreate后第1次调用onResume
	
	/**
	 * A message for a tab that is not in focus is dropped; that tab reads the DAO again the next
	 * time updateBottomTab selects it.
	 */
	private Handler dataUpdatehandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case UPDATE_ADDR:
					if (bottom.getCurFocusIdx() == 2)
						hqmFragment.displayShopInfo(shopDao.getAllShopInfo());
					break;
				// ------------------------------------------
				case UPDATE_YOUHUI:
					if (bottom.getCurFocusIdx() == 2)
						hqmFragment.displayYouhuiList(youhuiDao.getAll(), imgParser);
					break;
				
				// ------------------------------------------
				case UPDATE_POI:
					if (bottom.getCurFocusIdx() == 1)
						mapFragment.reloadMapPOI(poiDao.getPOIPoints(), poiDao.getRoadPoints());
					break;
			}
		};
	};
	
	/**
	 * Three independent steps, each in its own try, so bad JSON or a failed request in one step
	 * still lets the next step run.
	 */
	private class DataUpdateThread extends Thread
	{
		@Override
		public void run()
		{
			//update data: addrs and traffic roads
			String mtime = PrefUtil.getString("mtime", "1381460700");
			
			// 拉取门店数据
			String json = HttpUtil.getShopInfo(mtime);
			try
			{
				JSONObject jo = new JSONObject(json);
				JSONArray ja = jo.optJSONArray("data");
				shopDao.importData(ja);
				
				// The server's mtime is kept only when it is non-empty; otherwise the old value
				// stays and the next run asks for the same range again.
				if (!TextUtils.isEmpty(mtime = jo.optString("mtime")))
					PrefUtil.putString("mtime", mtime);
				
				dataUpdatehandler.sendEmptyMessage(UPDATE_ADDR);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// 获取最新优惠信息
			try
			{
				// Sends the ids already stored so mergeData combines the server's answer with
				// local rows.
				json = HttpUtil.getLatestYouhui(youhuiDao.getExistIds());
				JSONObject jo = new JSONObject(json);
				
				youhuiDao.mergeData(jo);
				dataUpdatehandler.sendEmptyMessage(UPDATE_YOUHUI);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// 获取道路数据
			boolean hasNewPoi = false;
			// The newest local update time is the incremental marker, concatenated into a string
			// for the request.
			json = HttpUtil.getLatestPOI("" + poiDao.getMaxUpdateTime());
			try
			{
				JSONObject jo = new JSONObject(json);
				String del_ids = JsonUtil.getString(jo, "rst", "del_ids");
				
				JSONArray poiJa = JsonUtil.getJsonArray(jo, "rst", "poi_data");
				poiDao.importData(del_ids, poiJa);
				
				// Only new rows trigger UPDATE_POI; for example, a response with del_ids set and
				// an empty poi_data still deletes rows, but the map shows them until the next
				// resetPoiData in onActivityResume.
				hasNewPoi = poiJa != null && poiJa.length() > 0;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (hasNewPoi)
			{
				dataUpdatehandler.sendEmptyMessage(UPDATE_POI);
			}
			
		};
	}
}
