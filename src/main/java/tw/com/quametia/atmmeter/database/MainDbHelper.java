/*
 * Opens main.db at schema version 1 and creates the LogList table. Each row holds a value text, a
 * device address and two times under an AUTOINCREMENT _id, which SQLite never reuses.
 */
package tw.com.quametia.atmmeter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MainDbHelper extends SQLiteOpenHelper {

	/**
	 * A single lock for the whole process, shared with classes of this package.
	 */
	static final Object lockObject = new Object();

	private static final String DB_NAME = "main.db";
	private static final int DB_VERSION = 1;

	public MainDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** LogList calls this on every new helper, so the table is created only when missing. */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS LogList (_id INTEGER PRIMARY KEY AUTOINCREMENT, VALUE TEXT, "
				+ "MAC_ADDR TEXT, SHOW_TIME INTEGER, SAVE_TIME INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
