/*
 * Wraps a DatabaseHelper to read the _id values of any table and offers a static builder for
 * CREATE TABLE statements from column definitions.
 */
package de.norvifen.kiosk.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import de.norvifen.kiosk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUtil {

	private static final String TAG = LogUtils.makeLogTag(DatabaseUtil.class);

	public static final String UUID = "uuid";

	private DatabaseHelper dbHelper;

	public DatabaseUtil(Context context) {
		this.dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Joins the column definitions with a comma and a space, e.g. table t with ["_id INTEGER",
	 * "name TEXT"] gives CREATE TABLE t(_id INTEGER, name TEXT).
	 */
	public static String generateCreateStatement(String tableName, List<String> tableColumns) {
		return String.format("CREATE TABLE %s(%s)",
						tableName,
						Stream.of(tableColumns).collect(Collectors.joining(", "))
		);
	}

	/**
	 * Returns distinct _id values, since the query passes true for distinct; an empty or null
	 * cursor gives an empty list, never null.
	 */
	public List<Long> selectIds(String tablename) {
		List<Long> result = new ArrayList<>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(true, tablename, new String[] {"_id"}, null, null, null, null, null, null);

		if (cursor != null) {
			// moveToFirst reads the first row before the loop advances, so each row is added
			// exactly once.
			if (cursor.moveToFirst()) {
				result.add(cursor.getLong(0));
				while (cursor.moveToNext()) {
					result.add(cursor.getLong(0));
				}
			}

			cursor.close();
		}

		return result;
	}
}
