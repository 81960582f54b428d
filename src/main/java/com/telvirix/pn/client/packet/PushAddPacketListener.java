/*
 * Answers a push-add packet by sending back a response that carries this device's unique id, read
 * through DeviceUtil from the manager's context.
 */
package com.telvirix.pn.client.packet;

import cn.com.dallanor.util.DeviceUtil;

import com.telvirix.pn.PacketListener;
import com.telvirix.pn.client.PNManager;
import com.telvirix.pn.packet.Packet;

public class PushAddPacketListener implements PacketListener{

	private PNManager pnManager;
	public PushAddPacketListener(PNManager pnManager){
		this.pnManager = pnManager;
	}
	@Override
	public void processPacket(Packet packet) {
		if(packet instanceof PushAddPacket){
			String deviceId = DeviceUtil.getUniqueDeviceId(pnManager.getContext());
			pnManager.getConnection().sendPacket(new PushAddResponsePacket(deviceId));
		}
	}

}
