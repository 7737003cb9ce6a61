/*
 * Looks up a cached image by hash through the media content provider and folds every matching row
 * into one Image. init must run first to set the static resolver; otherwise getImage throws a
 * NullPointerException.
 */
package de.norvifen.kiosk.database;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.annimon.stream.Optional;

import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.sync.Image;

public class DatabaseAccessUtil {

	private static ContentResolver resolver;

	public static void init(Context context) {
		resolver = context.getContentResolver();
	}

	public static Image getImage(String hash) {
		return Optional
				.ofNullable(
						resolver.query(CacheDataProvider.URI_MEDIA, new String[] {
								"_id",
								"hash",
								"filename",
								"width",
								"height",
								"contenttype"
						}, "hash=?", new String[] { hash }, null)
				).filter(cursor -> {
					// With no rows the cursor is closed here and the filter fails, so map never
					// runs and getImage returns null.
					if (cursor.moveToFirst()) {
						return true;
					}
					cursor.close();
					return false;
				}).map(cursor -> {
					// Hash and content type come from the first row only; the do-while then visits
					// every row, starting with that same first row.
					Image image = new Image(cursor.getString(cursor.getColumnIndex("hash")));
					image.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));

					do {
						String filename = cursor.getString(cursor.getColumnIndex("filename"));
						int widthIndex = cursor.getColumnIndex("width");
						int heightIndex = cursor.getColumnIndex("height");

						// A row lacking either dimension sets the plain filename; a row with both
						// adds a sized variant, e.g. a 400 by 300 row calls addFilename(filename,
						// 400, 300).
						if (cursor.isNull(widthIndex) || cursor.isNull(heightIndex)) {
							image.setFilename(filename);
						}else{
							image.addFilename(filename, cursor.getInt(widthIndex), cursor.getInt(heightIndex));
						}

					} while (cursor.moveToNext());

					cursor.close();

					return image;
				}).orElse(null);
	}

}
