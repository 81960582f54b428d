/*
 * Turns the weather feed's codes and strings into text and icons: string resource ids for weather
 * and wind-direction codes, wind-force and air-quality labels, and day or night icon bitmaps
 * picked from a level-list drawable by weather code. All methods are static and keep no state. The
 * two icon methods share getLevelBitmap and differ only in the drawable they pass.
 */
package com.rennevan.shawn.xizang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.rennevan.shawn.xizang.R;

public class WeatherUtil {

	/**
	 * 多个值以"|"分隔时取最后一个
	 */
	public static String lastValue(String value) {
		// Null and empty input come back unchanged, so the caller still has to handle null.
		if (TextUtils.isEmpty(value)) {
			return value;
		}
		// With no "|", lastIndexOf gives -1 and the whole string is kept; "10|12|15" gives "15",
		// and a trailing "|" gives "".
		return value.substring(value.lastIndexOf("|") + 1);
	}

	/**
	 * 天气现象编码对应的文字
	 */
	public static int getWeatherId(int code) {
		// Returns a resource id, not text. Codes 0 to 33, 49, 53 to 58 and 99 each have their own
		// string, and any other code, negative ones included, falls back to weather_99.
		switch (code) {
		case 0:
			return R.string.weather_0;
		case 1:
			return R.string.weather_1;
		case 2:
			return R.string.weather_2;
		case 3:
			return R.string.weather_3;
		case 4:
			return R.string.weather_4;
		case 5:
			return R.string.weather_5;
		case 6:
			return R.string.weather_6;
		case 7:
			return R.string.weather_7;
		case 8:
			return R.string.weather_8;
		case 9:
			return R.string.weather_9;
		case 10:
			return R.string.weather_10;
		case 11:
			return R.string.weather_11;
		case 12:
			return R.string.weather_12;
		case 13:
			return R.string.weather_13;
		case 14:
			return R.string.weather_14;
		case 15:
			return R.string.weather_15;
		case 16:
			return R.string.weather_16;
		case 17:
			return R.string.weather_17;
		case 18:
			return R.string.weather_18;
		case 19:
			return R.string.weather_19;
		case 20:
			return R.string.weather_20;
		case 21:
			return R.string.weather_21;
		case 22:
			return R.string.weather_22;
		case 23:
			return R.string.weather_23;
		case 24:
			return R.string.weather_24;
		case 25:
			return R.string.weather_25;
		case 26:
			return R.string.weather_26;
		case 27:
			return R.string.weather_27;
		case 28:
			return R.string.weather_28;
		case 29:
			return R.string.weather_29;
		case 30:
			return R.string.weather_30;
		case 31:
			return R.string.weather_31;
		case 32:
			return R.string.weather_32;
		case 33:
			return R.string.weather_33;
		case 49:
			return R.string.weather_49;
		case 53:
			return R.string.weather_53;
		case 54:
			return R.string.weather_54;
		case 55:
			return R.string.weather_55;
		case 56:
			return R.string.weather_56;
		case 57:
			return R.string.weather_57;
		case 58:
			return R.string.weather_58;
		case 99:
			return R.string.weather_99;
		default:
			return R.string.weather_99;
		}
	}

	/**
	 * 风向编码对应的文字
	 */
	public static int getWindDirection(int code) {
		// Codes 1 to 9 have their own string; 0 and every other value give wind_dir_0.
		switch (code) {
		case 1:
			return R.string.wind_dir_1;
		case 2:
			return R.string.wind_dir_2;
		case 3:
			return R.string.wind_dir_3;
		case 4:
			return R.string.wind_dir_4;
		case 5:
			return R.string.wind_dir_5;
		case 6:
			return R.string.wind_dir_6;
		case 7:
			return R.string.wind_dir_7;
		case 8:
			return R.string.wind_dir_8;
		case 9:
			return R.string.wind_dir_9;
		default:
			return R.string.wind_dir_0;
		}
	}

	/**
	 * 实况风力
	 */
	public static String getFactWindForce(int code) {
		// Zero and negative forces read as 微风; otherwise the number itself gets 级, so 3 gives
		// "3级".
		if (code <= 0) {
			return "微风";
		}
		return code + "级";
	}

	/**
	 * 预报风力
	 */
	public static String getDayWindForce(int code) {
		// A forecast code maps to a two-level range offset by two, so 1 gives "3-4级" and 9 gives
		// "11-12级"; anything outside 1 to 9 gives 微风.
		if (code >= 1 && code <= 9) {
			return (code + 2) + "-" + (code + 3) + "级";
		}
		return "微风";
	}

	/**
	 * 空气质量等级
	 */
	public static String getAqi(Context context, int aqi) {
		// Bounds are inclusive and checked in rising order: 50 is level 1, 51 is level 2, 300 is
		// level 5, and 301 and above is level 6. Negative values fall into level 1.
		if (aqi <= 50) {
			return context.getString(R.string.aqi_level1);
		} else if (aqi <= 100) {
			return context.getString(R.string.aqi_level2);
		} else if (aqi <= 150) {
			return context.getString(R.string.aqi_level3);
		} else if (aqi <= 200) {
			return context.getString(R.string.aqi_level4);
		} else if (aqi <= 300) {
			return context.getString(R.string.aqi_level5);
		}
		return context.getString(R.string.aqi_level6);
	}

	/**
	 * 白天天气图标
	 */
	public static Bitmap getBitmap(Context context, int code) {
		return getLevelBitmap(context, R.drawable.phenomenon_drawable, code);
	}

	/**
	 * 夜间天气图标
	 */
	public static Bitmap getNightBitmap(Context context, int code) {
		return getLevelBitmap(context, R.drawable.phenomenon_drawable_night, code);
	}

	/**
	 * 图标取自level-list，level为天气现象编码，未列出的编码对应"无"的图标
	 */
	private static Bitmap getLevelBitmap(Context context, int resId, int code) {
		Drawable drawable = context.getResources().getDrawable(resId);
		// setLevel makes the level-list pick the item whose level range holds the code. getCurrent
		// then returns that item, and it must be a BitmapDrawable for the cast to hold.
		drawable.setLevel(code);
		return ((BitmapDrawable) drawable.getCurrent()).getBitmap();
	}
}
