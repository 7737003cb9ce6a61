/*
 * Holds one shared MicroOrm instance that maps objects to and from Android Cursor rows and
 * ContentValues. Adapters are registered for Joda-Time types and the app's id-backed enums. Enums
 * are stored as their integer getId value and rebuilt with getById. Dates and times are stored as
 * epoch milliseconds in the device's default zone. In each adapter a Java null and an SQL NULL map
 * to each other in both directions.
 */
package de.norvifen.kiosk.provider;

import android.content.ContentValues;
import android.database.Cursor;

import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Gender;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.RatingItemType;

import org.chalup.microorm.MicroOrm;
import org.chalup.microorm.TypeAdapter;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class MicroOrmProvider {
	
	/**
	 * Cached instance; null until get() first builds it.
	 */
	private static MicroOrm microOrm;
	/**
	 * Builds on the first call and returns that same instance on every later call.
	 */
	public static MicroOrm get(){
		if(microOrm == null){
			microOrm = new MicroOrm.Builder()
			.registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter())
			.registerTypeAdapter(LocalTime.class, new LocalTimeTypeAdapter())
			.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeTypeAdapter())
			.registerTypeAdapter(ContentItem.ContentType.class, new ContentTypeTypeAdapter())
			.registerTypeAdapter(MenuItem.MenuType.class, new MenuTypeTypeAdapter())
			.registerTypeAdapter(MenuItem.MenuItemType.class, new MenuItemTypeTypeAdapter())
			.registerTypeAdapter(Gender.class, new GenderTypeAdapter())
			.registerTypeAdapter(RatingItemType.class, new RatingItemTypeTypeAdapter())
			.build();
		}
		return microOrm;
	}
	
	/**
	 * Stores the type as its integer id. getColumnIndexOrThrow throws IllegalArgumentException if
	 * the cursor lacks the column, rather than yielding null.
	 */
	private static class RatingItemTypeTypeAdapter implements TypeAdapter<RatingItemType>{

		@Override
		public RatingItemType fromCursor(Cursor c, String columnName) {
			int idx = c.getColumnIndexOrThrow(columnName);
			// The NULL check comes first because getInt on a NULL column would not give a null
			// enum.
			if(!c.isNull(idx)){
				return RatingItemType.getById(c.getInt(idx));
			}else{
				return null;
			}
				
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, RatingItemType itemType) {
			if(itemType != null){
				contentValues.put(columnName, itemType.getId());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Integer-id mapping for Gender, same null handling as the rating adapter.
	 */
	private static class GenderTypeAdapter implements TypeAdapter<Gender>{

		@Override
		public Gender fromCursor(Cursor c, String columnName) {
			int idx = c.getColumnIndexOrThrow(columnName);
			if(!c.isNull(idx)){
				return Gender.getById(c.getInt(idx));
			}else{
				return null;
			}
				
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, Gender gender) {
			if(gender != null){
				contentValues.put(columnName, gender.getId());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Integer-id mapping for menu item types.
	 */
	private static class MenuItemTypeTypeAdapter implements TypeAdapter<MenuItem.MenuItemType>{

		@Override
		public MenuItem.MenuItemType fromCursor(Cursor c, String columnName) {
			int idx = c.getColumnIndexOrThrow(columnName);
			if(!c.isNull(idx)){
				return MenuItem.MenuItemType.getById(c.getInt(idx));
			}else{
				return null;
			}
				
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, MenuItem.MenuItemType menuItemtype) {
			if(menuItemtype != null){
				contentValues.put(columnName, menuItemtype.getId());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Integer-id mapping for menu types.
	 */
	private static class MenuTypeTypeAdapter implements TypeAdapter<MenuItem.MenuType>{

		@Override
		public MenuItem.MenuType fromCursor(Cursor c, String columnName) {
			int idx = c.getColumnIndexOrThrow(columnName);
			if(!c.isNull(idx)){
				return MenuItem.MenuType.getById(c.getInt(idx));
			}else{
				return null;
			}
				
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, MenuItem.MenuType menuType) {
			if(menuType != null){
				contentValues.put(columnName, menuType.getId());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Integer-id mapping for content types.
	 */
	private static class ContentTypeTypeAdapter implements TypeAdapter<ContentItem.ContentType>{

		@Override
		public ContentItem.ContentType fromCursor(Cursor c, String columnName) {
			int idx = c.getColumnIndexOrThrow(columnName);
			if(!c.isNull(idx)){
				return ContentItem.ContentType.getById(c.getInt(idx));
			}else{
				return null;
			}
				
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, ContentItem.ContentType contentType) {
			if(contentType != null){
				contentValues.put(columnName, contentType.getId());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Writes and reads epoch millis through the default zone. For example, 09:00 local on a UTC+1
	 * device is stored as the millis of 08:00 UTC and reads back as 09:00 in that same zone.
	 */
	private static class LocalDateTimeTypeAdapter implements TypeAdapter<LocalDateTime>{

		@Override
		public LocalDateTime fromCursor(Cursor c, String columnName) {
			if(!c.isNull(c.getColumnIndexOrThrow(columnName))){
				// The index is looked up again here; the OrThrow call above already ensured the
				// column exists.
				return new DateTime(c.getLong(c.getColumnIndex(columnName))).toLocalDateTime();
			}else{
				return null;
			}
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, LocalDateTime dateTime) {
			if(dateTime != null){
				contentValues.put(columnName, dateTime.toDateTime().getMillis());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Stores the time as millis of today's date at that time; reading drops the date part and
	 * keeps only the time of day.
	 */
	private static class LocalTimeTypeAdapter implements TypeAdapter<LocalTime>{

		@Override
		public LocalTime fromCursor(Cursor c, String columnName) {
			if(!c.isNull(c.getColumnIndexOrThrow(columnName))){
				return new DateTime(c.getLong(c.getColumnIndex(columnName))).toDateTime().toLocalTime();
			}else{
				return null;
			}
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, LocalTime time) {
			if(time != null){
				// Because the day of writing is baked in, two rows holding equal times but written
				// on different days store different numbers.
				contentValues.put(columnName, time.toDateTimeToday().getMillis());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
	
	/**
	 * Stores the date combined with the current time of day. Reading converts in the default zone
	 * and keeps only the date.
	 */
	private static class LocalDateTypeAdapter implements TypeAdapter<LocalDate>{

		@Override
		public LocalDate fromCursor(Cursor c, String columnName) {
			if(!c.isNull(c.getColumnIndexOrThrow(columnName))){
				return new DateTime(c.getLong(c.getColumnIndex(columnName))).toDateTime().toLocalDate();
			}else{
				return null;
			}
		}

		@Override
		public void toContentValues(ContentValues contentValues,
				String columnName, LocalDate date) {
			if(date != null){
				// The stored millis vary with the time of writing, so equal dates need not hold
				// equal column values.
				contentValues.put(columnName, date.toDateTimeAtCurrentTime().getMillis());
			}else{
				contentValues.putNull(columnName);
			}
		}

	}
}
