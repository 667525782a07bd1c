/*
 * Reads bundled assets through an AssetManager as a bitmap, UTF-8 text or JSON, with the JSON
 * methods parsing getTxt's result. Failures are logged and give null, or an empty string for text.
 */
package cyberia.hqm.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class AssetLoader {
	
	/*
	 * static methods 
	 */
	public static String getFilePath(AssetManager am, String fileName) {
		// Builds the asset URL string only; the AssetManager is not used.
		return "file:///android_asset/" + fileName;
	}
	
	public static Bitmap getImg(AssetManager am, String fileName) {
		Bitmap bm = null;
		InputStream is;
		try {
			is = am.open(fileName);
			// Null if the stream is not a decodable image.
			bm = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			bm = null;
			e.printStackTrace();
		}
		return bm;
	}
	
	public static String getTxt(AssetManager am, String fileName) {
		StringBuilder sb = new StringBuilder();
		String result = "";
		try {
			InputStream is = am.open(fileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Every line, the last one included, gets a trailing \n, so \r\n endings come back
				// as \n.
				sb.append(line).append("\n");
			}
			result = sb.toString();
			is.close();
		} catch (Exception e) {
			// Any failure returns empty text, even after some lines were read.
			result = "";
			e.printStackTrace();
		}
		return result;
	}
	
	public static JSONObject getJsonObject(AssetManager am, String fileName) {
		JSONObject jo = null;
		String str = getTxt(am, fileName);
		// A missing, unreadable or empty asset gives null without parsing.
		if (TextUtils.isEmpty(str)) {
			// 空内容，不解析
		} else {
			try {
				jo = new JSONObject(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo;
	}
	
	public static JSONArray getJsonArray(AssetManager am, String fileName) {
		JSONArray ja = null;
		String str = getTxt(am, fileName);
		if (TextUtils.isEmpty(str)) {
			// 空内容，不解析
		} else {
			try {
				ja = new JSONArray(str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ja;
	}
	
}
