/*
 * Parses JSON content into a notification packet, taking the package name from the "cert" key.
 * Missing keys give empty strings or 0, and invalid JSON is only printed, so a packet is always
 * returned.
 */
package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.provider.PacketProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPacketProvider implements PacketProvider {

	@Override
	public Packet parsePacket(String content) {
		NotificationPacket packet = new NotificationPacket();
		try {
			JSONObject json = new JSONObject(content);
			packet.setType(json.optString("type"));
			packet.setId(json.optInt("id"));
			packet.setTitle(json.optString("title"));
			packet.setContent(json.optString("content"));
			packet.setDetail(json.optString("detail"));
			packet.setPackageName(json.optString("cert"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return packet;
	}

}
