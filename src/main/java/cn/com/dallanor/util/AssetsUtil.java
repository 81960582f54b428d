/*
 * Turns coded weather values into readable text by looking them up in a SQLite database that ships
 * with the app's assets. Each public method initializes and fetches the shared database manager
 * with the given context, opens the default database, runs one parameterized query per value
 * through a private helper, and calls closeDatabase before returning. Multi-value input is a
 * '|'-separated string. Index and AQI lookups return JSON, while warning, weather and wind lookups
 * return '|'-joined text. Language codes are spliced into column names, so the helpers that use
 * them check the code before building any SQL.
 */
package cn.com.dallanor.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assets tool class, you can query AQI info, index info, warning info
 * and weather detail info after parse number 
 *
 */
public class AssetsUtil {

	/**
	 * Name handed to the assets database manager; every public method opens the database by this
	 * name and calls closeDatabase with it when done.
	 */
	private static final String DB_DEFAULT = "weather_inf.db";//读取assets里的默认db

	/** query index sql */
	private static final String SQL_INDEX = 
			"select n.name, l.level_%1$s, it.intro_%2$s from weather_index as ind "
					+ "left join weahter_index_name as n on n.abbr=ind.abbr "
					+ "left join weather_index_level as l on l.level=ind.level "
					+ "left join weather_index_introduction as it on it.intro=ind.intro "
					+ "where ind.abbr=? and ind.number=?";

	/** query aqi sql */
	private static final String SQL_AQI = 
			"select * from weather_AQI where ? between minN and maxN";
	
	/** query warning sql */
	private static final String SQL_WARNING = 
			"select * from weather_warning where number=?";
	
	/** query wwf(weather wind_force wind_direction) sql */
	private static final String SQL_WWW = 
			"select name_%1$s from %2$s where number=?";
	
	/**
	 * For each requested key, reads its value from json and appends one object built by
	 * getOneIndex, skipping keys whose value is missing or blank, so the array can be shorter than
	 * indexes or empty. Returns null only when indexes is null or empty.
	 */
	public static JSONArray getIndexInfo(Context context, String[] indexes, JSONObject json, String lang) {
		if (CommonUtil.isEmpty(indexes)) {
			return null;
		}
		
		JSONArray jsonArray = new JSONArray();
		
		AssetsDatabaseManager.initManager(context);  
		AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();  
		//获取数据库对象
		SQLiteDatabase db = mg.getDatabase(DB_DEFAULT);
		
		for (String index : indexes) {
			String i1 = json.optString(index);
			if (!CommonUtil.isEmpty(i1)) {
				jsonArray.put(getOneIndex(db, index, i1, lang));
			}
		}
		
		//关闭数据库连接
		mg.closeDatabase(DB_DEFAULT);
		
		return jsonArray;
	}
	
	public static JSONArray getAQILevelInf(Context context, String args) {
		if (CommonUtil.isEmpty(args)) {
			return null;
		}

		JSONArray jsonArray = new JSONArray();
		
		AssetsDatabaseManager.initManager(context);  
		AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();  
		//获取数据库对象
		SQLiteDatabase db = mg.getDatabase(DB_DEFAULT);
		
		// String.split drops trailing empty strings, so "35|" yields one value, not two.
		String[] aqiArr = args.split("\\|");
		
		// Each value adds exactly one object, empty when no range matches, so output positions
		// line up with input; "35|120" gives two objects.
		for (String aqi : aqiArr) {
			jsonArray.put(getOneAQI(db, aqi));
		}
		
		mg.closeDatabase(DB_DEFAULT);
		
		return jsonArray;
	}
	
