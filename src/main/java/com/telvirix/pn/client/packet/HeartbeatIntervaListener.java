/*
 * Handles a server packet that sets the ping interval: it stores the new interval, acknowledges
 * it, adds a ping-failure handler if none is registered, then asks the manager to schedule
 * pinging.
 */
package com.telvirix.pn.client.packet;

import cn.com.dallanor.util.Log;

import com.telvirix.pn.PNConfiguration;
import com.telvirix.pn.PacketListener;
import com.telvirix.pn.client.PNManager;
import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.ping.PingFailedListener;
import com.telvirix.pn.ping.PingManager;

public class HeartbeatIntervaListener implements PacketListener{

	private PNManager pnManager;
	
	public HeartbeatIntervaListener(PNManager pnManager){
		this.pnManager = pnManager;
	}
	
	@Override
	public void processPacket(Packet packet) {
		
		if(packet instanceof HeartbeatIntervaPacket){
			
			PNConfiguration.setDefaultPingInterval(((HeartbeatIntervaPacket) packet).getHeartbeatInterva());
			pnManager.getConnection().sendPacket(new HeartbeatIntervalResponsePacket());
			final PingManager pingManager = PingManager.getInstanceFor(pnManager.getConnection());
			// Registering only while the list is empty means a later interval packet does not add
			// a second handler here.
			if(pingManager.getPingFailedListeners().isEmpty()){
				Log.ceratePNLog("registerPingFailedListener...");
				pingManager.registerPingFailedListener(new PingFailedListener(){
					@Override
					public void pingFailed() {
						// A failed ping drops the connection, then reports it to the reconnection
						// manager as closed on error.
						pnManager.getConnection().disconnect();
						pnManager.getReconnectionManager().connectionClosedOnError(null);
					}
				});
			}
			
			pnManager.maybeSchedulePingServerTask();
			
		}
		

	}

}
