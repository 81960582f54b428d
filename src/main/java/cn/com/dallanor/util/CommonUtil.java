/*
 * Independent static helpers for blank checks, truncation, coordinate rounding, converting JSON
 * arrays and string sets to and from text, small random numbers, date parsing and hex output. The
 * only shared state is the '#' separator, used by both set conversions.
 */
package cn.com.dallanor.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("DefaultLocale")
public class CommonUtil {

	private static final String regularEx = "#";

	/**
	 * @param str
	 * @return return true if null or blank
	 */
	public static boolean isEmpty(String str) {
		// Whitespace-only text also counts as empty, because the length is checked after trim.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isEmpty(JSONArray array) {
		return array == null || array.length() == 0;
	}
	
	public static boolean isEmpty(String[] array) {
		return array == null || array.length == 0;
	}
	
	public static boolean isEmpty(Set<?> set) {
		return set == null || set.isEmpty();
	}

	/**
	 * check string parameter/keyword 
	 * @param str
	 * @param length
	 * @return
	 */
	public static String checkStringLength(String str, int length) {
		if (str == null) {
			return "";
		}
		// Keeps at most length characters; null becomes "".
		return str.length() > length ? str.substring(0, length) : str;
	}
	
	/**
	 * Rounds to 7 decimal places, half-up: "116.123456789" gives "116.1234568" and "116.3" gives
	 * "116.3000000". Null or non-numeric input returns "".
	 */
	public static String formatCoord(String coord) {
		String result = "";
		
		try {
			result = new BigDecimal(coord).setScale(
					7, BigDecimal.ROUND_HALF_UP).toString();
		} catch (Exception e) {
			// nothing
		}
		
		return result;
	}

	public static String JSONArray2Str(JSONArray obj) {
		if (obj == null) {
			return null;
		} else {
			return obj.toString();
		}
	}

	public static JSONArray Str2JSONArray(String obj) {
		if (!isEmpty(obj)) {
			try {
				return new JSONArray(obj);
			} catch (JSONException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	public static int randomInt() {
		// Math.random is in [0,1), so d lies in [1,4) and intValue truncates it to 1, 2 or 3.
		Double d = Math.random() * 3+1;
		return d.intValue();
	}

	public static Date Str2Date(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return sdf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Appends '#' after every element, so {"a"} gives "a#", in the set's iteration order.
	 * Str2HashSet drops the blank part after the last '#', but an element that itself contains '#'
	 * comes back as several elements.
	 */
	public static String HashSet2Str(HashSet<String> obj) {
		String result = "";
		if (!isEmpty(obj)) {
			Iterator<String> iterator = obj.iterator();
			while (iterator.hasNext()) {
				result += iterator.next();
				result += regularEx;
			}
		}
		return result;
	}

	public static HashSet<String> Str2HashSet(String obj) {
		HashSet<String> result = new HashSet<String>();
		if (!isEmpty(obj)) {
			String[] strs = obj.split(regularEx);
			for (String str : strs) {
				if (!isEmpty(str)) {
					result.add(str);
				}
			}
		}
		return result;
	}
	
	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}
	
	public static String convertToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns the signed byte into 0..255, so -1 prints as "ff" and not as
			// a sign-extended value.
			sb.append(String.format("%02x", 0xFF & bytes[i]));
		}
		return sb.toString();
	}
	
}
