/*
 * Keeps a SQLite table of float readings per MAC address: setLog inserts rows, getLog reads back
 * the newest 300 for one address, and the two delete methods remove old or all rows. Every method
 * gets its own handle through getDb and closes it before returning, and all five methods are
 * synchronized on the class.
 */
package tw.com.quametia.atmmeter.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.quametia.atmmeter.model.DbLogData;

public final class LogList {

	private static MainDbHelper writeDbHelper = null;
	private static MainDbHelper readDbHelper = null;

	/**
	 * データベースを取得します.
	 */
	public static synchronized SQLiteDatabase getDb(Context context, boolean writable) {
		// The first call in each mode builds a helper, runs onCreate on a writable handle and
		// closes that handle; every call then returns a newly obtained handle that the caller must
		// close.
		synchronized (MainDbHelper.lockObject) {
			if (writable) {
				if (writeDbHelper == null) {
					writeDbHelper = new MainDbHelper(context);
					SQLiteDatabase db = writeDbHelper.getWritableDatabase();
					writeDbHelper.onCreate(db);
					db.close();
				}
				return writeDbHelper.getWritableDatabase();
			} else {
				if (readDbHelper == null) {
					readDbHelper = new MainDbHelper(context);
					SQLiteDatabase db = readDbHelper.getWritableDatabase();
					readDbHelper.onCreate(db);
					db.close();
				}
				return readDbHelper.getReadableDatabase();
			}
		}
	}

	/** ログ保存 */
	public static synchronized void setLog(Context context, float value, String macAddr, long date_time) {
		SQLiteDatabase db = getDb(context, true);
		// SHOW_TIME keeps date_time as given, while SAVE_TIME holds it divided by 1000, so 5000
		// gives 5; a null macAddr is stored as the text "null".
		String sql = "INSERT INTO LogList (VALUE, MAC_ADDR, SHOW_TIME, SAVE_TIME) VALUES ('" + value + "', ?, '"
				+ date_time + "','" + (date_time / 1000) + "')";
		db.execSQL(sql, new Object[] { String.valueOf(macAddr) });
		db.close();
	}

	/**
	 * ログを取得します.
	 *
	 * @return ログデータ配列
	 */
	public static synchronized List<DbLogData> getLog(Context context, String macAddr) {
		SQLiteDatabase db = getDb(context, true);
		List<DbLogData> datas = new ArrayList<DbLogData>();
		String sql = "SELECT VALUE, SHOW_TIME FROM LogList WHERE MAC_ADDR=? ORDER BY _id DESC LIMIT 300;";
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(macAddr) });
		// On an empty result the cursor is already after the last row, so the loop never runs and
		// an empty list is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			float value = c.getFloat(c.getColumnIndex("VALUE"));
			long time = c.getLong(c.getColumnIndex("SHOW_TIME"));
			datas.add(new DbLogData(value, time));
			c.moveToNext();
		}
		c.close();
		db.close();
		// The query returned rows newest first by _id, so reversing yields the newest 300 in
		// oldest-first order.
		Collections.reverse(datas);
		return datas;
	}

	/** 3日以前のログ削除 */
	public static synchronized void deleteOldLog(Context context) {
		SQLiteDatabase db = getDb(context, true);
		// This compares against SAVE_TIME, the divided-by-1000 value that setLog writes.
		String sql = "DELETE FROM LogList WHERE SAVE_TIME <= ((strftime('%s','now') - strftime("
				+ (24 * 60 * 60 * 3) + ")))";

		db.execSQL(sql);
		db.close();
	}

	/** 全てのログ削除 */
	public static synchronized void deleteAllLog(Context context) {
		SQLiteDatabase db = getDb(context, true);
		String sql = "DELETE FROM LogList";

		db.execSQL(sql);
		db.close();
	}
}
