/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.content.Intent;

public class SendMessageToWeiboRequest extends BaseRequest {
	public WeiboMessage message;

	@Override
	void fill(Intent intent) {
		if (message != null && message.mediaObject != null) {
			message.mediaObject.fill(intent);
		}
	}
}
