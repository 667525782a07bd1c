/*
 * Reads values out of nested org.json trees without throwing. Each JSONObject accessor treats
 * every vararg but the last as a path of nested object keys, then reads the last key from the
 * object it reaches. A null input, an empty path or a missing link returns a default (empty
 * string, 0 or null). The JSONArray overloads check the index, take that element as an object and
 * pass it to the matching JSONObject accessor, so they share the same path rules.
 */
package cyberia.hqm.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * json数据处理帮助类
 */
public final class JsonUtil {
	
	// ----------------------------------JSONObject----------------------------------
	
	public static String getString(JSONObject jo, String...params) {
		String s = "";
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			// Descends one level per key except the last. For example, ("data","user","name")
			// visits data then user; a missing or non-object link sets temp to null and ends the
			// loop.
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			// temp is non-null only when every link resolved, and then i is the index of the final
			// key.
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				// optString returns an empty string for an absent final key, the same as the
				// default above.
				s = temp.optString(name);
			}
		}
		return s;
	}
	
	public static long getLong(JSONObject jo, String...params) {
		long l = 0;
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				l = temp.optLong(name);
			}
		}
		return l;
	}

	public static double getDouble(JSONObject jo, String...params) {
		double d = 0;
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				// An absent final key yields optDouble's NaN, whereas a broken path or bad input
				// leaves the 0 set above.
				d = temp.optDouble(name);
			}
		}
		return d;
	}

	public static JSONObject getJsonObject(JSONObject jo, String...params) {
		JSONObject object = null;
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				object = temp.optJSONObject(name);
			}
		}
		return object;
	}

	public static JSONArray getJsonArray(JSONObject jo, String...params) {
		JSONArray array = null;
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				array = temp.optJSONArray(name);
			}
		}
		return array;
	}
	
	public static Object getObject(JSONObject jo, String...params) {
		Object o = null;
		if(jo != null && params != null && params.length != 0) {
			JSONObject temp = jo;
			int i = 0;
			for(; i < params.length - 1 && temp != null; i++) {
				String name = params[i];
				temp = temp.optJSONObject(name);
			}
			if(temp != null && i >= params.length - 1) {
				String name = params[i];
				// opt returns the raw value of whatever type is stored, or null when the key is
				// absent.
				o = temp.opt(name);
			}
		}
		return o;
	}
	
	// ----------------------------------JSONArray----------------------------------
	
	public static String getString(JSONArray ja, int index, String...params) {
		String s = "";
		if(ja != null && ja.length() != 0) {
			if(index >= 0 && index < ja.length()) {
				// optJSONObject gives null when the element is not an object, and the delegated
				// call then returns its own default.
				JSONObject jo = ja.optJSONObject(index);
				s = getString(jo, params);
			}
		}
		return s;
	}
	
	public static long getLong(JSONArray ja, int index, String...params) {
		long l = 0;
		if(ja != null && ja.length() != 0) {
			if(index >= 0 && index < ja.length()) {
				JSONObject jo = ja.optJSONObject(index);
				l = getLong(jo, params);
			}
		}
		return l;
	}

	public static Object getObject(JSONArray ja, int index, String...params) {
		Object o = null;
		if(ja != null && ja.length() != 0) {
			if(index >= 0 && index < ja.length()) {
				JSONObject jo = ja.optJSONObject(index);
				o = getObject(jo, params);
			}
		}
		return o;
	}

	public static JSONArray getArray(JSONArray ja, int index, String name) {
		JSONArray array = null;
		if(ja != null && ja.length() != 0) {
			if(index >= 0 && index < ja.length()) {
				JSONObject jo = ja.optJSONObject(index);
				// Takes a single key rather than a path, so this method must check the element for
				// null itself.
				if(jo != null) {
					array = jo.optJSONArray(name);
				}
			}
		}
		return array;
	}

}
