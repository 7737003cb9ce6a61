package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "product" of the cached products. _id holds the server id. It must not get contentid,
 * messageid or sequence columns: the product query adds those from productassignment without a
 * table prefix. The next sync refills the table, so on any version change, up or down, it is
 * dropped and created anew.
 */
public class ProductTable {

	private static final String TABLE = "product";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				DatabaseUtil.UUID + " TEXT",
				"name TEXT",
				"code TEXT",
				"typeid INTEGER",
				"amount INTEGER",
				"grossprice REAL",
				"timefrom INTEGER",
				"date INTEGER",
				"selectdatespan INTEGER",
				"purchase INTEGER")));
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
