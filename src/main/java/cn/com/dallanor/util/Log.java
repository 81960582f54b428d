/*
 * Writes SDK messages to the Android log at info level, with one method per category. Each method
 * tags its message with the shared prefix plus its category, e.g. "dallanor.AOI". String.valueOf
 * turns a null message into the text "null" instead of failing.
 */
package cn.com.dallanor.util;

/**
 * SDK log, one tag per category of information.
 */
public class Log {

	private static final String TAG = "dallanor.";

	/** 元数据请求信息 */
	public static void createMETADATALog(String msg) {
		android.util.Log.i(TAG + "METADATA", String.valueOf(msg));
	}

	/** 页面访问信息 */
	public static void createAOILog(String msg) {
		android.util.Log.i(TAG + "AOI", String.valueOf(msg));
	}

	/** 应用状态信息 */
	public static void createAPPSTATUSLog(String msg) {
		android.util.Log.i(TAG + "APPSTATUS", String.valueOf(msg));
	}

	/** 流量统计信息 */
	public static void createTRAFFICLog(String msg) {
		android.util.Log.i(TAG + "TRAFFIC", String.valueOf(msg));
	}

	/** 推送信息 */
	public static void ceratePNLog(String msg) {
		android.util.Log.i(TAG + "PN", String.valueOf(msg));
	}
}
