package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "productassignment" of the cached product assignments. Assignments have no id of their
 * own; the sync matches them by their id pairs. The next sync refills the table, so on any
 * version change, up or down, it is dropped and created anew.
 */
public class ProductAssignmentTable {

	private static final String TABLE = "productassignment";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"productid INTEGER",
				"contentid INTEGER",
				"messageid INTEGER",
				"sequence INTEGER")));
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
