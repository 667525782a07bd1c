/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.content.Intent;

public class TextObject extends BaseMediaObject {
	public String text;

	@Override
	void fill(Intent intent) {
		intent.putExtra("text", text);
	}
}
