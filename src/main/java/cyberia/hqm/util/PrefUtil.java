/*
 * Keeps app settings in one private SharedPreferences file named "hqm", held in a static field.
 * init must run before any getter or setter, because every accessor dereferences that field.
 * getToken and saveToken share the keys "token" and "expiresTime".
 */
package cyberia.hqm.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 偏好设置存取；init必须在使用前调用
 */
public final class PrefUtil {
	
	/**
	 * Stays null until init, so any accessor called before init throws NullPointerException.
	 */
	private static SharedPreferences pref;
	
	public static void init(Context context) {
		// Only the first context to call init is used; later calls keep the stored instance.
		if (pref == null) {
			pref = context.getSharedPreferences("hqm", Context.MODE_PRIVATE);
		}
	}
	
	public static String getString(String key, String defValue) {
		return pref.getString(key, defValue);
	}
	
	public static void putString(String key, String value) {
		// commit writes synchronously, so the value is on disk when the call returns.
		pref.edit().putString(key, value).commit();
	}
	
	public static int getInt(String key, int defValue) {
		return pref.getInt(key, defValue);
	}
	
	public static void putInt(String key, int value) {
		pref.edit().putInt(key, value).commit();
	}
	
	public static long getLong(String key, long defValue) {
		return pref.getLong(key, defValue);
	}
	
	public static void putLong(String key, long value) {
		pref.edit().putLong(key, value).commit();
	}
	
	public static void putBoolean(String key, boolean value) {
		pref.edit().putBoolean(key, value).commit();
	}
	
	/** 读取保存的新浪微博token */
	public static Oauth2AccessToken getToken() {
		// With nothing saved, the token is "" and the expiry is 0.
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setToken(pref.getString("token", ""));
		token.setExpiresTime(pref.getLong("expiresTime", 0));
		return token;
	}
	
	/** 保存新浪微博token */
	public static void saveToken(Oauth2AccessToken token) {
		// Both keys go in one edit, so they are written together.
		pref.edit().putString("token", token.getToken()).putLong("expiresTime", token.getExpiresTime()).commit();
	}
	
}
