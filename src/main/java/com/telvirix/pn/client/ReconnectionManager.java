/*
 * Each failure schedules PNManager.connect() after the delay, and PNManager calls reset() after a
 * successful connect.
 */
package com.telvirix.pn.client;

import java.util.concurrent.TimeUnit;

/**
 * <p>连接出错后重连：等待1秒、2秒、4秒……（最多300秒）后再连，连上后从1秒重新计</p>
 */
public class ReconnectionManager {

	private PNManager pnManager;
	private int attempts = 0;

	ReconnectionManager(PNManager pnManager) {
		this.pnManager = pnManager;
	}

	public synchronized void connectionClosedOnError(Exception e) {
		// attempts 0 gives 1 s, 8 gives 256 s, and 9 and beyond give min(300, 512) = 300 s.
		int delay = Math.min(300, 1 << Math.min(attempts++, 9));
		pnManager.schedule(new Runnable() {
			@Override
			public void run() {
				pnManager.connect();
			}
		}, delay);
	}

	synchronized void reset() {
		attempts = 0;
	}
}
