/*
 * Stand-in for the old Weibo SDK (not served). The Weibo client itself is not rebuilt: the
 * stand-in answers from the device. The client counts as installed when the package
 * com.sina.weibo is, its version code is the API level it supports, requests go to it as intents
 * and its answer comes back in the intent that IWeiboAPI.responseListener reads.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.api.IWeiboAPI;

public final class WeiboSDK {
	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI(context, appKey);
	}
}
