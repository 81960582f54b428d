/*
 * Mixed helpers for statistics reporting. Booked city ids and the last notice id persist in the
 * private preferences file "chinaweather.preference.cache". Two foreground checks query
 * ActivityManager in different ways. Several builders assemble small JSON fragments from LoginUtil
 * data, share details, ad click counts and a location. No state is kept between calls apart from
 * those preferences.
 */
package cn.com.dallanor.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticUtil {
	private static final String BOOKEDCITYID = "bookedCityId";

	/**
	 * The set is stored as one string via CommonUtil.HashSet2Str; getBookedCityId hands a null
	 * default to Str2HashSet when nothing was saved.
	 */
	public static void saveBookedCityId(Context context, HashSet<String> city) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.preference.cache", Context.MODE_PRIVATE);
		Editor editor = caches.edit();
		editor.putString(BOOKEDCITYID, CommonUtil.HashSet2Str(city));
		editor.commit();
	}

	public static HashSet<String> getBookedCityId(Context context) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.preference.cache", Context.MODE_PRIVATE);
		return CommonUtil.Str2HashSet(caches.getString(BOOKEDCITYID, null));
	}

	/**
	 * 获取系统OS版本号
	 * 
	 * @return String
	 */
	public static String getOsVersion() {
		String OSVERSION = "android_"
				+ android.os.Build.VERSION.RELEASE;
		// Builds the same string as DeviceUtil.getMobileVersion, but with a limit of 50 instead of
		// 25.
		return CommonUtil.checkStringLength(OSVERSION, 50);
	}

	/**
	 * 获取MetaData中的软件来源
	 * 
	 * @param context
	 * @return String
	 */
	public static String getSoftwareSrc(Context context) {
		String SOFTWARESRC = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			// A missing meta-data bundle throws inside the try and yields "". A missing key
			// returns null, and no length limit is applied here.
			SOFTWARESRC = metaData.getString("SOFTWARESRC");
		} catch (Exception e) {
			SOFTWARESRC = "";
		}
		return SOFTWARESRC;
	}

	/**
	 * 获取当前时间
	 * 
	 * @return String
	 */
	public static String getCurrentTime() {
		// FULL_DATE_TIME_FORMAT is declared further down, but it is a compile-time constant, so
		// the declaration order has no effect. The pattern gives year-month-day and 24-hour time
		// in the default time zone, using a new formatter on each call.
		SimpleDateFormat formatter = new SimpleDateFormat(FULL_DATE_TIME_FORMAT);
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	/**
	 * 用户程序是否处于前台
	 * 
	 * @return boolean
	 */
	public static boolean isAppOnForeground(Context context) {

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = context.getPackageName();
		// Both lists are assumed non-empty. get(0) throws if the system returns none. A recent
		// task whose base intent names no component has no package here.
		List<RecentTaskInfo> recentTasks = activityManager.getRecentTasks(1, 0);
		RecentTaskInfo recentTaskInfo = recentTasks.get(0); // 第一个任务
		List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		RunningTaskInfo runningTaskInfo = runningTasks.get(0);
		String runningPackageName = runningTaskInfo.baseActivity.getPackageName();
		String recentPackageName = recentTaskInfo.baseIntent.getComponent() == null ? null
				: recentTaskInfo.baseIntent.getComponent().getPackageName();
		String topPackageName = runningTaskInfo.topActivity.getPackageName();
		Log.createAPPSTATUSLog("runningPackageName:" + runningPackageName
				+ "--recentPackageName:" + recentPackageName
				+ "--topPackageName:" + topPackageName);
		// True when this package is the base of the newest running task or of the newest recent
		// task. Failing that, it is true when the top activity belongs to one of three fixed
		// packages, and false otherwise.
		if (packageName.equals(runningPackageName)
				|| packageName.equals(recentPackageName)) {
			return true;
		} else {
			if ("com.android.phone".equals(topPackageName)
					|| "com.android.mms".equals(topPackageName)
					|| "com.hy.minifetion".equals(topPackageName)) {
				return true;
			}
			return false;
		}
	}

	public static boolean isOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appList = activityManager
				.getRunningAppProcesses();
		// The first process whose name equals the package name decides, and only
		// IMPORTANCE_FOREGROUND counts. A process with another name, such as one with a ":remote"
		// suffix, never matches, and no match returns false.
		for (RunningAppProcessInfo pro : appList) {
			if (pro.processName.equals(context.getPackageName())) {
				return pro.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * @return JSONObject
	 */
	public static JSONObject getUserInfo(Context context) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("userName", LoginUtil.getUserName(context));
			// If a put throws, the object created so far is still returned, possibly missing
			// fields.
			result.put("userType", LoginUtil.getUserType(context));
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * @return JSONObject 分享 content=分享内容
	 */
	public static JSONObject getSharedInfo(String channel, String content) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			// channel must not be null, since toString is called on it before put.
			result.put("channel", channel.toString());
			result.put("content", content);
		} catch (JSONException e) {

		}
		return result;
	}

	public static JSONArray getAdClickedInfo(
			HashMap<String, Integer> adClickMap) {
		JSONArray result = null;
		// A null or empty map gives null rather than an empty array. Each entry becomes
		// {"adId":key,"count":value} in the map's iteration order. If an exception occurs, only
		// the entries added before it are kept.
		if (adClickMap != null && adClickMap.size() > 0) {
			Set<Entry<String, Integer>> entrySet = adClickMap.entrySet();
			try {
				result = new JSONArray();
				JSONObject adObj;
				for (Entry<String, Integer> entry : entrySet) {
					adObj = new JSONObject();
					adObj.put("adId", entry.getKey());
					adObj.put("count", entry.getValue());
					result.put(adObj);
				}
			} catch (Exception e) {

			}
		}
		return result;
	}

	public static JSONObject getLocation(String longitude, String latitude,
			String cityCode) {
		JSONObject result = null;
		try {
			result = new JSONObject();
			JSONObject location = new JSONObject();
			location.put("long", CommonUtil.formatCoord(longitude));
			location.put("lati", CommonUtil.formatCoord(latitude));

			result.put("location", location);
			// cityCode needs at least 5 characters. "123456789" gives countryId "123", provinceId
			// "12345" and cityId "123456789". A shorter code throws
			// StringIndexOutOfBoundsException, which the JSONException catch does not handle.
			result.put("countryId", cityCode.substring(0, 3));
			result.put("provinceId", cityCode.substring(0, 5));
			result.put("cityId", cityCode);
		} catch (JSONException e) {

		}
		return result;
	}

	public static int rounding(double taget) {
		// Rounds toward positive infinity: 2.1 gives 3 and -2.1 gives -2. Values beyond the int
		// range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE in the cast.
		return (int) Math.ceil(taget);
	}

	private static final String NOTICEID = "noticeId";
	private static final String FULL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Shares the preferences file of the booked city ids; getNoticeId returns 0 until a value is
	 * saved.
	 */
	public static void saveNoticeId(Context context, long noticeId) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.preference.cache", Context.MODE_PRIVATE);
		Editor editor = caches.edit();
		editor.putLong(NOTICEID, noticeId);
		editor.commit();
	}

	public static long getNoticeId(Context context) {
		SharedPreferences caches = context.getSharedPreferences(
				"chinaweather.preference.cache", Context.MODE_PRIVATE);
		return caches.getLong(NOTICEID, 0);
	}
}
