/*
 * Ties the push connection to the service's lifetime: onCreate builds a PNManager and starts
 * connecting, and onDestroy stops its executor and closes the socket.
 */
package com.telvirix.pn.client;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * <p>push服务：创建PNManager并连接push服务器，服务存在期间保持连接</p>
 */
public class IntentService extends Service {

	private PNManager pnManager;

	@Override
	public void onCreate() {
		super.onCreate();
		pnManager = new PNManager(this);
		pnManager.connect();
	}

	@Override
	public void onDestroy() {
		pnManager.disconnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
