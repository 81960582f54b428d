package com.rennevan.shawn.xizang.manager;

/**
 * XiangJi空气质量预报接口
 */
public class XiangJiManager {

	private static final String HOST = "http://api.xiangji.example/aqi/hourfore";

	/**
	 * 某点逐小时AQI预报的请求地址
	 * @param start yyyyMMddHH
	 * @param end yyyyMMddHH
	 * @param timestamp 毫秒
	 */
	public static String getXJHourFore(double lng, double lat, String start, String end, long timestamp) {
		// Doubles print in Java's default form, so 91.1 gives lng=91.1. start and end are added
		// exactly as given.
		return HOST + "?lng=" + lng + "&lat=" + lat + "&start=" + start + "&end=" + end + "&timestamp=" + timestamp;
	}
}
