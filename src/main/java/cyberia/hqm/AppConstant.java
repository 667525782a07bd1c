/*
 * Process-wide static values shared between screens: the image host, a fallback screen width, the
 * database name, location flags, the POI the map should focus on, and a handler.
 */
package cyberia.hqm;

import android.os.Handler;

import cyberia.hqm.data.POI;

public final class AppConstant {

	static final String IMG_URL_HOST = "http://img.image-host.example/";
	static int SCREEN_WIDTH = 640;
	public static String DB_NAME;
	static boolean LOCATION_TEST_ON = false;
	/**
	 * Written by AddrActivity and HotDetailActivity before they close; it can be null.
	 */
	static POI targetPOI;
	public static boolean LOCATION_FAKE_ON = false;
	static Handler bottomNewHandler;
	
}
