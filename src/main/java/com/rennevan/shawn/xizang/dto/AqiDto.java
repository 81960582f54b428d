/*
 * Holds one AQI value, its date, and x, y drawing coordinates.
 */
package com.rennevan.shawn.xizang.dto;

public class AqiDto {

	public String aqi;
	public String date;
	public float x;
	public float y;
}
