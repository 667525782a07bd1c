/*
 * Runs the map tab. MainActivity drives it through onActivityResume (POIs and banners),
 * requestLocationListener and removeLocationListener (resume and pause) and reloadMapPOI (after a
 * background import). Fixes come from three sources: the shared listener, the last known location
 * or LocationTestTask. All three pass through onLocationResult, which rejects points outside the
 * area and otherwise moves the map marker. The rnd argument is "" or a test label for fixes that
 * may recentre the map, and null for later listener updates. showLocationLabel switches it from ""
 * to null after the first listener callback.
 */
package cyberia.hqm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cyberia.hqm.data.Banner;
import cyberia.hqm.data.BannerDao;
import cyberia.hqm.data.POI;
import cyberia.hqm.data.PoiDao;
import cyberia.hqm.map.LocationConverterResult;
import cyberia.hqm.map.MapView;
import cyberia.hqm.parser.ImageParser1;
import cyberia.hqm.util.ConnectionUtil;
import cyberia.hqm.util.HttpUtil;
import cyberia.hqm.util.LocationUtil;
import cyberia.hqm.util.PrefUtil;
import cyberia.hqm.util.TimeUtil;

public final class MapFragment extends Fragment implements View.OnClickListener
{
	/**
	 * 60 * 60 * 12 = 43200, measured in the unit of TimeUtil.nowTimeStamp() differences.
	 */
	private static final long BANNER_RETRIEVE_PERIOD = 60 * 60 * 12;
	
	private final ConnectionUtil networkStatus = new ConnectionUtil();
	
	private MapView mapView;
	
	private BannerArea bannerArea;
	
	/**
	 * True until the first listener callback, and set true again by the locate button.
	 */
	private boolean showLocationLabel = true;
	
	private TextView txtLocateHint;
	private TextView txtRnd;
	
