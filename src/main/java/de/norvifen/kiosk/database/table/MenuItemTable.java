package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "menuitem" of the cached menu items. _id holds the server id. The next sync refills the
 * table, so on any version change, up or down, it is dropped and created anew.
 */
public class MenuItemTable {

	private static final String TABLE = "menuitem";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				"name TEXT",
				"icon TEXT",
				"menutypeid INTEGER",
				"menuitemtypeid INTEGER",
				"appname TEXT",
				"parameter1 TEXT",
				"parameter2 TEXT",
				"parameter3 TEXT",
				"parentid INTEGER",
				"sequence INTEGER",
				"categoryid INTEGER",
				"contentitemid INTEGER",
				"contentitemsortingid INTEGER",
				"targetmenuitemid INTEGER",
				"website TEXT",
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
