/*
 * Holds one city's record as public mutable fields: string names and ids, a coordinate pair, and
 * extended values for section, temperatures, two int codes and level.
 */
package com.rennevan.shawn.xizang.dto;

import java.io.Serializable;

/**
 * 城市信息实体类
 */
public class CityDto implements Serializable{
    private static final long serialVersionUID = 1L;

    public String alpha = null;
    public String cityName = null;
    public String cityId = null;
    public String spellName = null;
    public String provinceName = null;
    public double lng = 0;
    public double lat = 0;
    public String sectionName = null;

    /* 一下是扩展的属性 */
    public int section;
    public String highTemp;
    public String lowTemp;
    public int highPheCode;
    public int lowPheCode;
    public String level;
}
