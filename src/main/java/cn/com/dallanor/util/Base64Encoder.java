package cn.com.dallanor.util;

/**
 * Base64 without line breaks: the value goes into a URL.
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		// Uses the basic alphabet with no line breaks; '+', '/' and '=' are kept as they are.
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
