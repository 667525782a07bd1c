/* Stand-in for the old Weibo SDK (not served): see WeiboSDK.java. */
package com.sina.weibo.sdk.api;

public class BaseResponse {
	/** 0 sent, 1 cancelled by the user, 2 failed */
	public int errCode;
	public String errMsg;
	public String transaction;
}
