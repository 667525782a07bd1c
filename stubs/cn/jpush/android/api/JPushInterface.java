/*
 * Stand-in for the JPush push SDK (not served): no push service; it only logs what it is told.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public final class JPushInterface {
	public static void setDebugMode(boolean debug) {
		Log.i("JPushInterface", "setDebugMode " + debug);
	}

	public static void init(Context context) {
		Log.i("JPushInterface", "init " + context.getPackageName());
	}
}
