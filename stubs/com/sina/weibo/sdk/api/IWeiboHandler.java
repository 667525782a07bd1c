/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