	private CustomToast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created here because onLocationResult and LocationTestTask both use it.
		toast = new CustomToast(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentView = inflater.inflate(R.layout.fragment_map, container, false);
		
		this.mapView = (MapView) contentView.findViewById(R.id.mapView);
		mapView.setOnPoiLabelClickListener(new MapView.OnPoiLabelClickListener()
		{
			@Override
			public void onPoiLabelClick(POI poi)
			{
				// The selection is cleared even when poi is null, which only resets the highlight.
				mapView.cleanPoiSelection();
				if (poi != null)
					startActivity(new Intent(getActivity(), HotDetailActivity.class).putExtra("entity", poi));
			}
		});
		
		bannerArea = new BannerArea(getActivity(), contentView.findViewById(R.id.bannerLayout));
		bannerArea.setOnBannerClickListener(new BannerArea.OnBannerClickListener()
		{
			@Override
			public void onBannerClick(Banner entity)
			{
				// Banners without a link ignore clicks.
				if (!TextUtils.isEmpty(entity.getLink()))
					startActivity(new Intent(getActivity(), WebActivity.class).putExtra("title", entity.getTitle()).putExtra("url", entity.getLink()).putExtra("url_history_stack", false));
			}
		});
		
		final ImageView icoCopyright = (ImageView) contentView.findViewById(R.id.icoCopyright);
		// The tip plays on the first three view creations: stored counts 0, 1, 2 become 1, 2, 3,
		// and the fourth creation reads 3 and hides the icon.
		int copyright_display_cnt = PrefUtil.getInt("copyright_display_cnt", 0);
		if (copyright_display_cnt < 3)
		{
			PrefUtil.putInt("copyright_display_cnt", ++copyright_display_cnt);
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.copyright_tip);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					icoCopyright.setVisibility(View.GONE);
				}
			});
			icoCopyright.startAnimation(anim);
		}
		else
		{
			icoCopyright.setVisibility(View.GONE);
		}
		
		final ImageView icoSugesstion = (ImageView) contentView.findViewById(R.id.icoSugesstion);
		int launch_cnt = PrefUtil.getInt("launch_cnt", 0);
		// Shown for launch_cnt 2 to 5; this code never increments it, and tapping the icon sets it
		// to 9, which hides the tip for good.
		if (launch_cnt > 1 && launch_cnt <= 5)
		{
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.suggestion_tip);
			anim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					icoSugesstion.setVisibility(View.GONE);
				}
			});
			icoSugesstion.startAnimation(anim);
		}
		else
		{
			icoSugesstion.setVisibility(View.GONE);
		}
		icoSugesstion.setOnClickListener(this);
		
		txtLocateHint = (TextView) contentView.findViewById(R.id.txtLocateHint);
		// INVISIBLE rather than GONE keeps the hint's layout space.
		txtLocateHint.setVisibility(View.INVISIBLE);
		
		txtRnd = (TextView) contentView.findViewById(R.id.txtRnd);
		contentView.findViewById(R.id.btnLocate).setOnClickListener(this);
		
		return contentView;
	}
	
	@Override
	public void onDestroy()
	{
		// mapView and bannerArea are set in onCreateView, which may not have run.
		if (mapView != null)
			mapView.finish();
		if (bannerArea != null)
			bannerArea.cancelTimingFlip();
		super.onDestroy();
	}
	
	/**
	 * Reloads POIs from the DAO on every resume. Banners load only with network and when no recent
	 * close is stored. For example, a close at time T hides them through T+43200, and at T+43201
	 * bannerDao.getAll(1) is shown; a stored 0 means never closed.
	 */
	public void onActivityResume(boolean isNetworkEnable, ImageParser1 imgParser, PoiDao poiDao, BannerDao bannerDao)
	{
		mapView.resetPoiData(poiDao.getPOIPoints(), poiDao.getRoadPoints());
		if (AppConstant.targetPOI != null)
		{
			mapView.selectPOI(AppConstant.targetPOI);
		}
		bannerArea.setImgParser(imgParser);
		if (isNetworkEnable)
		{
			final long previous_banner_close_time = PrefUtil.getLong("banner_close_time", 0);
			if (previous_banner_close_time != 0 && TimeUtil.nowTimeStamp() - previous_banner_close_time <= BANNER_RETRIEVE_PERIOD)
			{
				bannerArea.disappear();
			}
			else
			{
				bannerArea.initData(bannerDao.getAll(1));
			}
		}
		else
			bannerArea.disappear();
	}
	
	/**
	 * Does nothing if neither provider is enabled. With allowLastKnowLocation, a cached fix is
	 * applied at once; without one, the hint stays visible until the first callback.
	 */
	public void requestLocationListener(boolean allowLastKnowLocation)
	{
		if (isGPSEnable())// 打开GPS定位
		{
			// 是否支持获取最后一次定位: 从打开地图到出现第一次定位
			if (allowLastKnowLocation)
			{
				final Location lastKnowLocation = LocationUtil.getInstance().getLastKnowLocation();// 获取最后一次定位
				if (lastKnowLocation != null)
					onLocationResult(new LocationConverterResult(lastKnowLocation), "");
				else
					txtLocateHint.setVisibility(View.VISIBLE);
			}
			
			LocationUtil.getInstance().requestLocation(listener);
		}
	}
	
	public void removeLocationListener()
	{
		LocationUtil.getInstance().cancelLocationRequest(listener);
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.icoSugesstion)
		{
			v.clearAnimation();
			v.setVisibility(View.GONE);
			// Setting 9 puts launch_cnt above the 2..5 window, so the suggestion icon is not shown
			// again.
			PrefUtil.putInt("launch_cnt", 9);
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
		}
		else
		{
			// Locate button: use the providers if either is on, else the test endpoint when online
			// and the flag is set, else offer the system location settings.
			txtRnd.setText(null);
			if (isGPSEnable())
			{
				showLocationLabel = true;
				txtLocateHint.setVisibility(View.VISIBLE);// 打开GPS定位:但是均为探测
				LocationUtil.getInstance().requestLocation(listener);
			}
			else if (networkStatus.isNetworkEnable(getActivity()) && AppConstant.LOCATION_TEST_ON)
			{
				new LocationTestTask().execute();
			}
			else
			{
				// 设置未开启时,给出提示和跳转设置界面
				new AlertDialog.Builder(getActivity()).setTitle(R.string.gps_disable).setMessage(R.string.confirm_gps_setting).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 0);
					}
				}).show();
			}
		}
	}
	
	public void reloadMapPOI(ArrayList<POI> poiPoints, ArrayList<POI> roadPoints)
	{
		mapView.resetPoiData(poiPoints, roadPoints);
	}
	
	private boolean isGPSEnable()
	{
		LocationManager alm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Either provider counts, so network-only positioning also takes the listener path.
		return alm.isProviderEnabled(LocationManager.GPS_PROVIDER) || alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	/**
	 * A fix outside the area clears the marker and stops updates. Inside the area, the map
	 * recentres only when rnd is non-null and no target POI is set.
	 */
	private void onLocationResult(LocationConverterResult locationResult, String rnd)
	{
		txtRnd.setText(rnd);
		txtLocateHint.setVisibility(View.INVISIBLE);// 隐藏文字提醒
		if (!locationResult.isInQmArea())
		{
			toast.show(R.string.toast_1);
			mapView.cleanLocation();
			LocationUtil.getInstance().cancelLocationRequest(listener);
		}
		else
			mapView.setLocation(locationResult, rnd != null && AppConstant.targetPOI == null);
	}
	
	private final LocationListener listener = new LocationListener()
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{}
		
		@Override
		public void onProviderEnabled(String provider)
		{}
		
		@Override
		public void onProviderDisabled(String provider)
		{}
		
		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				Log.i("HQM", "onLocationChanged " + location.getLatitude() + ", " + location.getLongitude());
				// Passes "" on the first callback after showLocationLabel is set and null
				// afterwards; the flag clears even when location is null.
				onLocationResult(new LocationConverterResult(location), showLocationLabel ? "" : null);// 有回调才算定位成功
			}
			showLocationLabel = false;
		}
	};
	
	// 后台测试定位
	private class LocationTestTask extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected JSONObject doInBackground(Void... arg0)
		{
			JSONObject jo = null;
			String json = HttpUtil.getTestLocation();
			try
			{
				JSONArray ja = new JSONArray(json);
				if (ja.length() > 0)
				{
					jo = ja.optJSONObject(0);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return jo != null ? jo.optJSONObject("data") : null;
		}
		
		@Override
		protected void onPostExecute(JSONObject data)
		{
			if (data != null)
			{
				Log.d("HQM", "LocationTestTask.onPostExecute(" + data.optString("rnd") + "): lat " + data.optDouble("lat") + ", lng " + data.optDouble("lng"));
				// Longitude is passed before latitude here, and the "rnd:" label is shown in
				// txtRnd.
				onLocationResult(new LocationConverterResult(data.optDouble("lng"), data.optDouble("lat")), "rnd:" + data.optString("rnd"));
			}
			else
				toast.show("获取后台测试定位失败");
		}
	}
}
