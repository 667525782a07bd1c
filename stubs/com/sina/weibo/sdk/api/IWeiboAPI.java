/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class IWeiboAPI {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
	public static final String EXTRA_ERR_CODE = "weibo_resp_errcode";
	public static final String EXTRA_ERR_MSG = "weibo_resp_errmsg";
	public static final String EXTRA_TRANSACTION = "weibo_transaction";
	/** the lowest client API level that takes SDK shares */
	static final int MIN_SUPPORT_API = 10350;

	private final Context context;
	private final String appKey;

	public IWeiboAPI(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	public boolean registerApp() {
		Log.i("IWeiboAPI", "registerApp " + appKey);
		return isWeiboAppInstalled();
	}

	public boolean isWeiboAppInstalled() {
		return getWeiboAppSupportAPI() >= 0;
	}

	public boolean isWeiboAppSupportAPI() {
		return getWeiboAppSupportAPI() >= MIN_SUPPORT_API;
	}

	/** the client's version code, -1 when it is not installed */
	public int getWeiboAppSupportAPI() {
		try {
			return context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** hands the client's answer, if the intent carries one, to the handler */
	public boolean responseListener(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResponse resp = new BaseResponse();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
		resp.errMsg = intent.getStringExtra(EXTRA_ERR_MSG);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		// an answer is handed on once, however often the same intent is read again
		intent.removeExtra(EXTRA_ERR_CODE);
		handler.onResponse(resp);
		return true;
	}

	public boolean sendRequest(Activity activity, BaseRequest request) {
		Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
				.putExtra("appKey", appKey)
				.putExtra("callerPackage", activity.getPackageName())
				.putExtra(EXTRA_TRANSACTION, request.transaction);
		request.fill(intent);
		activity.startActivity(intent);
		return true;
	}
}
