/*
 * Serializable trio of strings, zh, zang and id, each null until assigned, with a fixed
 * serialVersionUID.
 */
package com.rennevan.shawn.xizang.dto;

import java.io.Serializable;

/**
 * 地市藏语实体类
 */
public class ZangyuDto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String zh = null;
    public String zang = null;
    public String id = null;
}
