package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "media" of the cached downloaded files. Rows are found by hash or by uuid and get a local
 * _id. The next sync refills the table, so on any version change, up or down, it is dropped and
 * created anew.
 */
public class MediaTable {

	private static final String TABLE = "media";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY AUTOINCREMENT",
				DatabaseUtil.UUID + " TEXT",
				"hash TEXT",
				"filename TEXT",
				"width INTEGER",
				"height INTEGER",
				"contenttype TEXT")));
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
