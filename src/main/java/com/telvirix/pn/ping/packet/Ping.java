package com.telvirix.pn.ping.packet;

import com.telvirix.pn.packet.Packet;

/** The ping request; the server answers it with a Pong */
public class Ping extends Packet {

	@Override
	public String toString() {
		// An empty body. The Pong comes back under the same code, which PongProvider is registered
		// for.
		return PING + "|#";
	}
}
