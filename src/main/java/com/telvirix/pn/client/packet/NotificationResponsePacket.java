package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

/** Ack of a notification; it carries no id, the server matches acks in order */
public class NotificationResponsePacket extends Packet {

	@Override
	public String toString() {
		// Reuses the notification's type code with an empty body, as all replies reuse their
		// request's code.
		return NOTIFICATION + "|#";
	}
}
