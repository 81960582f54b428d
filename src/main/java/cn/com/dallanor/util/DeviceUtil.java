/*
 * Static helpers that query Android system services and the app's own package data for device
 * identifiers, SIM and carrier details, version strings and network state. Nothing is cached:
 * every call asks the system again. Many string results pass through CommonUtil.checkStringLength
 * with a limit chosen per field. getUniqueDeviceId hashes the outputs of getDeviceId,
 * getAndroidId, getIMSI and getWifiMac. getNetType builds on isNetworkAvailable to return one of
 * the three public constants, which ServiceReceiver and TrafficStatsService use as their
 * network-type values.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class DeviceUtil {
	/**
	 * getNetType returns exactly one of these three values, and TrafficStatsService uses them as
	 * the keys of its per-type byte totals, so changing a value changes those keys.
	 */
	public static final String UNKNOWN = "unKnown";
	public static final String WIFI = "wifi";
	public static final String MOBILE = "mobile";

	/**
	 * 获取IMSI号
	 * 
	 * @param context
	 * @return
	 */
	public static String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		// A null subscriber id becomes an empty string here and never reaches checkStringLength.
		if (imsi == null)
			return "";
		return CommonUtil.checkStringLength(imsi, 15);
	}

	/**
	 * 获取IMEI号
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// Unlike getIMSI, this has no null check: a null device id is handed to checkStringLength
		// as it is.
		String deviceid = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		return CommonUtil.checkStringLength(deviceid, 40);
	}

	/**
	 * 获取app版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getSoftVersion(Context context, Boolean type) {
		String version = null;
		try {
				PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
			// A true type gives versionName; false gives versionCode as decimal text, so code 23
			// becomes "23". A null type fails on unboxing inside the try and, like a missing
			// package, yields "".
			if (type)
				version = packageInfo.versionName;
			else
				version = packageInfo.versionCode + "";
		} catch (Exception e) {
			version = "";
		}
		return version;
	}

	/**
	 * 获取MetaData中的OS版本号
	 * 
	 * @param context
	 * @return String
	 */
	public static String getOsVersionInMetaData(Context context) {
		String OSVERSION = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// With no meta-data the bundle is null and getString throws, which the catch turns
			// into "". A bundle that lacks the key gives null instead, and that null goes on to
			// checkStringLength. getVersionType and getCategory follow the same steps with their
			// own keys.
			Bundle metaData = appInfo.metaData;
			OSVERSION = metaData.getString("OSVERSION");
		} catch (Exception e) {
			return "";
		}
		return CommonUtil.checkStringLength(OSVERSION, 25);
	}

	/**
	 * 获取系统OS版本号
	 * 
	 * @return
	 */
	public static String getMobileVersion() {
		// A release of "4.4" yields "android_4.4", passed on with a limit of 25.
		return CommonUtil.checkStringLength(
				"android_" + android.os.Build.VERSION.RELEASE, 25);
	}

	/**
	 * 获取MetaData中的版本类型
	 * 
	 * @param context
	 * @return String
	 */
	public static String getVersionType(Context context) {
		String VERSIONTYPE = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			VERSIONTYPE = metaData.getString("VERSIONTYPE");
		} catch (Exception e) {
			return "";
		}
		return CommonUtil.checkStringLength(VERSIONTYPE, 25);
	}

	/**
	 * 获取MetaData中的固件类别
	 * 
	 * @param context
	 * @return
	 */
	public static String getCategory(Context context) {
		String CATEGORY = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			CATEGORY = metaData.getString("CATEGORY");
		} catch (Exception e) {
			CATEGORY = "";
		}
		return CommonUtil.checkStringLength(CATEGORY, 25);
	}

	public static String getDeviceType() {
		return CommonUtil.checkStringLength(android.os.Build.MODEL, 50);
	}

	/**
	 * 获取运营商id
	 * 
	 * @param context
	 * @return 0未知运营商,1中国移动,2中国联通,3中国电信
	 */
	public static int getOperatorId(Context context) {
		TelephonyManager telManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM operator string is compared exactly: three codes map to 1, one to 2 and one to
		// 3. Any other code, or a null operator, leaves 0.
		String operator = telManager.getSimOperator();
		int operatorId = 0;
		if (operator != null) {
			if (operator.equals("46000") || operator.equals("46002")
					|| operator.equals("46007")) {
				operatorId = 1;
			} else if (operator.equals("46001")) {
				operatorId = 2;
			} else if (operator.equals("46003")) {
				operatorId = 3;
			} else {
				operatorId = 0;
			}
		}
		return operatorId;
	}

	/**
	 * 获取手机号码的接口
	 * 
	 * @param context
	 * @param isAppendImsi
	 *            true:在原有手机号码基础串接IMSI字段
	 * @return
	 */
	public static String getPhoneNumber(Context context, boolean isAppendImsi) {

		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNum = tManager.getLine1Number();
		// A null line number ends the call with "" even when isAppendImsi is true. Otherwise the
		// number must be an optional "+" followed by 11 to 15 characters, each a digit or hyphen.
		// Hyphens count toward that length and "+" does not; anything else becomes "".
		if (phoneNum == null)
			return "";
		else {
			/* 号码是11－15位的数字字符(可带+号)，则认为号码是正确的 */
			if (!Pattern.matches("[\\+]?[0-9-]{11,15}", phoneNum))
				phoneNum = "";
		}
		if (isAppendImsi) {
			// The IMSI is read directly instead of through getIMSI, so its null case is not turned
			// into "" first. A rejected number still gets the suffix, giving "_" followed by the
			// IMSI.
			phoneNum += "_" + CommonUtil.checkStringLength(tManager.getSubscriberId(), 15);
		}
		return phoneNum;
	}

	/**
	 * 通过把一些唯一标示设备性的ID按一定的规则拼接转化得到唯一的设备Id
	 * 
	 * @param context
	 * @return
	 */
	public static String getUniqueDeviceId(Context context) {

		StringBuilder sb = new StringBuilder();
		// The four parts are joined in this fixed order with no separator, so reordering them, or
		// a change in any part, gives a different hash.
		sb.append(getDeviceId(context)).append(getAndroidId(context))
				.append(getIMSI(context)).append(getWifiMac(context));

		byte[] resultBytes = null;
		// 用MD5计算摘要
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(sb.toString().getBytes("UTF-8"));
			// If either exception occurs, resultBytes stays null and is passed to
			// convertToHexString as null.
			resultBytes = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return CommonUtil.convertToHexString(resultBytes);
	}

	/**
	 * 获取ANDROID_ID，为空时返回空串
	 * 
	 * @return ID
	 */
	public static String getAndroidId(Context context) {
		String androidId = "";
		androidId = Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
		if (androidId == null) {
			androidId = "";
		}
		return androidId;
	}

	/**
	 * 获取 wifi mac地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getWifiMac(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String macAddress = info.getMacAddress();
		if (macAddress == null) {
			macAddress = "";
		}
		return macAddress;
	}

	// 判断网络是否可用
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		// No active network gives null and therefore false; otherwise that network's own
		// isAvailable decides.
		return info != null && info.isAvailable();
	}

	// 判断WIFI是否开启
	private static boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	// 获取当前网络连接方式
	public static String getNetType(Context context) {
		String netType = DeviceUtil.UNKNOWN;
		// The type is that of the active network, so Wi-Fi on but traffic over mobile data is "mobile".
		if (isNetworkAvailable(context)) {
			// The active network is queried again here, separately from isNetworkAvailable. Only
			// TYPE_WIFI maps to WIFI; every other type lands in MOBILE.
			if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
				netType = WIFI;
			} else {
				netType = MOBILE;
			}
		}
		return netType;
	}
}
