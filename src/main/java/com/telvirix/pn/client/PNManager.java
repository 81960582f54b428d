/*
 * Builds the Connection from manifest meta-data, registers packet providers and listeners, and
 * runs connect and ping work on one scheduled thread. Work goes through taskList: addTask queues a
 * task and starts it only when nothing is running, and a task hands on by calling runTask() when
 * done. ReconnectionManager and the ping trigger feed work back through connect() and addTask, so
 * queued connection work runs one task at a time.
 */
package com.telvirix.pn.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.com.dallanor.util.Log;

import com.telvirix.pn.Connection;
import com.telvirix.pn.PNConfiguration;
import com.telvirix.pn.client.packet.HeartbeatIntervaListener;
import com.telvirix.pn.client.packet.HeartbeatIntervaProvider;
import com.telvirix.pn.client.packet.NotificationPacketListener;
import com.telvirix.pn.client.packet.NotificationPacketProvider;
import com.telvirix.pn.client.packet.PongProvider;
import com.telvirix.pn.client.packet.PushAddPacketListener;
import com.telvirix.pn.client.packet.PushAddPacketProvider;
import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.ping.ServerPingTask;
import com.telvirix.pn.provider.ProviderManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * <p>管理push连接：服务器地址取自manifest的meta-data PN_HOST、PN_PORT；
 * 连接、ping等任务逐个执行，每个任务结束时调用runTask()执行下一个</p>
 */
public class PNManager {

	private Context context;
	private Connection connection;
	private ReconnectionManager reconnectionManager;
	/**
	 * One thread serves the queued tasks, the fixed-delay ping trigger and the reconnection
	 * delays, so a blocking task holds up the others.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> pingServerTask;
	private LinkedList<Runnable> taskList = new LinkedList<Runnable>();
	private boolean running = false;

	public PNManager(Context context) {
		this.context = context;
		String host = null;
		int port = 0;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			// If the bundle is null the exception is only logged. If a key is absent, host stays
			// null or port reads 0. Either way the Connection is still built with those values.
			host = metaData.getString("PN_HOST");
			port = metaData.getInt("PN_PORT");
		} catch (Exception e) {
			Log.ceratePNLog("PN_HOST/PN_PORT missing: " + e);
		}
		connection = new Connection(host, port);
		reconnectionManager = new ReconnectionManager(this);

		ProviderManager providerManager = ProviderManager.getInstance();
		providerManager.addPacketProvider(Packet.NOTIFICATION, new NotificationPacketProvider());
		providerManager.addPacketProvider(Packet.PUSH_ADD, new PushAddPacketProvider());
		providerManager.addPacketProvider(Packet.HEARTBEAT, new HeartbeatIntervaProvider());
		providerManager.addPacketProvider(Packet.PING, new PongProvider());

		connection.addPacketListener(new PushAddPacketListener(this));
		connection.addPacketListener(new HeartbeatIntervaListener(this));
		connection.addPacketListener(new NotificationPacketListener(this));
	}

	public Context getContext() {
		return context;
	}

	public Connection getConnection() {
		return connection;
	}

	public ReconnectionManager getReconnectionManager() {
		return reconnectionManager;
	}

	/** Connects in the task queue; on failure the reconnection manager tries again later */
	public void connect() {
		addTask(new Runnable() {
			@Override
			public void run() {
				try {
					connection.connect();
					// Only a successful connect resets the backoff, so the next failure waits 1
					// second again.
					reconnectionManager.reset();
				} catch (IOException e) {
					Log.ceratePNLog("connect failed: " + e);
					reconnectionManager.connectionClosedOnError(e);
				}
				// Reached on both the success and failure paths, so a failed connect doesn't leave
				// the queue stuck.
				runTask();
			}
		});
	}

	public void disconnect() {
		// shutdownNow interrupts the running task and drops the queued and scheduled ones. Later
		// schedule and execute calls are rejected, and their exceptions are swallowed.
		executor.shutdownNow();
		connection.disconnect();
	}

	/** (Re)schedules the ping of the server at the interval the server gave */
	public synchronized void maybeSchedulePingServerTask() {
		if (pingServerTask != null) {
			// cancel(false) lets a trigger that is already running finish and only stops later
			// runs.
			pingServerTask.cancel(false);
			pingServerTask = null;
		}
		int interval = PNConfiguration.getDefaultPingInterval();
		if (interval > 0) {
			// With interval 30, the trigger fires 30 s after scheduling and then 30 s after each
			// run ends. It only queues a ServerPingTask, which waits its turn behind other tasks.
			pingServerTask = executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					addTask(new ServerPingTask(PNManager.this));
				}
			}, interval, interval, TimeUnit.SECONDS);
		}
	}

	void schedule(Runnable runnable, int delaySeconds) {
		try {
			executor.schedule(runnable, delaySeconds, TimeUnit.SECONDS);
		} catch (Exception e) {
			// stopped
		}
	}

	private void addTask(Runnable task) {
		synchronized (taskList) {
			taskList.add(task);
			if (!running) {
				runTask();
			}
		}
	}

	/** Runs the next queued task, called by each task when it ends */
	public void runTask() {
		synchronized (taskList) {
			// running becomes false once the queue is empty, so the next addTask starts the chain
			// again. A task that never calls runTask() leaves running true and the later tasks
			// waiting.
			running = !taskList.isEmpty();
			if (running) {
				try {
					executor.execute(taskList.removeFirst());
				} catch (Exception e) {
					// stopped
				}
			}
		}
	}
}
