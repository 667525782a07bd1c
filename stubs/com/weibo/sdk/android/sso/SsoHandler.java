/*
 * Stand-in for the old Weibo SDK (not served): see com/sina/weibo/sdk/WeiboSDK.java. Sign-in is
 * asked of the Weibo client as an activity result; its answer comes back in authorizeCallBack.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

public class SsoHandler {
	public static final String ACTION_SSO = "com.sina.weibo.sdk.action.SSO";
	public static final int REQUEST_CODE_SSO = 32973;

	private final Activity activity;
	private final Weibo weibo;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener, String packageName) {
		this.listener = listener;
		Intent intent = new Intent(ACTION_SSO).setPackage(packageName != null ? packageName : "com.sina.weibo")
				.putExtra("appKey", weibo.appKey)
				.putExtra("redirectUri", weibo.redirectUrl)
				.putExtra("scope", weibo.scope);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE_SSO);
		} catch (ActivityNotFoundException e) {
			listener.onWeiboException(new WeiboException("no Weibo client"));
		}
	}

	/** RESULT_OK with an "error" extra is an error, without one the sign-in values */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_SSO || listener == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onCancel();
		} else if (data.hasExtra("error")) {
			listener.onError(new WeiboDialogError(data.getStringExtra("error")));
		} else {
			listener.onComplete(data.getExtras());
		}
	}
}
