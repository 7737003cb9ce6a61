package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "conference" of the cached conferences. _id holds the server id. The next sync refills the
 * table, so on any version change, up or down, it is dropped and created anew.
 */
public class ConferenceTable {

	private static final String TABLE = "conference";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				"name TEXT",
				"host TEXT",
				"imagehash TEXT")));
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		recreate(database);
	}

	public static void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		recreate(database);
	}

	private static void recreate(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(database);
	}
}
