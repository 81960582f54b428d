/*
 * PNManager registers one packet provider per code below, and outgoing subclasses write their
 * frame in toString().
 */
package com.telvirix.pn.packet;

/**
 * <p>所有数据包的基类。一个包在线路上就是它的toString()：类型码|内容#</p>
 */
public abstract class Packet {

	/** 类型码（帧的第一个字符），客户端与服务器共用一张表；应答与请求用同一个码 */
	public static final String NOTIFICATION = "1";
	public static final String PUSH_ADD = "2";
	public static final String HEARTBEAT = "3";
	public static final String PING = "4";

}
