/*
 * An empty Packet subclass that adds no fields or behaviour.
 */
package com.telvirix.pn.ping.packet;

import com.telvirix.pn.packet.Packet;

public class Pong extends Packet {

}
