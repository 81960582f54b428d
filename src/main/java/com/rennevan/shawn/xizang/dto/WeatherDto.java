/*
 * A single record shared by three groups of weather data: hourly points, daily highs and lows, and
 * followed cities. x, y and the low and high X, Y fields hold drawing positions, and
 * SettingAdapter reads the city fields.
 */
package com.rennevan.shawn.xizang.dto;

public class WeatherDto {

	//逐小时
	public int hourlyCode;
	public int hourlyTemp;
	public String hourlyTime;
	public int hourlyWindDirCode;
	public int hourlyWindForceCode;
	public float x;
	public float y;

	//一周
	public String week;
	public String date;
	public int lowPheCode;
	public String lowPhe;
	public int lowTemp;
	public float lowX;
	public float lowY;
	public int highPheCode;
	public String highPhe;
	public int highTemp;
	public float highX;
	public float highY;
	public int windDir;
	public int windForce;

	//城市
	public String cityName;
	public String cityId;
	public double lat;
	public double lng;
	public String pheCode;
	public String temp;
	public String travelId;
}
