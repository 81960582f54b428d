package cn.com.dallanor.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the databases shipped in assets: each is copied once to the app's database folder, then
 * opened read-only.
 */
public class AssetsDatabaseManager {

	private static AssetsDatabaseManager mInstance = null;

	private final Context context;
	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
	private final Map<String, Integer> users = new HashMap<String, Integer>();//每个库的使用者数

	private AssetsDatabaseManager(Context context) {
		this.context = context;
	}

	/** May be called before every use: the manager is made once per application. */
	public static synchronized void initManager(Context context) {
		// Keeps the application context, so the singleton does not hold an Activity. Calling again
		// with the same application keeps the current instance.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (mInstance == null || mInstance.context != app) {
			mInstance = new AssetsDatabaseManager(app);
		}
	}

	/**
	 * Null until initManager has run.
	 */
	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	/**
	 * @param dbfile the database file name in assets
	 * @return the open database, or null when it can't be copied or opened
	 */
	public synchronized SQLiteDatabase getDatabase(String dbfile) {
		SQLiteDatabase db = databases.get(dbfile);
		if (db != null && db.isOpen()) {
			// Counts one more user. Pair every non-null getDatabase with exactly one
			// closeDatabase.
			users.put(dbfile, users.get(dbfile) + 1);
			return db;
		}
		File file = context.getDatabasePath(dbfile);
		try {
			// Copied only when the file is absent, so an existing file is never refreshed from
			// assets.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				InputStream in = context.getAssets().open(dbfile);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			}
			db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
			// A failed copy or open deletes the file, so the next call copies it again instead of
			// opening a partial file.
			file.delete();
			return null;
		}
		databases.put(dbfile, db);
		users.put(dbfile, 1);
		return db;
	}

	/** Closes the database once its last user closes it. */
	public synchronized void closeDatabase(String dbfile) {
		Integer n = users.get(dbfile);
		if (n == null) {
			return;
		}
		// Unknown names and extra closes return quietly.
		if (n > 1) {
			users.put(dbfile, n - 1);
			return;
		}
		users.remove(dbfile);
		SQLiteDatabase db = databases.remove(dbfile);
		if (db != null) {
			db.close();
		}
	}
}
