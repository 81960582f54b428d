/*
 * Gzip-compresses and uncompresses whole byte arrays in memory, and cuts a concatenated buffer
 * into pieces by a list of lengths.
 */
package cn.com.dallanor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * @ClassName: ZipStr
 * @Description: gzip压缩与解压, 按长度分割多个文件
 */
public class ZipStr {

	/**
	 * 按分割长度切分数据
	 * @param data 多个文件连在一起的数据
	 * @param lengthn 各文件的字节长度, 以逗号分隔, 按顺序
	 */
	public static List<byte[]> splitByte(byte[] data, String lengthn) {
		List<byte[]> list = new ArrayList<byte[]>();
		int start = 0;
		for (String len : lengthn.split(",")) {
			int n = Integer.parseInt(len.trim());
			byte[] part = new byte[n];
			// Pieces are taken one after another: for 10 bytes and "3, 7", the first part is bytes
			// 0–2 and the second is bytes 3–9. Lengths that run past the data make arraycopy
			// throw, and bytes after the last length are dropped.
			System.arraycopy(data, start, part, 0, n);
			list.add(part);
			start += n;
		}
		return list;
	}

	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing the gzip stream writes its trailer, so the output is read only after the close.
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] uncompress(byte[] data) throws IOException {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
