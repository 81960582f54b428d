/*
 * Returns a new push-add packet; the content is not read.
 */
package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.provider.PacketProvider;

public class PushAddPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(String content) {
		return new PushAddPacket();
	}

}
