package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "heartbeat" of the heartbeats not yet sent. Rows get a local _id. On any version change,
 * up or down, it is dropped and created anew, and the heartbeats not yet sent are lost.
 */
public class HeartbeatTable {

	private static final String TABLE = "heartbeat";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY AUTOINCREMENT",
				"date INTEGER",
				"batterylevel REAL",
				"batterycharging INTEGER",
				"wifissid TEXT",
				"wifibssid TEXT",
				"wifisignallevel REAL",
				"wififrequency INTEGER",
				"networkaddress TEXT",
				"screenon INTEGER",
				"uptime INTEGER",
				"reason TEXT",
				"sequence INTEGER",
				"offline INTEGER")));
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
