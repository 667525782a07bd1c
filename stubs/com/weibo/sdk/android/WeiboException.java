/* Stand-in for the old Weibo SDK (not served): see com/sina/weibo/sdk/WeiboSDK.java. */
package com.weibo.sdk.android;

@SuppressWarnings("serial")
public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
