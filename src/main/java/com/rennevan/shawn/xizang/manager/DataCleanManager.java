/*
 * Adds up and deletes the files under the app's cache folders and its files folder, recursing into
 * subfolders. Totals are turned into text with a 1024-based unit.
 */
package com.rennevan.shawn.xizang.manager;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

/**
 * 缓存大小与清除: the app's cache dirs (清除缓存) and its files dir (本地缓存).
 */
public class DataCleanManager {

	public static String getCacheSize(Context context) throws Exception {
		return getFormatSize(getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir()));
	}

	public static void clearCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	public static String getLocalSaveSize(Context context) throws Exception {
		return getFormatSize(getFolderSize(context.getFilesDir()));
	}

	public static void clearLocalSave(Context context) {
		deleteContents(context.getFilesDir());
	}

	private static long getFolderSize(File file) {
		long size = 0;
		// A null folder, such as an unavailable external cache, or a folder that cannot be listed
		// counts as 0.
		File[] files = file == null ? null : file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Contents are deleted first because File.delete removes a folder only when it is
				// empty. The top folder itself is kept.
				deleteContents(f);
				f.delete();
			}
		}
	}

	/**
	 * 格式化单位, e.g. 0B, 12.50KB, 1.20MB
	 */
	private static String getFormatSize(double size) {
		String[] units = {"B", "KB", "MB", "GB"};
		int i = 0;
		// Example: 1536 bytes divides once to 1.5 and prints as 1.50KB, while 500 stays below 1024
		// and prints as 500B. The loop stops at GB, so larger totals show as many GB.
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		if (i == 0) {
			return (long) size + units[0];
		}
		return new BigDecimal(size).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + units[i];
	}
}
