/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.content.Intent;

public abstract class BaseRequest {
	public String transaction;

	/** puts the message into the intent sent to the client */
	abstract void fill(Intent intent);
}
