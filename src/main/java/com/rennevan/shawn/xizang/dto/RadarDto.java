/*
 * Holds one radar entry's selection flag, code, name, time and url as strings.
 */
package com.rennevan.shawn.xizang.dto;

/**
 * 雷达_卫星云图实体类
 */
public class RadarDto {
    public String isSelect;
    public String radarCode;
    public String radarName;
    public String time;
    public String url;
}
