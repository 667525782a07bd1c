/*
 * Hosts a full-screen WebView that opens the URL from the intent, with an optional title, and
 * keeps its own stack of visited URLs for going back. Each link the page follows is routed through
 * onUrlOverride to loadUrl, which either hands download-like URLs to the system or records the URL
 * and loads it. Both the back key and the top bar's back button call onUrlBack, which pops the
 * stack and reloads the previous page or closes the activity. Network images are blocked at each
 * load and unblocked again in onPageFinished.
 */
package cyberia.hqm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Stack;

/**
 * 网页浏览，stack历史等处理。
 * 
 */
public final class WebActivity extends BaseActivity {
    static final String EXTRA_SCALE = "scale";

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_URL = "url";
    /**
     * Boolean extra that defaults to true; when it is false, no URL is recorded and back always
     * closes the activity.
     */
    static final String EXTRA_URL_HISTORY_STACK = "url_history_stack";

    // 用于加载html内容
    private static final String mimeType = "text/html";
    private static final String encoding = "utf-8";
    // 默认放大倍数
    private static int defaultScale = 100;

    private WebView webView;
    /**
     * When history is on, the top of the stack is the page being shown and the bottom is the first
     * URL that was loaded.
     */
    private final Stack<String> urlHistory = new Stack<String>();
    private boolean allowHistoryToStack;
    private static final String TAG = "WebActivity";

    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            onUrlOverride(url);
            // Returning true stops the WebView from loading the link itself; loading it through
            // loadUrl instead applies the download check and the history stack.
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // This is a plain suffix match, so a URL such as a.jpg?w=1 or A.PNG does not reach
            // onImgSrcLoad.
            if (url.endsWith(".jpg") || url.endsWith(".png")) {
                onImgSrcLoad(url);
            }
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // 还原网络图片显示
            webView.getSettings().setBlockNetworkImage(false);
            super.onPageFinished(view, url);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming at once lets the page's script continue, and returning true suppresses
            // the WebView's own dialog, so the message only reaches onWebViewJsAlert.
            result.confirm();
            onWebViewJsAlert(message);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        setContentView(webView);

        // 去掉缩放控件
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // 滚动条覆盖在内容之上
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setJavaScriptEnabled(true);

        // 优先使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // 自动适应手机宽带
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // 获取触摸焦点
        webView.requestFocus();

        // The top bar's back button follows the same history rules as the back key.
        top.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUrlBack();
            }
        });

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title))
            setTitle(title);

        allowHistoryToStack = getIntent().getBooleanExtra(EXTRA_URL_HISTORY_STACK, true);
        urlHistory.clear();

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // A value of 0 keeps the WebView's default initial scale; setScale can replace it later.
        webView.setInitialScale(0);
        String url = getIntent().getStringExtra(EXTRA_URL);
        loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;

        // Only the key release is handled and it is consumed, so the release never reaches the
        // activity's default back handling, while the press still passes on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            onUrlBack(); // inform the app that the back button has been pressed
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    protected final void setScale(float percent) {
        // percent of the 100% default, e.g. 1.5f gives an initial scale of 150.
        int scale = (int) (defaultScale * percent);
        webView.setInitialScale(scale);
    }

    /**
     * 打开普通页面或者直接下载文件
     */
    protected final void loadUrl(String url) {
        if (TextUtils.isEmpty(url))
            return;

        // A URL containing "download" anywhere (for example .../download?id=1) or ending in .apk
        // is sent to whatever app handles ACTION_VIEW and is never recorded in the history.
        if (url.contains("download") || url.endsWith(".apk")) {
            // 下载
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } else {
            if (allowHistoryToStack)
                // 记录访问过的链接
                urlHistory.add(url);

            // 暂停加载网络图片，页面加载完成后还原
            webView.getSettings().setBlockNetworkImage(true);
            webView.loadUrl(url);
        }
    }

    /**
     * 加载要显示的html
     */
    protected final void loadHtmlContent(String strHtml) {
        // 暂停加载网络图片，页面加载完成后还原
        webView.getSettings().setBlockNetworkImage(true);
        // This content has no base URL and is not pushed onto urlHistory, so the next back press
        // still pops the last recorded URL first.
        webView.loadDataWithBaseURL(null, strHtml, mimeType, encoding, null);
    }

    /**
     * 返回上一页，没有历史时关闭
     */
    private void onUrlBack() {
        boolean exit = false;

        // Example: with [A, B] back pops B and reloads A, leaving [A]; a second back pops A, the
        // stack is empty, and the activity finishes.
        if (allowHistoryToStack) {
            if (!urlHistory.isEmpty())
                // popup the current url - we don't want it any more
                urlHistory.pop();

            if (urlHistory.size() > 0) {
                String url = urlHistory.peek();

                // 暂停加载网络图片，页面加载完成后还原
                webView.getSettings().setBlockNetworkImage(true);
                // Calling webView.loadUrl directly rather than loadUrl keeps the previous URL from
                // being pushed a second time.
                webView.loadUrl(url);
            } else
                exit = true;
        } else
            exit = true;

        if (exit)
            finish();
    }

    /**
     * 页面中图片加载时的一些操作
     */
    protected void onImgSrcLoad(String url) {

    }

    /**
     * 默认直接加载链接
     */
    protected void onUrlOverride(String url) {
        loadUrl(url);
    }

    /**
     * 在弹出窗口中提示内容
     */
    protected void onWebViewJsAlert(String message) {

    }
}
