package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

/** The ping interval in seconds the server gives */
public class HeartbeatIntervaPacket extends Packet {

	/**
	 * In seconds; PNConfiguration treats 0 or less as no ping.
	 */
	private int heartbeatInterva;

	public HeartbeatIntervaPacket(int heartbeatInterva) {
		this.heartbeatInterva = heartbeatInterva;
	}

	public int getHeartbeatInterva() {
		return heartbeatInterva;
	}
}
