package com.rennevan.shawn.xizang.manager;

import android.util.Base64;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 空气质量排名接口的时间与签名
 */
public class AqiManager {

	/**
	 * format is a SimpleDateFormat pattern such as yyyyMMddHH. The result uses the default time
	 * zone and locale.
	 */
	public static String getDate(Calendar calendar, String format) {
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	/**
	 * URL-encoded Base64 of the HMAC-SHA1 of data. Base64.DEFAULT ends with a newline, which is
	 * encoded as "%0A"; the caller cuts those 3 characters.
	 */
	public static String getKey(String secret, String data) {
		// Any failure, including a null argument, is printed and returned as null, so callers must
		// check the result.
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
			byte[] signature = mac.doFinal(data.getBytes("UTF-8"));
			return URLEncoder.encode(Base64.encodeToString(signature, Base64.DEFAULT), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
