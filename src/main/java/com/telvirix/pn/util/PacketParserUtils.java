/*
 * Parses a raw frame such as "N|body#": the first character selects a provider from
 * ProviderManager, which receives the text between the first "|" and the final character.
 */
package com.telvirix.pn.util;

import com.telvirix.pn.packet.Packet;
import com.telvirix.pn.provider.PacketProvider;
import com.telvirix.pn.provider.ProviderManager;

public class PacketParserUtils {

	public static Packet parsePacket(String packet){
		String type = packet.substring(0,1);
		return parsePacket(type, getContent(packet));
	}
	
	private static Packet parsePacket(String type, String content){
		Object packetProvider = ProviderManager.getInstance().getPacketProvider(type);
		if(packetProvider!=null){
			return ((PacketProvider)packetProvider).parsePacket(content);
		}
		// An unregistered type key yields null, so callers must check the result.
		return null;
	}
	
	private static String getContent(String packet){
		String lastContent = packet.substring(packet.indexOf("|")+1);
		return lastContent.substring(0,lastContent.length()-1);
	}
}
