/*
 * Mutable state for one wind element: float positions, vx and vy, a life count and a LatLng; oldX
 * and oldY start at -1, others at 0.
 */
package com.rennevan.shawn.xizang.dto;

import com.amap.api.maps.model.LatLng;

/**
 * 风场实体类
 */
public class WindDto {
    public float x = 0;
    public float y = 0;
    public float oldX = -1;
    public float oldY = -1;
    public float initX;
    public float initY;
    public int life = 0;
    public LatLng latLng = null;  /* 经纬度坐标 */
    public float vx = 0;
    public float vy = 0;
}
