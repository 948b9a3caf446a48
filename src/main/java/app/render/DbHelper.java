/*
 * Opens a SQLite database at schema version 1 and does no schema work: creation only logs the
 * database path, and upgrades do nothing.
 */
package app.render;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DbHelper extends SQLiteOpenHelper {
	private final String tag = "DBManager";

	DbHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override public void onCreate(SQLiteDatabase sqLiteDatabase) {
		Log.v(tag, "On create Called:" + sqLiteDatabase.getPath());
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	}
}
