/*
 * Caches one JSON text under the key "metaData" in its own preferences file and reads string
 * fields of that JSON's "profile" object. The three public getters differ only in the field name
 * they pass to getProfileItem, which parses the stored text again on every call.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataUtil {

	private static final String METADATA = "metaData";

	public static void saveMetaData(Context context, String metaData) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.metaData.cache", Context.MODE_PRIVATE);
		Editor editor = caches.edit();
		editor.putString(METADATA, metaData);
		editor.commit();
	}

	public static String getMetaData(Context context) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.metaData.cache", Context.MODE_PRIVATE);
		return caches.getString(METADATA, "");
	}

	public static String getProvinceVersion(Context context) {
		return getProfileItem(context, "provinceVersion");
	}

	public static String getVersion(Context context) {
		return getProfileItem(context, "version");
	}

	public static String getSoftwareVersion(Context context) {
		return getProfileItem(context, "softwareVersion");
	}

	/**
	 * Reads a field of the "profile" object. Invalid JSON or a missing "profile" object gives "".
	 */
	private static String getProfileItem(Context context, String item) {
		String metadata = getMetaData(context);
		String result = "";
		if (!CommonUtil.isEmpty(metadata)) {
			try {
				JSONObject realObj = new JSONObject(metadata);
				// optString returns "" for a missing field and the text form of other values. So
				// {"profile":{"version":2}} makes getVersion return "2" and getProvinceVersion
				// return "".
				result = realObj.getJSONObject("profile").optString(item);
			} catch (JSONException e) {
				// 解析失败时返回空串
			}
		}
		return result;
	}
}
