/*
 * Acknowledges a received notification packet to the server, then rebroadcasts its fields as an
 * Android intent aimed at the app named by the packet's package name.
 */
package com.telvirix.pn.client.packet;

import android.content.Intent;

import com.telvirix.pn.PacketListener;
import com.telvirix.pn.client.PNManager;
import com.telvirix.pn.packet.Packet;

public class NotificationPacketListener implements PacketListener{

	private PNManager pnManager;
	
	public NotificationPacketListener(PNManager pnManager){
		this.pnManager = pnManager;
	}
	
	@Override
	public void processPacket(Packet packet) {
		if(packet instanceof NotificationPacket){
			NotificationPacket notificationPacket = (NotificationPacket)packet;
			// For package name "a.b" the action is "a.b.SHOW_NOTIFICATION"; setPackage limits
			// delivery to that one app.
			String action = notificationPacket.getPackageName() + ".SHOW_NOTIFICATION";
			
			Intent intent = new Intent(action);
			intent.setPackage(notificationPacket.getPackageName());
			intent.putExtra("NOTIFICATION_TYPE", notificationPacket.getType());
			intent.putExtra("NOTIFICATION_ID", notificationPacket.getId());
			intent.putExtra("NOTIFICATION_TITLE", notificationPacket.getTitle());
			intent.putExtra("NOTIFICATION_CONTENT", notificationPacket.getContent());
			intent.putExtra("NOTIFICATION_DETAIL", notificationPacket.getDetail());
			
			// The acknowledgement goes out before the broadcast, so it is sent whether or not any
			// receiver handles the intent.
			pnManager.getConnection().sendPacket(new NotificationResponsePacket());
			pnManager.getContext().sendBroadcast(intent);
		}
	}

}
