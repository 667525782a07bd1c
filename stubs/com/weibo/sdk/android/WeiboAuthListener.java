/* Stand-in for the old Weibo SDK (not served): see com/sina/weibo/sdk/WeiboSDK.java. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onError(WeiboDialogError e);

	void onCancel();
}
