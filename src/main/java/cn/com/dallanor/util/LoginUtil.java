/*
 * Keeps the logged-in user's details in the private preferences file "cache.local".
 * saveVerification writes every field in one commit, and each getter reopens the file and reads a
 * single key. Before any save, or for a removed key, the string getters return "" and getVip
 * returns 0. Group ids are stored as text via CommonUtil.JSONArray2Str and turned back into a
 * JSONArray by Str2JSONArray.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import org.json.JSONArray;

public class LoginUtil {

	/**
	 * These key strings are what is stored on disk; renaming one leaves values saved under the old
	 * name unreadable.
	 */
	private static final String EXPIRETIME = "expireTime";
	private static final String USERTYPE = "userType";
	private static final String VIP = "vip";
	private static final String PROVINCE = "province";
	private static final String GROUPID = "groupId";
	private static final String UID = "uId";
	private static final String NICKNAME = "nickName";
	private static final String USERNAME = "userName";
	private static final String ACCESSTOKEN = "accessToken";

	public static void saveVerification(Context context, String accessToken,
			String userName, String nickName, String uid, JSONArray groupId,
			String province, long vip, String expiretime, String userType) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		Editor editor = caches.edit();
		// Passing null as a string value removes that key, so its getter then falls back to "".
		editor.putString(ACCESSTOKEN, accessToken);
		editor.putString(USERNAME, userName);
		editor.putString(NICKNAME, nickName);
		editor.putString(UID, uid);
		editor.putString(GROUPID, CommonUtil.JSONArray2Str(groupId));
		editor.putString(PROVINCE, province);
		editor.putLong(VIP, vip);
		editor.putString(USERTYPE, userType);
		editor.putString(EXPIRETIME, expiretime);
		// commit writes synchronously on the calling thread; its boolean result is not checked.
		editor.commit();
	}

	public static String getAccessToken(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(ACCESSTOKEN, "");
	}

	public static String getUserName(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(USERNAME, "");
	}

	public static String getNickName(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(NICKNAME, "");
	}

	public static String getUID(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(UID, "");
	}

	public static JSONArray getGroupId(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		// When no group ids were saved, the empty default string is what reaches Str2JSONArray.
		return CommonUtil.Str2JSONArray(caches.getString(GROUPID, ""));
	}

	public static String getProvince(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(PROVINCE, "");
	}

	public static long getVip(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getLong(VIP, 0);
	}

	public static String getExpireTime(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(EXPIRETIME, "");
	}

	public static String getUserType(Context context) {
		SharedPreferences caches = context.getSharedPreferences("cache.local",
				Context.MODE_PRIVATE);
		return caches.getString(USERTYPE, "");
	}
}
