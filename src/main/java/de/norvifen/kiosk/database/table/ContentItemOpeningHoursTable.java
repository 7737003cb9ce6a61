package de.norvifen.kiosk.database.table;

import android.database.sqlite.SQLiteDatabase;

import de.norvifen.kiosk.database.DatabaseUtil;

import java.util.Arrays;

/**
 * Table "contentitemopeninghours" of the cached content item opening hours. _id holds the server
 * id. Friday's second closing time is stored in "fridayfo2", the column name the model uses. The
 * next sync refills the table, so on any version change, up or down, it is dropped and created
 * anew.
 */
public class ContentItemOpeningHoursTable {

	private static final String TABLE = "contentitemopeninghours";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DatabaseUtil.generateCreateStatement(TABLE, Arrays.asList(
				"_id INTEGER PRIMARY KEY",
				"contentitemid INTEGER",
				"startdate INTEGER",
				"enddate INTEGER",
				"mondayfrom1 INTEGER",
				"mondayto1 INTEGER",
				"mondayfrom2 INTEGER",
				"mondayto2 INTEGER",
				"mondayoff INTEGER",
				"tuesdayfrom1 INTEGER",
				"tuesdayto1 INTEGER",
				"tuesdayfrom2 INTEGER",
				"tuesdayto2 INTEGER",
				"tuesdayoff INTEGER",
				"wednesdayfrom1 INTEGER",
				"wednesdayto1 INTEGER",
				"wednesdayfrom2 INTEGER",
				"wednesdayto2 INTEGER",
				"wednesdayoff INTEGER",
				"thursdayfrom1 INTEGER",
				"thursdayto1 INTEGER",
				"thursdayfrom2 INTEGER",
				"thursdayto2 INTEGER",
				"thursdayoff INTEGER",
				"fridayfrom1 INTEGER",
				"fridayto1 INTEGER",
				"fridayfrom2 INTEGER",
				"fridayfo2 INTEGER",
				"fridayoff INTEGER",
				"saturdayfrom1 INTEGER",
				"saturdayto1 INTEGER",
				"saturdayfrom2 INTEGER",
				"saturdayto2 INTEGER",
				"saturdayoff INTEGER",
				"sundayfrom1 INTEGER",
				"sundayto1 INTEGER",
				"sundayfrom2 INTEGER",
				"sundayto2 INTEGER",
				"sundayoff INTEGER",
				"appointments INTEGER")));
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
