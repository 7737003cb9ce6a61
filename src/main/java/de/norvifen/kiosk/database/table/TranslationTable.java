package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "translation" of the cached translated values. A value is keyed by itemtable, itemid,
 * languageid and columnname and gets a local _id. The next sync refills the table, so on any
 * version change, up or down, it is dropped and created anew.
 */
public class TranslationTable {

	private static final String TABLE = "translation";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY AUTOINCREMENT",
				"itemtable TEXT",
				"itemid INTEGER",
				"languageid INTEGER",
				"columnname TEXT",
				"value TEXT")));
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
