/*
 * A bean with private fields behind accessors. time has a setter but no getter, and p1 to p4 are
 * plain doubles with no check on range or order.
 */
package com.rennevan.shawn.xizang.dto;

/**
 * 雷达图：图片地址、时间、经纬度范围
 */
public class MinuteFallDto {

	private String imgUrl;
	private long time;
	private double p1, p2, p3, p4;

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public double getP1() {
		return p1;
	}

	public void setP1(double p1) {
		this.p1 = p1;
	}

	public double getP2() {
		return p2;
	}

	public void setP2(double p2) {
		this.p2 = p2;
	}

	public double getP3() {
		return p3;
	}

	public void setP3(double p3) {
		this.p3 = p3;
	}

	public double getP4() {
		return p4;
	}

	public void setP4(double p4) {
		this.p4 = p4;
	}
}
