/* Stand-in for the old Weibo SDK (not served): see com/sina/weibo/sdk/WeiboSDK.java. */
package com.weibo.sdk.android;

@SuppressWarnings("serial")
public class WeiboDialogError extends Throwable {
	public WeiboDialogError(String message) {
		super(message);
	}
}
