/*
 * Holds one notification's fields with plain getters and setters. Nothing is checked or defaulted,
 * so unset strings read null and an unset id reads 0.
 */
package com.telvirix.pn.client.packet;

import com.telvirix.pn.packet.Packet;

public class NotificationPacket extends Packet {

	private String type;
	/**
	 * Because id is an int, an id that was never set and a real 0 look the same.
	 */
	private int id;
	private String title;
	private String content;
	private String detail;
	/** 接收通知的应用包名（cert） */
	private String packageName;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
