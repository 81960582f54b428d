/*
 * Splits this app's TCP byte count between wifi, mobile and unknown, held in static fields so
 * getTraffic can be called without binding. A START intent sets the current type and the baseline
 * counter. A CHANGENETTYPE intent, sent by ServiceReceiver, credits the bytes since the baseline
 * to the outgoing type before switching. getTraffic credits pending bytes the same way and reports
 * kilobytes. Until START runs, startTraffic is 0, so the first credit covers the whole counter.
 */
package cn.com.dallanor.util;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficStatsService extends Service {

	private static long startTraffic;
	private static long endTraffic;
	/**
	 * Keys are the DeviceUtil type constants and values are bytes; onCreate resets all three to 0.
	 */
	private static HashMap<String, Long> trafficStats = new HashMap<String, Long>();
	private static String currentNetType = DeviceUtil.UNKNOWN;
	private static ServiceReceiver receiver = new ServiceReceiver();

	@Override
	public void onCreate() {
		Log.createTRAFFICLog("TrafficStatsService onCreate");
		trafficStats.put(DeviceUtil.UNKNOWN, 0L);
		trafficStats.put(DeviceUtil.WIFI, 0L);
		trafficStats.put(DeviceUtil.MOBILE, 0L);
		TrafficStatsUtil.registerReceiver(this, receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.createTRAFFICLog("TrafficStatsService onStart");
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// An intent without an option gives 0, which matches no case and is ignored.
				int option = bundle.getInt("option");
				String netType = bundle.getString("netType");
				switch (option) {
				case TrafficStatsUtil.START:
					currentNetType = netType;
					startTraffic = TrafficStatsUtil.getMobileTraffic();
					Log.createTRAFFICLog("startTraffic:" + startTraffic
							+ "--currentNetType:" + currentNetType);
					break;
				case TrafficStatsUtil.CHANGENETTYPE:
					// Crediting before reassigning currentNetType puts the pending bytes on the
					// type being left.
					statsTraffic();
					currentNetType = netType;
					Log.createTRAFFICLog("changeNetType:" + startTraffic
							+ "--currentNetType:" + currentNetType);
					break;
				}
			}
		}
	}

	/**
	 * 更新计数，返回流量统计结果
	 * 
	 * @return
	 */
	public static JSONObject getTraffic() {
		statsTraffic();
		JSONObject flowCal = null;
		try {
			flowCal = new JSONObject();
			int wifi = 0;
			int mobile = 0;
			// Bytes round to the nearest kilobyte: 1536 gives 1.5 + 0.5 = 2, while 1535 gives 1.
			wifi = (int) ((trafficStats.get(DeviceUtil.WIFI) == null ? 0L
							: trafficStats.get(DeviceUtil.WIFI)) / 1024F + 0.5);
			mobile = (int) ((trafficStats.get(DeviceUtil.MOBILE) == null ? 0L
							: trafficStats.get(DeviceUtil.MOBILE)) / 1024F + 0.5);
			// 对当前网络类型补偿10KB
			if (DeviceUtil.WIFI.equals(currentNetType)) {
				wifi += 10;
			} else if (DeviceUtil.MOBILE.equals(currentNetType)) {
				mobile += 10;
			}
			flowCal.put("wifi", String.valueOf(wifi));
			flowCal.put("mobile", String.valueOf(mobile));
		} catch (JSONException e) {
		}
		return flowCal;
	}

	// 统计计数，存入内存临时记录
	private static void statsTraffic() {
		long formerTraffic = trafficStats.get(currentNetType) == null ? 0L
				: trafficStats.get(currentNetType);
		endTraffic = TrafficStatsUtil.getMobileTraffic();
		// 求增量流量
		long increment = (endTraffic - startTraffic);
		// With startTraffic at 1000, a counter now at 5000 and 2000 already stored for wifi, wifi
		// becomes 6000 and the baseline moves to 5000.
		trafficStats.put(currentNetType, increment + formerTraffic);
		startTraffic = endTraffic;
	}

	@Override
	public void onDestroy() {
		TrafficStatsUtil.unregisterReceiver(this, receiver);
		Log.createTRAFFICLog("TrafficStatsService close");
	}
}
