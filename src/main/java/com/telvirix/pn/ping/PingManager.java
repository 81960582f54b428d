/*
 * Keeps one PingManager per Connection, created on the first getInstanceFor call. Its constructor
 * adds a listener that queues every Pong the reader thread delivers. pingMyServer clears that
 * queue, sends a Ping and waits up to 2000 ms for a pong, blocking the calling thread meanwhile.
 */
package com.telvirix.pn.ping;

import com.telvirix.pn.Connection;
import com.telvirix.pn.PacketListener;
import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.ping.packet.Ping;
import com.telvirix.pn.ping.packet.Pong;

import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PingManager {

	private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();
	// Time in milliseconds to wait for the server's pong
	private static final long pingTimeout = 2000;

	private Connection connection;
	/**
	 * A set, so registering the same listener twice keeps one entry.
	 */
	private Collection<PingFailedListener> pingFailedListeners = new CopyOnWriteArraySet<PingFailedListener>();
	private BlockingQueue<Packet> pongs = new LinkedBlockingQueue<Packet>();
	long lastSuccessfulPingByTask = -1;

	private PingManager(Connection connection) {
		this.connection = connection;
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof Pong) {
					pongs.offer(packet);
				}
			}
		});
	}

	/**
	 * Synchronized so two threads can't both create a manager, which would add a second pong
	 * listener to the same connection.
	 */
	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager pingManager = instances.get(connection);
		if (pingManager == null) {
			pingManager = new PingManager(connection);
			instances.put(connection, pingManager);
		}
		return pingManager;
	}

	/** Sends a ping and waits for the pong; true if it came in time */
	public boolean pingMyServer() {
		// Dropping old pongs stops a late answer to an earlier, timed-out ping from counting for
		// this one.
		pongs.clear();
		connection.sendPacket(new Ping());
		try {
			return pongs.poll(pingTimeout, TimeUnit.MILLISECONDS) != null;
		} catch (InterruptedException e) {
			// An interrupt while waiting counts as a failed ping.
			return false;
		}
	}

	public Collection<PingFailedListener> getPingFailedListeners() {
		return pingFailedListeners;
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		pingFailedListeners.add(listener);
	}
}
