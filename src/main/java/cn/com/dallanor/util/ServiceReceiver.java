/*
 * Handles connectivity broadcasts. Only when the reported network is CONNECTED does it start
 * TrafficStatsService with the CHANGENETTYPE option and the new type, so the service credits the
 * bytes counted so far to the previous type. TrafficStatsService.onCreate registers it.
 */
package cn.com.dallanor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * 监听网络连接变化，连接建立时把当前连接方式通知流量统计服务
 */
public class ServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			NetworkInfo info = intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				boolean available = (info.getState() == NetworkInfo.State.CONNECTED);
				if (available) {
					String netType = "";
					// The type name must equal "WIFI" exactly; every other connected type is
					// reported as mobile. Disconnect broadcasts send nothing, so counting stays on
					// the last type.
					if ("WIFI".equals(info.getTypeName())) {
						netType = DeviceUtil.WIFI;
					} else {
						netType = DeviceUtil.MOBILE;
					}
					Log.createTRAFFICLog("onReceive netType:" + netType);
					Intent trafficIntent = new Intent(context,
							TrafficStatsService.class);
					Bundle bundle = new Bundle();
					bundle.putInt("option", TrafficStatsUtil.CHANGENETTYPE);
					bundle.putString("netType", netType);
					trafficIntent.putExtras(bundle);
					context.startService(trafficIntent);
				}
			}
		}
	}
}