	/**
	 * Returns introduction and defenseGuide of the first matching row joined by '|'. Returns null
	 * for a blank number, when no row matches, or when the query throws, because the exception is
	 * swallowed and temp keeps its null.
	 */
	public static String getWarningInfo(Context context, String number) {
		if (CommonUtil.isEmpty(number)) {
			return null;
		}
		
		AssetsDatabaseManager.initManager(context);  
		AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();  
		//获取数据库对象  
		SQLiteDatabase db = mg.getDatabase(DB_DEFAULT);
		
		Cursor cursor = null;
		String temp = null;
		
		try {
			cursor = db.rawQuery(SQL_WARNING, new String[]{number});
			
			if (cursor.moveToFirst()){
				String introduction = cursor.getString(cursor.getColumnIndex("introduction"));
				String defenseGuide = cursor.getString(cursor.getColumnIndex("defenseGuide"));
				
				// Concatenation turns a null column into the text "null" instead of failing.
				temp = introduction + "|" + defenseGuide;
			}
		} catch (Exception e) {
			// nothing at all
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			//关闭数据库连接
			mg.closeDatabase(DB_DEFAULT);
		}
		
		return temp;
	}
	
	/**
	 * The three parsers differ only in the table passed to parseNum, and these constants are the
	 * only table names that reach SQL_WWW.
	 */
	public static String parseWeather(Context context, String args, String lang) {
		return parseNum(context, args, lang, "weather_phenomena");
	}
	
	public static String parseWindForce(Context context, String args, String lang) {
		return parseNum(context, args, lang, "weather_wind_force");
	}
	
	public static String parseWindDirection(Context context, String args, String lang) {
		return parseNum(context, args, lang, "weather_wind_direction");
	}
	
	/**
	 * Maps each '|'-separated number to its localized name and rejoins them with '|', writing the
	 * literal "null" for any number without a name, so there is one output part per input part;
	 * "1|99" with no row for 99 gives the name for 1, then "|null".
	 */
	private static String parseNum(Context context, String args, String lang, String tableName) {
		if (CommonUtil.isEmpty(args)) {
			return null;
		}
		
		AssetsDatabaseManager.initManager(context);
		AssetsDatabaseManager mg = AssetsDatabaseManager.getManager();  
		//获取数据库对象  
		SQLiteDatabase db = mg.getDatabase(DB_DEFAULT);
		
		String[] numArray = args.split("\\|");
		int len = numArray.length;
		
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<len; i++) {
			String temp = getOneName(db, tableName, numArray[i], lang);
			if (CommonUtil.isEmpty(temp)) {
				builder.append("null");
			} else {
				builder.append(temp);
			}
			
			if (i < len-1) {
				builder.append("|");
			}
		}
		
		mg.closeDatabase(DB_DEFAULT);
		
