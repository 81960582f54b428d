package cn.com.dallanor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The device user id that the server hands out (WeatherAPI getUserId), kept in the preferences and
 * in a file of the app, so that either store can give it back.
 */
public class UserIdUtil {

	private static final String PREFS_NAME = "chinaweather.userid.cache";
	private static final String KEY_USER_ID = "userId";

	public static String getUserId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The preferences win. The file is read only when they hold nothing.
		String userId = sp.getString(KEY_USER_ID, "");
		if (CommonUtil.isEmpty(userId)) {
			try {
				userId = new String(Files.readAllBytes(getFile(context).toPath()), "UTF-8");
			} catch (Exception e) {
				// A missing or unreadable file gives "" rather than null.
				userId = "";
			}
		}
		return userId;
	}

	public static void saveUserIdAll(Context context, String userId) {
		// commit() writes synchronously, so the preferences hold the id before the file is
		// written.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_USER_ID, userId).commit();
		try {
			// Replaces the whole file content.
			FileOutputStream out = new FileOutputStream(getFile(context));
			out.write(userId.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			// the preferences still hold it
		}
	}

	private static File getFile(Context context) {
		return new File(context.getFilesDir(), PREFS_NAME);
	}
}
