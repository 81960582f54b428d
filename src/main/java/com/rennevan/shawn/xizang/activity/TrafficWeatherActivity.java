package com.rennevan.shawn.xizang.activity;

/**
 * 交通气象：与路况气象同一界面
 */
public class TrafficWeatherActivity extends RouteWeatherActivity {
}
