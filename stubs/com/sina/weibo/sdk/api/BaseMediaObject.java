/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.content.Intent;

public abstract class BaseMediaObject {
	abstract void fill(Intent intent);
}
