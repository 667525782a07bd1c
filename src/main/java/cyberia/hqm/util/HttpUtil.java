/*
 * Wraps one service's endpoints as static methods that build a URL or form and send it with a
 * fresh AndroidHttpClient per call. Each returns the response body as text for status 200, and
 * null for any other status or an I/O failure, logging the outcome either way.
 */
package cyberia.hqm.util;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

final public class HttpUtil {
	
	private static final String TAG = "HttpUtil";

	public static String postSuggestion(String val, String suggestion) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// sid and sys are fixed; only val and content come from the caller.
		nvps.add(new BasicNameValuePair("sid", "1"));
		nvps.add(new BasicNameValuePair("val", val));
		nvps.add(new BasicNameValuePair("content", suggestion));
		nvps.add(new BasicNameValuePair("sys", "android"));
		return httpPost("http://api.mapservice.example/action.advice/", nvps);
	}
	
	public static String getTestLocation() {
		return httpGet("http://api.mapservice.example/mapDebug.getData/sid-1/");
	}
	
	public static String getLatestPOI(String userTime) {
		// userTime goes into the path unencoded, so a value of 123 ends the path with ut-123.
		return httpGet("http://api.mapservice.example/data.hmpoi/sid-1/ut-" + userTime);
	}
	
	public static String getLatestBanners(String idStr) {
		// A non-empty idStr adds an ignore_ids segment holding it unchanged; null or empty
		// requests the base path.
		if (null != idStr && idStr.length() > 0) {
			return httpGet("http://api.mapservice.example/data.app_ad/sid-1/ignore_ids-" + idStr);
		} else {
			return httpGet("http://api.mapservice.example/data.app_ad/sid-1/");
		}
	}
	
	public static String getShopInfo(String userTime) {
		return httpGet("http://api.mapservice.example/data.contact/sid-1/lt-" + userTime);
	}
	
	public static String getLatestYouhui(String idStr) {
		// Same rule as getLatestBanners: a non-empty idStr becomes an ignore_ids segment.
		if (null != idStr && idStr.length() > 0) {
			return httpGet("http://api.mapservice.example/handdrawmap.msgData/ver-1.1/ignore_ids-" + idStr);
		} else {
			return httpGet("http://api.mapservice.example/handdrawmap.msgData/ver-1.1/");
		}
	}
	
	//-----------------------------------------------------------
	
	private static String httpGet(String url) {
		// Logs the full URL, and below the full response body.
		Log.i(TAG, "GET URL: " + url);
		String responseStr = null;
        AndroidHttpClient httpClient = null;
        try {
            // The argument is the client's user-agent string. The client lives for this request
            // only and is closed in finally, even after a failure.
            httpClient = AndroidHttpClient.newInstance("GET");
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Connection", "Keep-Alive");
            HttpResponse response = httpClient.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 counts, so 201 or 204 also return null.
            if (statusCode == HttpStatus.SC_OK) {
                responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                Log.i(TAG, "response: " + responseStr);
            } else {
                Log.e(TAG, "request err,status:" + statusCode);
                // The error body is read without an explicit charset and is used only for logging.
                String errorStr = EntityUtils.toString(response.getEntity());
                Log.e(TAG, "Response Entity:\n" + errorStr);
            }
        } catch (IOException e) {
            // Only IOException is caught, and it leaves responseStr null.
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
		return responseStr;
	}
	
	private static String httpPost(String url, List<NameValuePair> nvps) {
		Log.i(TAG, "POST URL: " + url);
		String responseStr = null;
        AndroidHttpClient httpClient = null;
        try {
            httpClient = AndroidHttpClient.newInstance("POST");
            HttpPost httpPost = new HttpPost(url);
            // Pairs are form-encoded as UTF-8, for example sid=1&val=...&content=...&sys=android.
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
                Log.i(TAG, "response: " + responseStr);
            } else {
                Log.e(TAG, "request err,status:" + statusCode);
                String errorStr = EntityUtils.toString(response.getEntity());
                Log.e(TAG, "Response Entity:\n" + errorStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (httpClient != null) {
                httpClient.close();
            }
        }
		return responseStr;
	}
	
	
}
