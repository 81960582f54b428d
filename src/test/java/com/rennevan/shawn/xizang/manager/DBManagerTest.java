/*
 * Checks that DBManager.openDateBase puts stations.db under DB_PATH on the first open and leaves
 * it alone on later opens. After one open, a WARNING_ID row has its bundled value. The row is then
 * edited in place, and after a second open the edited value is still there, so the file was not
 * copied again.
 */
package com.rennevan.shawn.xizang.manager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Reads the file directly rather than through DBManager; returns null when no row has that
	 * cid, and closes the cursor and then the database.
	 */
	private static String wid(String cid) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/stations.db", null);
		try (Cursor cursor = db.rawQuery("select wid from WARNING_ID where cid = ?", new String[]{cid})) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			db.close();
		}
	}

	@Test
	public void openCopiesTheBundledDatabaseOnceAndKeepsTheCopy() {
		DBManager manager = new DBManager(context);
		manager.openDateBase();
		manager.closeDatabase();
		assertEquals("540600", wid("101140601"));

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/stations.db", null);
		// Changes the copy so that a second copy over it would show up as the old value.
		db.execSQL("update WARNING_ID set wid = ? where cid = ?", new Object[]{"549999", "101140601"});
		db.close();
		manager = new DBManager(context);
		manager.openDateBase();
		manager.closeDatabase();
		assertEquals("549999", wid("101140601"));
	}
}
