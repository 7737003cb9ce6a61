/*
 * Checks that DatabaseHelper rebuilds an existing cache to the layout a new install gets, whether
 * the stored version is older or newer. A reference schema is captured from an in-memory database
 * first. Then the file database is given stale tables and a foreign version, and it is reopened
 * through the helper.
 */
package de.norvifen.kiosk.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * A cache of version 12 (upgrade) or 14 (downgrade) whose every table has an outdated layout is opened at
	 * version 13 with each table exactly as a new install creates it.
	 */
	@Test
	public void upgradeAndDowngradeLeaveTheCreatedSchema() {
		Context context = RuntimeEnvironment.getApplication();
		// In memory, so capturing the reference schema never touches the file the helper opens
		// below.
		SQLiteDatabase fresh = SQLiteDatabase.create(null);
		new DatabaseHelper(context).onCreate(fresh);
		Map<String, String> created = schema(fresh);
		fresh.close();

		for (int version : new int[]{12, 14}) {
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(new DatabaseHelper(context).getDatabaseName()), null);
			for (String table : created.keySet()) {
				// Each table keeps its name but gets one bogus column, so any table left unrebuilt
				// would show a different CREATE statement.
				old.execSQL("DROP TABLE IF EXISTS " + table);
				old.execSQL("CREATE TABLE " + table + "(stale TEXT)");
			}
			// When the helper opens at 13, version 12 leads to an upgrade and 14 to a downgrade.
			old.setVersion(version);
			old.close();

			SQLiteDatabase database = new DatabaseHelper(context).getWritableDatabase();
			assertEquals(13, database.getVersion());
			assertEquals(created, schema(database));
			database.close();
		}
	}

	private static Map<String, String> schema(SQLiteDatabase database) {
		Map<String, String> schema = new TreeMap<>();
		// sqlite and android tables are left out because onCreate does not create them.
		try (Cursor cursor = database.rawQuery(
				"SELECT name, sql FROM sqlite_master WHERE type=? AND name NOT LIKE ? AND name NOT LIKE ?",
				new String[]{"table", "sqlite%", "android%"})) {
			while (cursor.moveToNext()) {
				// The TreeMap orders entries by table name, so the two maps compare equal whatever
				// order the rows come in.
				schema.put(cursor.getString(0), cursor.getString(1));
			}
		}
		return schema;
	}
}
