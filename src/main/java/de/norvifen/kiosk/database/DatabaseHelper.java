/*
 * Opens the app's SQLite database under a fixed name and schema version and hands each lifecycle
 * event to every table class in turn. SQLiteOpenHelper calls onCreate when no database file
 * exists, onUpgrade when the stored version is lower than DATABASE_VERSION and onDowngrade when it
 * is higher. Each table class does its own work in a static method of the same name. All three
 * methods call the same twenty-eight table classes in the same order, so a new table has to be
 * added to each of the three lists.
 */
package de.norvifen.kiosk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.norvifen.kiosk.database.table.AgeTypeTable;
import de.norvifen.kiosk.database.table.ChildCountTypeTable;
import de.norvifen.kiosk.database.table.ConferenceRoomTable;
import de.norvifen.kiosk.database.table.ConferenceScheduleTable;
import de.norvifen.kiosk.database.table.ConferenceTable;
import de.norvifen.kiosk.database.table.ConfirmationTypeTable;
import de.norvifen.kiosk.database.table.ContentItemDocumentTable;
import de.norvifen.kiosk.database.table.ContentItemOpeningHoursTable;
import de.norvifen.kiosk.database.table.ContentItemTable;
import de.norvifen.kiosk.database.table.CountryTable;
import de.norvifen.kiosk.database.table.GreetingCardTemplateTable;
import de.norvifen.kiosk.database.table.HeartbeatTable;
import de.norvifen.kiosk.database.table.LanguageTable;
import de.norvifen.kiosk.database.table.MediaTable;
import de.norvifen.kiosk.database.table.MenuItemTable;
import de.norvifen.kiosk.database.table.MessageTable;
import de.norvifen.kiosk.database.table.ProductAssignmentTable;
import de.norvifen.kiosk.database.table.ProductTable;
import de.norvifen.kiosk.database.table.ProductTypeTable;
import de.norvifen.kiosk.database.table.RatingItemGroupTable;
import de.norvifen.kiosk.database.table.RatingItemOptionTable;
import de.norvifen.kiosk.database.table.RatingItemTable;
import de.norvifen.kiosk.database.table.SalutationTable;
import de.norvifen.kiosk.database.table.ThemeTable;
import de.norvifen.kiosk.database.table.TranslationTable;
import de.norvifen.kiosk.database.table.TravelCompanionTypeTable;
import de.norvifen.kiosk.database.table.TravelDurationTypeTable;
import de.norvifen.kiosk.database.table.TravelTypeTable;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);

	/**
	 * File name of the database in the app's database directory; a different name would open a
	 * fresh empty database and leave the existing file untouched.
	 */
	private static final String DATABASE_NAME = "IQTab";

	/**
	 * Written into the database file on open; raising it makes the next open call onUpgrade with
	 * the stored and new numbers, e.g. (12, 13) on a device whose file is still at 12.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * The null cursor factory selects the default cursors; the helper opens nothing until a
	 * readable or writable database is first requested.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper runs this inside the transaction it opens for a new file, so if any
		// table's creation throws, none of the tables is kept and the next open starts over.
		Log.v(TAG, "onCreate()");

		// Heartbeat comes last here and in both other lifecycle methods; keeping the three lists
		// in the same order makes a missing table easy to spot.
		AgeTypeTable.onCreate(database);
		ChildCountTypeTable.onCreate(database);
		ConferenceRoomTable.onCreate(database);
		ConferenceScheduleTable.onCreate(database);
		ConferenceTable.onCreate(database);
		ConfirmationTypeTable.onCreate(database);
		ContentItemDocumentTable.onCreate(database);
		ContentItemOpeningHoursTable.onCreate(database);
		ContentItemTable.onCreate(database);
		CountryTable.onCreate(database);
		GreetingCardTemplateTable.onCreate(database);
		MediaTable.onCreate(database);
		LanguageTable.onCreate(database);
		MenuItemTable.onCreate(database);
		MessageTable.onCreate(database);
		ProductAssignmentTable.onCreate(database);
		ProductTable.onCreate(database);
		ProductTypeTable.onCreate(database);
		RatingItemGroupTable.onCreate(database);
		RatingItemOptionTable.onCreate(database);
		RatingItemTable.onCreate(database);
		SalutationTable.onCreate(database);
		ThemeTable.onCreate(database);
		TranslationTable.onCreate(database);
		TravelCompanionTypeTable.onCreate(database);
		TravelDurationTypeTable.onCreate(database);
		TravelTypeTable.onCreate(database);
		HeartbeatTable.onCreate(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Logs the stored and target versions, e.g. onUpgrade(12, 13).
		Log.v(TAG, String.format("onUpgrade(%1$d, %2$d)", oldVersion, newVersion));

		// Every table class is called whatever the versions, including classes with nothing to
		// change. Each receives the full range in one call rather than one step at a time, so a
		// jump from 10 to 13 arrives as a single call with (10, 13).
		AgeTypeTable.onUpgrade(database, oldVersion, newVersion);
		ChildCountTypeTable.onUpgrade(database, oldVersion, newVersion);
		ConferenceRoomTable.onUpgrade(database, oldVersion, newVersion);
		ConferenceScheduleTable.onUpgrade(database, oldVersion, newVersion);
		ConferenceTable.onUpgrade(database, oldVersion, newVersion);
		ConfirmationTypeTable.onUpgrade(database, oldVersion, newVersion);
		ContentItemDocumentTable.onUpgrade(database, oldVersion, newVersion);
		ContentItemOpeningHoursTable.onUpgrade(database, oldVersion, newVersion);
		ContentItemTable.onUpgrade(database, oldVersion, newVersion);
		CountryTable.onUpgrade(database, oldVersion, newVersion);
		GreetingCardTemplateTable.onUpgrade(database, oldVersion, newVersion);
		MediaTable.onUpgrade(database, oldVersion, newVersion);
		LanguageTable.onUpgrade(database, oldVersion, newVersion);
		MenuItemTable.onUpgrade(database, oldVersion, newVersion);
		MessageTable.onUpgrade(database, oldVersion, newVersion);
		ProductAssignmentTable.onUpgrade(database, oldVersion, newVersion);
		ProductTable.onUpgrade(database, oldVersion, newVersion);
		ProductTypeTable.onUpgrade(database, oldVersion, newVersion);
		RatingItemGroupTable.onUpgrade(database, oldVersion, newVersion);
		RatingItemOptionTable.onUpgrade(database, oldVersion, newVersion);
		RatingItemTable.onUpgrade(database, oldVersion, newVersion);
		SalutationTable.onUpgrade(database, oldVersion, newVersion);
		ThemeTable.onUpgrade(database, oldVersion, newVersion);
		TranslationTable.onUpgrade(database, oldVersion, newVersion);
		TravelCompanionTypeTable.onUpgrade(database, oldVersion, newVersion);
		TravelDurationTypeTable.onUpgrade(database, oldVersion, newVersion);
		TravelTypeTable.onUpgrade(database, oldVersion, newVersion);
		HeartbeatTable.onUpgrade(database, oldVersion, newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Overriding this replaces SQLiteOpenHelper's default, which throws when the stored
		// version is higher, so a file written by a newer schema is handed to the table classes
		// instead of failing to open.
		Log.v(TAG, String.format("onDowngrade(%1$d, %2$d)", oldVersion, newVersion));

		// As on upgrade, each table class gets the whole range in one call, here with oldVersion
		// above newVersion, e.g. (14, 13) for a file last written at version 14.
		AgeTypeTable.onDowngrade(database, oldVersion, newVersion);
		ChildCountTypeTable.onDowngrade(database, oldVersion, newVersion);
		ConferenceRoomTable.onDowngrade(database, oldVersion, newVersion);
		ConferenceScheduleTable.onDowngrade(database, oldVersion, newVersion);
		ConferenceTable.onDowngrade(database, oldVersion, newVersion);
		ConfirmationTypeTable.onDowngrade(database, oldVersion, newVersion);
		ContentItemDocumentTable.onDowngrade(database, oldVersion, newVersion);
		ContentItemOpeningHoursTable.onDowngrade(database, oldVersion, newVersion);
		ContentItemTable.onDowngrade(database, oldVersion, newVersion);
		CountryTable.onDowngrade(database, oldVersion, newVersion);
		GreetingCardTemplateTable.onDowngrade(database, oldVersion, newVersion);
		MediaTable.onDowngrade(database, oldVersion, newVersion);
		LanguageTable.onDowngrade(database, oldVersion, newVersion);
		MenuItemTable.onDowngrade(database, oldVersion, newVersion);
		MessageTable.onDowngrade(database, oldVersion, newVersion);
		ProductAssignmentTable.onDowngrade(database, oldVersion, newVersion);
		ProductTable.onDowngrade(database, oldVersion, newVersion);
		ProductTypeTable.onDowngrade(database, oldVersion, newVersion);
		RatingItemGroupTable.onDowngrade(database, oldVersion, newVersion);
		RatingItemOptionTable.onDowngrade(database, oldVersion, newVersion);
		RatingItemTable.onDowngrade(database, oldVersion, newVersion);
		SalutationTable.onDowngrade(database, oldVersion, newVersion);
		ThemeTable.onDowngrade(database, oldVersion, newVersion);
		TranslationTable.onDowngrade(database, oldVersion, newVersion);
		TravelCompanionTypeTable.onDowngrade(database, oldVersion, newVersion);
		TravelDurationTypeTable.onDowngrade(database, oldVersion, newVersion);
		TravelTypeTable.onDowngrade(database, oldVersion, newVersion);
		HeartbeatTable.onDowngrade(database, oldVersion, newVersion);
	}
}
