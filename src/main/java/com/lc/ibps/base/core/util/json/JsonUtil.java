/*
 * Accessors over json-lib objects. The two lookup methods accept a null parent and return null for
 * it or for a missing key.
 */
package com.lc.ibps.base.core.util.json;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * <pre>
 * 描述：json-lib工具类，父对象为空或键不存在时返回null
 * </pre>
 */
public class JsonUtil {

	public static JSONObject getJSONobject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static JSONArray getJSONArray(JSONObject json, String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public static boolean isNotEmpty(JSON json) {
		// False for null as well as for an empty object or array.
		return json != null && !json.isEmpty();
	}

	public static String getString(JSONObject json, String key) {
		// Returns null, not an empty string, when the key is absent.
		return json.optString(key, null);
	}

	public static int getInt(JSONObject json, String key) {
		// optInt gives 0 when the key is missing or not a number.
		return json.optInt(key);
	}
}
