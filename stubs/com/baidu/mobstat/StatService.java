/*
 * Stand-in for Baidu's analytics SDK (not served): it only logs the page events it is told.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public final class StatService {
	public static void onResume(Context context) {
		Log.i("StatService", "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.i("StatService", "onPause " + context.getClass().getSimpleName());
	}
}
