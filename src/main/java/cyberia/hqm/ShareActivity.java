/*
 * Shares a fixed text and the image file share.jpg to the installed Weibo client through the Weibo
 * SDK, and starts SSO authorization when the client reports a failure. onCreate loads the stored
 * token and registers the SDK API, which also checks the launching intent for a share result. A
 * share button press checks the network, whether the client is installed and its supported API
 * level, then sends a multi-object or single-object request. The client's answer comes back
 * through onNewIntent to onResponse. Authorization results pass from onActivityResult to the SSO
 * handler and then to AuthDialogListener, which stores a code or a valid token. Each failed check
 * switches the screen to its failure layout through onShareFailed.
 */
package cyberia.hqm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import cyberia.hqm.util.ConnectionUtil;
import cyberia.hqm.util.FileUtil;
import cyberia.hqm.util.PrefUtil;

/**
 * 分享
 */
public final class ShareActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response {
	// 新浪授权的参数
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://redirect.example";
	private static final String SCOPE =
			"email,direct_messages_read,direct_messages_write," + "friendships_groups_read,friendships_groups_write,statuses_to_me_read," + "follow_app_official_microblog";

	private Weibo mWeibo;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate overwrites it with the
	 * stored token each time, and a completed authorization with a valid session replaces it.
	 */
	private static Oauth2AccessToken accessToken;
	/**
	 * Stays null until authorizeToWeibo runs, so onActivityResult forwards nothing before an
	 * authorization has been started.
	 */
	private SsoHandler mSsoHandler;

	private IWeiboAPI iWeiboApi;

	/**
	 * These views are swapped by onShareFailed: the fail text and input start hidden and are shown
	 * on failure, while both images and the share button are hidden then.
	 */
	private View txtShareFail, imgShare, imgShare2, input;
	private View btnShare;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		new LayoutTop(findViewById(R.id.top), this).setTitle("分享活动");

