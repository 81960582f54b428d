/*
 * Serializes as the PUSH_ADD type, "|", the stored value, then a closing "#".
 */
package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

public class PushAddResponsePacket extends Packet{

	private String pushAdd;
	
	public PushAddResponsePacket(String pushAdd){
		this.pushAdd = pushAdd;
	}
	@Override
	public String toString() {
		return PUSH_ADD+"|"+pushAdd+"#";
	}

}
