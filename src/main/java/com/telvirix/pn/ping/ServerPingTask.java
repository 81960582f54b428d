package com.telvirix.pn.ping;

import cn.com.dallanor.util.Log;

import com.telvirix.pn.Connection;
import com.telvirix.pn.client.PNManager;

import java.lang.ref.WeakReference;

/**
 * Pings up to tries times, notifies failure listeners if all fail, and calls runTask afterwards
 * unless interrupted.
 */
public class ServerPingTask implements Runnable {

	private Connection connection;
	private PNManager pnManager;
	private WeakReference<Connection> weakConnection;
	// Number of ping attempts before the ping is considered failed
	private int tries = 3;
	// Delay in milliseconds between two ping attempts
	private int delta = 1000;
	
	public ServerPingTask(PNManager pnManager){
		this.pnManager = pnManager;
		this.connection = pnManager.getConnection();
		this.weakConnection = new WeakReference<Connection>(connection);
	}
	
	@Override
	public void run() {
		// A cleared or disconnected connection skips pinging but still calls runTask.
		Connection connection = weakConnection.get();
        if (connection == null || !connection.isConnected()) {
            // connection is null or not yet connected, there is no point in sending a ping request
            pnManager.runTask();
            return;
        }
        boolean res = false;
        PingManager pingManager = PingManager.getInstanceFor(connection);
        for (int i = 0; i < tries; i++) {
            // No delay before the first attempt: at most 2 sleeps of 1000 ms with the defaults.
            if (i != 0) {
                try {
                    // Interruption ends the task without calling runTask.
                    Thread.sleep(delta);
                } catch (InterruptedException e) {
                    // No need to keep sending pings if we were interrupted
                    return;
                }
            }
            // Ping the server
            res = pingManager.pingMyServer();
            if (res) {
            	// Success time is stored on the PingManager shared for this connection.
            	pingManager.lastSuccessfulPingByTask = System.currentTimeMillis();
                break;
            }
        }

        if (!res) {
            // Ping failed, notify the registered ping failed listeners
        	Log.ceratePNLog("pingFailed...");
        	for(PingFailedListener pingFailedListener : pingManager.getPingFailedListeners()){
        		pingFailedListener.pingFailed();
        	}
        }
        pnManager.runTask();
	}

}
