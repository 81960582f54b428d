package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

/** The server asks for the device id; answered with PushAddResponsePacket */
public class PushAddPacket extends Packet {

}
