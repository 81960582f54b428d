/*
 * Answer to the server's heartbeat packet: its type code alone, "3|#".
 */
package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

public class HeartbeatIntervalResponsePacket extends Packet {

	@Override
	public String toString() {
		return HEARTBEAT + "|#";
	}
}
