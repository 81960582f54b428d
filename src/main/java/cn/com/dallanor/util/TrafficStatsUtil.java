/*
 * Reads this app's cumulative TCP sent and received byte counts from per-uid files under
 * /proc/uid_stat and adds them, whatever the interface. It also registers the connectivity
 * receiver and starts or stops TrafficStatsService, passing START with the current
 * DeviceUtil.getNetType value.
 */
package cn.com.dallanor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 只统计wifi与gprs总流量
 */
public class TrafficStatsUtil {

	// gprs流量监测地址
	private static final String DEV_FILE_SND = "/proc/uid_stat/%d/tcp_snd";
	private static final String DEV_FILE_RCV = "/proc/uid_stat/%d/tcp_rcv";
	/**
	 * These are the values of the "option" extra that TrafficStatsService.onStart reads.
	 */
	public static final int START = 1;
	public static final int CHANGENETTYPE = 2;

	/**
	 * 获取gprs总流量
	 * 
	 * @return
	 */
	public static long getMobileTraffic() {
		String uid = "" + getUid();
		// The uid is filled in with replace, not String.format; for example, 10050 gives
		// "/proc/uid_stat/10050/tcp_snd".
		String sndPath = DEV_FILE_SND.replace("%d", uid);
		String rcvPath = DEV_FILE_RCV.replace("%d", uid);
		return getMobileTraffic(sndPath) + getMobileTraffic(rcvPath);
	}

	private static int getUid() {
		return android.os.Process.myUid();
	}

	private static long getMobileTraffic(String path) {
		File file = new File(path);
		long flowCal = 0;
		BufferedReader bf = null;
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			bf = new BufferedReader(fr, 500);
			String line = null;
			// Each line overwrites flowCal, so the last parsed number wins. A missing or
			// unreadable file, or text that is not a number, leaves the value parsed so far, or 0
			// if none was parsed.
			while ((line = bf.readLine()) != null) {
				flowCal = Long.parseLong(line);
			}
			bf.close();
			fr.close();
		} catch (Exception e) {
		} finally {
			try {
				if (bf != null) {
					bf.close();
				}
			} catch (IOException e) {

			}
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {

			}
		}
		return flowCal;
	}

	public static void registerReceiver(Context mContext,
			BroadcastReceiver receiver) {
		Log.createTRAFFICLog("registerReceiver");
		IntentFilter ift = new IntentFilter();
		ift.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The receiver must later be unregistered through the same context, which
		// TrafficStatsService.onDestroy does.
		mContext.registerReceiver(receiver, ift);
	}

	public static void unregisterReceiver(Context mContext,
			BroadcastReceiver receiver) {
		Log.createTRAFFICLog("unregisterReceiver");
		mContext.unregisterReceiver(receiver);
	}

	public static void startService(Context context) {
		// The initial type comes from DeviceUtil.getNetType: the type of the network in use.
		String nettype = DeviceUtil.getNetType(context);
		Intent intent = new Intent(context, TrafficStatsService.class);
		Bundle bundle = new Bundle();
		bundle.putInt("option", TrafficStatsUtil.START);
		bundle.putString("netType", nettype);
		intent.putExtras(bundle);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, TrafficStatsService.class);
		// Stopping the service runs its onDestroy, which unregisters the receiver.
		context.stopService(intent);
	}
}
