/*
 * XOR-codes byte arrays in place with a fixed key, and computes HMAC-SHA1 signatures of strings.
 */
package cn.com.dallanor.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @ClassName: DecStr
 * @Description: 异或加密
 */
public class DecStr {
	
	private static String KEY = "XOR_KEY_PLACEHOLDER";
	
	/**
	 * 文件流加密。此加密方法同解密方法。
	 * @param xmlByte
	 * @return
	 */
	public static byte[] encrypt(byte[] xmlByte) {
		byte[] keyByte = null;
		try {
			keyByte = KEY.getBytes("UTF-8");
		} catch (Exception e) {
			return null;
		}
		
		// Byte i is XORed with key byte i mod key length, directly in the caller's array, which is
		// also returned. Running it twice restores the input, which is why decrypt just calls
		// encrypt.
		int keyByteLen = keyByte.length;
		int xmlByteLen = xmlByte.length;
		
		int mark = 0;
		for (int index=0; index<xmlByteLen; index++) {
			xmlByte[index] ^= keyByte[mark];
			mark++;
			if (mark == keyByteLen) {
				mark = 0;
			}
		}
		
		return xmlByte;
	}
	
	public static byte[] decrypt(byte[] xmlByte) {
		return encrypt(xmlByte);
	}
	
	/**
	 * Returns the 20-byte HMAC-SHA1 of str, taking its bytes in the platform default charset.
	 */
	public static byte[] getSignature(String str)
			throws NoSuchAlgorithmException, InvalidKeyException {
		byte[] sing1 = "SIGNATURE_KEY_PLACEHOLDER".getBytes();
		SecretKeySpec key = new SecretKeySpec(sing1, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(key);
		return mac.doFinal(str.getBytes());
	}
	
}
