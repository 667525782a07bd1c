package cyberia.hqm.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * 位置获取工具类<p>
 * 该类中的init方法必须在使用该类前调用，并且在退出应用程序时，必须调用LocationUtil.getInstance().cancelLocationRequest(listener) <p>
 * 否则将导致内存泄漏
 */
public final class LocationUtil {
	
	/**两次定位最小距离 (m)*/
	private static final float MIN_DISTANCE = 0;
	/**两次定位最小时间*/
	private static final long MIN_TIME = 2000;
	/**设备位置管理器*/
	private LocationManager lMgr;
	
	private static LocationUtil instance;
	
	/**
	 * Only the first call creates the instance, so later contexts are ignored. getInstance returns
	 * null until this has run.
	 */
	public static void init(Context context) {
		if(instance == null) {
			instance = new LocationUtil(context);
		}
	}
	
	public static LocationUtil getInstance() {
		return instance;
	}
	
	private LocationUtil(Context context) {
		lMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * 获取最后已知的最佳位置信息
	 * @return 位置信息，如果没有位置信息，或者设备未开启GPS会获取不到位置
	 */
	public Location getLastKnowLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);//设置精度
	    criteria.setAltitudeRequired(false);
	    criteria.setBearingRequired(false);//设置是否要求方位  
	    // true limits the choice to enabled providers.
	    String provider = lMgr.getBestProvider(criteria, true);
		// The result may be null when no fix has been cached yet, or no provider is enabled.
		return provider == null ? null : lMgr.getLastKnownLocation(provider);
	}
	
	/**
	 * 申请位置更新
	 * @param listener 位置更新时的回调
	 */
	public void requestLocation(LocationListener listener) {
		// Each provider has its own try. If one is missing or not permitted, the listener is still
		// registered with the other.
		try {
			// With a minimum distance of 0, updates are paced only by the 2000 ms minimum
			// interval.
			lMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			lMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 取消位置更新申请 
	 * @param listener 申请时传入的监听回调
	 */
	public void cancelLocationRequest(LocationListener listener) {
		// This unregisters the listener from both the GPS and network providers in one call.
		lMgr.removeUpdates(listener);
	}
	
}
