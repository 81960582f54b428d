/*
 * Manages the app's authorization with the weather service. oauthWeather reads the app key from
 * manifest meta-data and posts an authorize request. On a SUCCESS reply it stores the returned
 * expiration and upload values in private shared preferences. isExpires later reads that
 * expiration back and compares it with the current time. Problems at each step go to the caller's
 * handler.onError rather than being thrown.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.com.dallanor.http.AsyncClient;
import cn.com.dallanor.http.JsonHttpResponseHandler;
import cn.com.dallanor.listener.AsyncResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Authorizes the app key with the weather service. You can also check the
 * authorize state.
 * 
 */
public class AuthorizeUtil {

	/**
	 * The same keys name the fields read from the reply's data object and the entries written to
	 * preferences.
	 */
	private static final String EXPIRATION = "expiration";
	private static final String UPLOAD = "upload";
	
	/**
	 * Returns true (expired) when nothing is stored, when the text does not parse as yyyy-MM-dd
	 * HH:mm:ss in the default time zone, or when the expiration is not strictly after now; an
	 * expiration equal to now counts as expired.
	 */
	public static boolean isExpires(Context context) {
		try {
			String expirationStr = getExpiration(context);
			if (CommonUtil.isEmpty(expirationStr)) {
				return true;
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date expiration = sdf.parse(expirationStr);
				Date now = new Date();
				return expiration.after(now) ? false : true;
			}
		} catch (Exception e) {
			return true;
		}
	}
	
	public static void oauthWeather(final Context context, final AsyncResponseHandler handler) {
		final String appKey = getAppKey(context);
		
		if (CommonUtil.isEmpty(appKey)) {
			String message = "appKey can't be empty";
			IllegalArgumentException e = new IllegalArgumentException(message);
			handler.onError(e, message);
			return;
		}
		
		JSONObject json;
		
		try {
			// The request body takes the form {"method":"authorize","param":{"appKey":...}}.
			json = new JSONObject();
			json.put("method", "authorize");
			JSONObject param = new JSONObject();
			param.put("appKey", appKey);
			json.put("param", param);
		} catch (Exception e2) {
			handler.onError(e2, "params error");
			return;
		}
		
		JsonHttpResponseHandler jhandler = new JsonHttpResponseHandler(true, false) {
			@Override
			public void onSuccess(JSONObject response) {
				// Only a status of exactly "SUCCESS" saves data; any other status, including a
				// missing one, is reported as an authorize failure.
				String returnStatus = response.optString("status");
				if ("SUCCESS".equals(returnStatus)) {
					String expiration = response.optJSONObject("data").optString(EXPIRATION);
					String upload = response.optJSONObject("data").optString(UPLOAD);
					saveOauthData(context, expiration, upload);
					handler.onComplete(response);
				} else {
					String message = "Authorize Failure";
					IllegalArgumentException e2 = new IllegalArgumentException(message);
					handler.onError(e2, message);
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				handler.onError(error, content);
			}
		};
		
		AsyncClient.post(context, 
				"http://app.sdk-host.example/appManage", 
				json.toString(), 
				false, true, jhandler);
	}
	
	/**
	 * Any failure while reading WEATHER_APPKEY gives "", including the app having no meta-data at
	 * all; oauthWeather treats that, like a null, as an empty key.
	 */
	public static String getAppKey(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return appInfo.metaData.getString("WEATHER_APPKEY");
		} catch (Exception e) {
			return "";
		}
	}
	
	private static void saveOauthData(Context context, String expiration, String upload) {
		SharedPreferences sp = context.getSharedPreferences(
				"chinaweather.authorize.cache", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(EXPIRATION, expiration);
		editor.putString(UPLOAD, upload);
		// commit writes both values before returning, so a later isExpires call sees the new
		// expiration.
		editor.commit();
	}
	
	/**
	 * Must use the same preferences name as saveOauthData; returns "" when nothing was saved,
	 * which isExpires treats as expired.
	 */
	private static String getExpiration(Context context) {
		return context.getSharedPreferences("chinaweather.authorize.cache", Context.MODE_PRIVATE)
				.getString(EXPIRATION, "");
	}
	
}
