/*
 * The constructor fixes the database folder, openDateBase copies the file if needed and then opens
 * it, and closeDatabase releases it. The copy runs only when no file exists, so a newer asset
 * never replaces a copy already on the device.
 */
package com.rennevan.shawn.xizang.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 站点数据库stations.db，首次使用时从assets拷贝到DB_PATH
 */
public class DBManager {

	private static final String DB_NAME = "stations.db";
	/**
	 * The field is static but set by every constructor, so it holds the folder of the most
	 * recently built DBManager.
	 */
	public static String DB_PATH = null;
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
		DB_PATH = context.getDatabasePath(DB_NAME).getParent();
	}

	public void openDateBase() {
		String dbfile = DB_PATH + "/" + DB_NAME;
		try {
			if (!(new File(dbfile).exists())) {//数据库不存在时从assets拷贝
				new File(DB_PATH).mkdirs();
				InputStream is = context.getAssets().open(DB_NAME);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
