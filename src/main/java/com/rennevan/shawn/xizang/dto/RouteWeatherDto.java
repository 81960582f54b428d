/*
 * Holds one route weather point: a city id, coordinates as doubles, and a code, time, position and
 * weather readings stored as strings.
 */
package com.rennevan.shawn.xizang.dto;

/**
 * 天气预报路况实体类
 */
public class RouteWeatherDto {

    public String cityId;
    public double lng;
    public double lat;
    public String code;
    public String time;
    public String position;
    public String temp;
    public String visible;
    public String humidity;
    public String pressure;
    public String windSpeed;
    public String rain;
}
