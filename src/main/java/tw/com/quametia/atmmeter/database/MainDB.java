package tw.com.quametia.atmmeter.database;

import android.content.Context;
import android.database.Cursor;

public final class MainDB {

	/**
	 * All columns of the LogList rows whose _id is above primaryKey, in _id order. The caller
	 * closes the cursor.
	 */
	public static Cursor geLogListPrimaryKeyList_Cursor(Context context, int primaryKey) {
		return LogList.getDb(context, false).rawQuery("SELECT * FROM LogList WHERE _id > ? ORDER BY _id",
				new String[] { String.valueOf(primaryKey) });
	}
}
