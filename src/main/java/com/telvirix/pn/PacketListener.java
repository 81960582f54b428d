/*
 * Called on the connection's reader thread for every packet that parses to non-null.
 */
package com.telvirix.pn;

import com.telvirix.pn.packet.Packet;

public interface PacketListener {

	void processPacket(Packet packet);

}
