/*
 * Declares one contract: turn a content string into a Packet.
 */
package com.telvirix.pn.provider;

import com.telvirix.pn.packet.Packet;

public interface PacketProvider {

	Packet parsePacket(String content);

}
