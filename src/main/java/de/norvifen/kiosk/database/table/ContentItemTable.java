package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "contentitem" of the cached content items. _id holds the server id. The next sync refills
 * the table, so on any version change, up or down, it is dropped and created anew.
 */
public class ContentItemTable {

	private static final String TABLE = "contentitem";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				"name TEXT",
				"typeid INTEGER",
				"categoryid INTEGER",
				"street TEXT",
				"postalcode TEXT",
				"city TEXT",
				"phone TEXT",
				"fax TEXT",
				"cell TEXT",
				"email TEXT",
				"website TEXT",
				"contact TEXT",
				"text TEXT",
				"startdate INTEGER",
				"enddate INTEGER",
				"starttime INTEGER",
				"endtime INTEGER",
				"validfrom INTEGER",
				"validto INTEGER",
				"latitude REAL",
				"longitude REAL",
				"distance REAL",
				"appname TEXT",
				"newsletterlistid INTEGER",
				"questionnaireid INTEGER",
				"nativeallowed INTEGER",
				"sequence INTEGER",
				"imagehash TEXT",
				"documenthash TEXT")));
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