		return builder.toString();
	}
	
	/**
	 * Builds an object with i1 set to index, i2 and i3, and i4 holding one entry per '|'-separated
	 * day value; each entry has ia, plus ib and ic only when its lookup found a row.
	 */
	private static JSONObject getOneIndex(SQLiteDatabase db, String index, String args, String lang) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("i1", index);
			JSONArray array = new JSONArray();
			
			// The array is attached before it is filled; later entries still show up because json
			// holds this same array object, and a JSONException mid-loop leaves the entries added
			// so far.
			json.put("i4", array);
			
			String[] ia = args.split("\\|");
			int len = ia.length;
			
			// flag makes i2 and i3 come from the first day that has a row; if no day matches, i2
			// and i3 are never set.
			boolean flag = true;
			
			for (int i=0; i<len; i++) {
				String tempIa = checkId(ia[i]);
				JSONObject idx = new JSONObject();
				idx.put("ia", tempIa);
				
				ArrayList<String> list = getOneDayIndex(db, index, tempIa, lang);
				if (list != null) {
					if (flag) {
						json.put("i2", list.get(0));
						json.put("i3", "");
						flag = false;
					}
					idx.put("ib", list.get(1));
					idx.put("ic", list.get(2));
				}
				
				array.put(idx);
			}
		} catch (JSONException e) {
			// return what was built so far
		}
		
		return json;
	}
	
	/**
	 * Returns name, level and introduction from the first row matching index and the padded id, or
	 * null when lang is rejected, nothing matches, or the query throws. "zh_cn" is first shortened
	 * to "zh", so the columns read are level_zh and intro_zh; lang "en" reads level_en and
	 * intro_en.
	 */
	private static ArrayList<String> getOneDayIndex(
			SQLiteDatabase db, String index, String ia, String lang) {
		if ("zh_cn".equals(lang)) {  
            lang = lang.substring(0, 2);  
        }
		// lang becomes part of the column names, so only plain letters are allowed
		if (lang == null || !lang.matches("[A-Za-z_]+")) {
			return null;
		}
		
		Cursor cursor = null;
		ArrayList<String> list = null;
		
		try {
			// The same lang fills both %1$s and %2$s, while index and ia are bound as parameters
			// instead of being formatted into the SQL.
			String sql = String.format(SQL_INDEX, lang, lang);
			cursor = db.rawQuery(sql, new String[]{ index, ia });
			
			if (cursor.moveToFirst()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String level = cursor.getString(cursor.getColumnIndex("level_" + lang));
				String introduction = cursor.getString(cursor.getColumnIndex("intro_" + lang));
				
				list = getArrayList(name, level, introduction);
			}
		} catch (Exception e) {
			// nothing
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return list;
	}
	
	/**
	 * Binds the AQI value to the range query and copies six columns from the first row whose minN
	 * to maxN range contains it. On no match or error the returned object is empty, never null.
	 */
	private static JSONObject getOneAQI(SQLiteDatabase db, String aqi) {
		JSONObject jsonObject = new JSONObject();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(SQL_AQI, new String[]{aqi});
			
			if (cursor.moveToFirst()) {
				String level = cursor.getString(cursor.getColumnIndex("level"));
				String levelIn = cursor.getString(cursor.getColumnIndex("level_in"));
				String color = cursor.getString(cursor.getColumnIndex("color"));
				String rgb = cursor.getString(cursor.getColumnIndex("rgb"));
				String effect = cursor.getString(cursor.getColumnIndex("effect"));
				String measure = cursor.getString(cursor.getColumnIndex("measure"));
				
				jsonObject.put("level", level);
				jsonObject.put("level_in", levelIn);
				jsonObject.put("color", color);
				jsonObject.put("rgb", rgb);
				jsonObject.put("effect", effect);
				jsonObject.put("measure", measure);
			}
		} catch (Exception e) {
			// nothing at all
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return jsonObject;
	}
	
	/**
	 * Same lang rule as getOneDayIndex. The query reads column name_ plus lang from tableName, so
	 * "en" with weather_wind_force reads name_en. Returns null on a rejected lang, no row, or an
	 * error.
	 */
	private static String getOneName(SQLiteDatabase db, String tableName, String number, String lang) {
		if ("zh_cn".equals(lang)) 
            lang = lang.substring(0, 2);
		// lang becomes part of the column name, so only plain letters are allowed
		if (lang == null || !lang.matches("[A-Za-z_]+")) {
			return null;
		}
		Cursor cursor = null;
		String name = null;
		
		try {
			String columnName = "name_"+lang;
			String sql = String.format(SQL_WWW, lang, tableName);
			
			cursor = db.rawQuery(sql, new String[]{number});
			if (cursor.moveToFirst()) {
				name = cursor.getString(cursor.getColumnIndex(columnName));
			}
		} catch (Exception e) {
			// nothing at all
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return name;
	}
	
	private static ArrayList<String> getArrayList(String a, String b, String c) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(a);
		list.add(b);
		list.add(c);
		return list;
	}
	
	/**
	 * Right-pads id with '0' to 12 characters, so "2015" becomes "201500000000"; ids of 12 or more
	 * characters come back unchanged.
	 */
	private static String checkId(String id) {
		StringBuffer sb = new StringBuffer();
		sb.append(id);
		int times = 12 - id.length();
		if (times > 0) {
			for (int i=0; i<times; i++) {
				sb.append("0");
			}
		}
		return sb.toString();
	}
	
}