		// 分享到新浪微博
		txtShareFail = findViewById(R.id.txtShareFail);
		imgShare = findViewById(R.id.imgShare);
		input = findViewById(R.id.input);
		imgShare2 = findViewById(R.id.imgShare2);
		btnShare = findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);

		txtShareFail.setVisibility(View.GONE);
		input.setVisibility(View.GONE);

		// The SSO handler built in authorizeToWeibo uses this instance, so the key, redirect URL
		// and scope set here are the ones used during authorization.
		mWeibo = Weibo.getInstance(APP_KEY, REDIRECT_URL, SCOPE);

		accessToken = PrefUtil.getToken();
		initWeiboApi();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// 处理微博客户端返回的结果
		if (iWeiboApi != null) {
			// setIntent must come first so that getIntent() returns the intent the client sent
			// back rather than the one that started the activity; responseListener then reports
			// any result to onResponse.
			setIntent(intent);
			iWeiboApi.responseListener(getIntent(), this);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (mSsoHandler != null) {
			// The handler passes the outcome on to the AuthDialogListener given in
			// authorizeToWeibo.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iconBack:
				finish();
				break;
			case R.id.btnShare:
				// A null API blocks sharing with an authorization message, although onCreate always
				// sets it.
				if (iWeiboApi != null) {
					ConnectionUtil util = new ConnectionUtil();
					// With no network the screen goes straight to the failure layout and the
					// client is never contacted.
					if (util.isNetworkEnable(this)) {
						sendToWeibo();
					} else {
						onShareFailed("没有可用网络,分享失败!!");
					}
				} else
					onShareFailed("oauth授权无效,分享失败!!");
				break;
			default:
				break;
		}
	}

	private void initWeiboApi() {
		// 创建微博 SDK
		iWeiboApi = WeiboSDK.createWeiboAPI(this, APP_KEY);
		// 注册第三方应用到微博客户端中，注册成功后微博客户端会收到通知，此调用可以放在第三方应用程序初始化的时候进行
		iWeiboApi.registerApp();

		// 初次启动判断是否从微博客户端分享完成后返回应用
		iWeiboApi.responseListener(getIntent(), this);
	}

	private void authorizeToWeibo() {
		mSsoHandler = new SsoHandler(ShareActivity.this, mWeibo);
		// Only onResponse calls this, after the client returns error code 2; each call creates a
		// new handler and listener.
		mSsoHandler.authorize(new AuthDialogListener(), null);
	}

	private void sendToWeibo() {
		// The checks run in order (client installed, then SDK support, then API level), and each
		// failure ends in onShareFailed with its own message.
		if (iWeiboApi.isWeiboAppInstalled()) {
			if (iWeiboApi.isWeiboAppSupportAPI()) {
				int supportApi = iWeiboApi.getWeiboAppSupportAPI();

				// Levels at or above 10351 get one request that carries both the text and the
				// image; a lower level, for example 10350, goes to reqSingleMsg instead.
				if (supportApi >= 10351) {
					reqMultiMsg(true, true);
				} else
					reqSingleMsg(true, true);
			} else {
				onShareFailed("微博版本太旧，不支持SDK分享，请下载3.0以上的微博客户端");
			}
		} else {
			onShareFailed("你还没有安装微博客户端!分享失败!!");
		}
	}

	/**
	 * A null toast skips the message but still switches the layout. Because btnShare is hidden,
	 * the user cannot retry the share from this screen.
	 */
	private void onShareFailed(String toast) {
		if (toast != null)
			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
		txtShareFail.setVisibility(View.VISIBLE);
		input.setVisibility(View.VISIBLE);

		imgShare.setVisibility(View.GONE);
		imgShare2.setVisibility(View.GONE);
		btnShare.setVisibility(View.GONE);
	}

	/**
	 * Receives the SSO authorization outcome. Errors and cancel only log and show a toast, so
	 * accessToken stays unchanged in those cases.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e("HF", "onWeiboException " + e.getMessage());
			Toast.makeText(getApplicationContext(), "Auth Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(WeiboDialogError e) {
			Log.e("HF", "onError " + e.getMessage());
			Toast.makeText(getApplicationContext(), "Auth Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Log.i("HF", "onCancel");
			Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(Bundle values) {
			// The preference is set and the SDK API is recreated and re-registered before the
			// bundle's contents are checked.
			PrefUtil.putBoolean("conntected", true);
			initWeiboApi();

			// When a code is present only the code is stored; the token branch runs only when the
			// bundle has no code.
			String code = values.getString("code");
			if (code != null) {
				Toast.makeText(getApplicationContext(), "认证code成功", Toast.LENGTH_SHORT).show();
				PrefUtil.putString("code", code);
			} else {
				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");

				Log.d("HF", "Auth onComplete, expires_in: " + expires_in);

				// Both token and expiry must be present. The token is saved only if the built
				// token reports a valid session, and any exception thrown while building it is
				// logged and dropped.
				if (token != null && expires_in != null) {
					try {
						accessToken = new Oauth2AccessToken(token, expires_in);

						if (accessToken.isSessionValid()) {
							// 保存token
							PrefUtil.saveToken(accessToken);

							Toast.makeText(getApplicationContext(), "认证成功", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Log.e("HF", "Auth onComplete " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * 接收微博客户端返回的分享结果。
	 *
	 * @param baseResp 微博返回数据对象
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only codes 0, 1 and 2 are handled and any other code is ignored. Success closes the
		// screen, cancel leaves it open, and code 2 shows the error text and starts authorization.
		switch (baseResp.errCode) {
			case 0:
				Toast.makeText(this, "分享成功！！", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 1:
				Toast.makeText(this, "用户取消！！", Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(this, baseResp.errMsg + ":失败！！", Toast.LENGTH_LONG).show();
				authorizeToWeibo();
				break;
		}
	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 *
	 * @see {@link WeiboMultiMessage.}
	 * @see {@link SendMultiMessageToWeiboRequest}
	 */
	private void reqMultiMsg(boolean hasText, boolean hasImage) {

		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博的分享消息
		if (hasText) {
			weiboMessage.textObject = getTextObj();
		}
		if (hasImage) {
			weiboMessage.imageObject = getImageObj();
		}

		// 2. 初始化从第三方到微博的消息请求
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		// The transaction set above is the current time in milliseconds and serves as the
		// request's id.
		request.multiMessage = weiboMessage;

		// Opens the client's share screen; the client's answer returns through onNewIntent to
		// onResponse.
		iWeiboApi.sendRequest(this, request);
	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 *
	 * @see {@link WeiboMessage}.
	 * @see {@link SendMessageToWeiboRequest}
	 */
	private void reqSingleMsg(boolean hasText, boolean hasImage) {
		// 1. 初始化微博的分享消息
		WeiboMessage weiboMessage = new WeiboMessage();
		if (hasImage) {
			weiboMessage.mediaObject = getImageObj();
		}
		if (hasText) {
			weiboMessage.mediaObject = getTextObj();
		}

		// 2. 初始化从第三方到微博的消息请求
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		iWeiboApi.sendRequest(this, request);
	}

	/**
	 * 创建文本消息对象。
	 *
	 * @return 文本消息对象。
	 */
	private TextObject getTextObj() {
		TextObject textObject = new TextObject();
		textObject.text = getString(R.string.share_txt);
		return textObject;
	}

	/**
	 * 创建图片消息对象。
	 *
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj() {
		ImageObject imageObject = new ImageObject();
		// The file is read again on every request, so a changed share.jpg is picked up on the next
		// share.
		Bitmap bitmap = FileUtil.getInstance().loadImage("share.jpg");
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

}
