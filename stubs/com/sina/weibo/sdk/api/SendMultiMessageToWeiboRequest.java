/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

import android.content.Intent;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;

	@Override
	void fill(Intent intent) {
		if (multiMessage.textObject != null) {
			multiMessage.textObject.fill(intent);
		}
		if (multiMessage.imageObject != null) {
			multiMessage.imageObject.fill(intent);
		}
	}
}
