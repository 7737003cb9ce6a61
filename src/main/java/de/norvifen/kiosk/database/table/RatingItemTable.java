package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "ratingitem" of the cached rating items. _id holds the server id. The next sync refills
 * the table, so on any version change, up or down, it is dropped and created anew.
 */
public class RatingItemTable {

	private static final String TABLE = "ratingitem";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				DatabaseUtil.UUID + " TEXT",
				"name TEXT",
				"ratingitemgroupuuid TEXT",
				"typeid INTEGER",
				"sequence INTEGER",
				"enabled INTEGER")));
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
