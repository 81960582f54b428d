/*
 * Holds one wind grid: width and height, four bounds values with matching start and end LatLng,
 * and the WindDto list of its elements.
 */
package com.rennevan.shawn.xizang.dto;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * 风场实体类
 */
public class WindData {
    public int width = 0;
    public int height = 0;
    public double x0 = 0;
    public double y0 = 0;
    public double x1 = 0;
    public double y1 = 0;

    /**
     * Starts as an empty list rather than null, so callers can add to it right away.
     */
    public List<WindDto> dataList = new ArrayList<>();
    public LatLng latLngStart = null;
    public LatLng latLngEnd = null;
}
