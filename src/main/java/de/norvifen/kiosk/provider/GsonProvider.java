/*
 * Holds one shared Gson instance for reading and writing the app's JSON. The instance is built on
 * first use with Joda-Time and enum adapters registered. The enum types arrive as integer ids and
 * are turned back into constants through each type's getById lookup. Local date and time values
 * are read with fixed patterns. LocalDateTime has a fallback to full ISO timestamps, and plain
 * Dates are read through Joda's ISO parser.
 */
package de.norvifen.kiosk.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.norvifen.kiosk.sync.ContentItem;
import de.norvifen.kiosk.sync.Gender;
import de.norvifen.kiosk.sync.MenuItem;
import de.norvifen.kiosk.sync.RatingItemType;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class GsonProvider {
	
	/**
	 * Cached instance; null until the first get() call builds it.
	 */
	private static Gson gson;
	
	/**
	 * Builds the Gson on the first call and returns that same instance on every later call.
	 * DateDeserializer only reads, so writing a java.util.Date falls to the builder's date format
	 * set below.
	 */
	public static Gson get(){
		if(gson == null){
			gson = new GsonBuilder()
	                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
	                .registerTypeAdapter(Date.class, new DateDeserializer())
	                .registerTypeAdapter(LocalDate.class, new LocalDateDeserializer())
	                .registerTypeAdapter(LocalTime.class, new LocalTimeDeserializer())
	                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
	                .registerTypeAdapter(ContentItem.ContentType.class, new ContentTypeDeserializer())
	    			.registerTypeAdapter(MenuItem.MenuType.class, new MenuTypeDeserializer())
	    			.registerTypeAdapter(MenuItem.MenuItemType.class, new MenuItemTypeDeserializer())
	    			.registerTypeAdapter(Gender.class, new GenderDeserializer())
	    			.registerTypeAdapter(RatingItemType.class, new RatingItemTypeDeserializer())
	    			.create();
		}
		
		return gson;
	}
	
	/**
	 * Reads the gender as a JSON number id, e.g. 2 becomes Gender.getById(2); a value that is not
	 * numeric makes getAsInt throw.
	 */
	private static class GenderDeserializer implements JsonDeserializer<Gender>{
		@Override
		public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return Gender.getById(json.getAsInt());
		}
	}
	
	/**
	 * Same numeric id lookup as GenderDeserializer, for rating item types.
	 */
	private static class RatingItemTypeDeserializer implements JsonDeserializer<RatingItemType>{
		@Override
		public RatingItemType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return RatingItemType.getById(json.getAsInt());
		}
		
	}
	
	/**
	 * Numeric id lookup for menu item types.
	 */
	private static class MenuItemTypeDeserializer implements JsonDeserializer<MenuItem.MenuItemType>{
		@Override
		public MenuItem.MenuItemType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return MenuItem.MenuItemType.getById(json.getAsInt());
		}
	}
	
	/**
	 * Numeric id lookup for menu types.
	 */
	private static class MenuTypeDeserializer implements JsonDeserializer<MenuItem.MenuType>{
		@Override
		public MenuItem.MenuType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return MenuItem.MenuType.getById(json.getAsInt());
		}
	}
	
	/**
	 * Numeric id lookup for content types.
	 */
	private static class ContentTypeDeserializer implements JsonDeserializer<ContentItem.ContentType>{
		@Override
		public ContentItem.ContentType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			return ContentItem.ContentType.getById(json.getAsInt());
		}
	}
	
	/**
	 * Registered as both deserializer and serializer, so LocalDateTime values are written in the
	 * same pattern the first parse branch reads back.
	 */
	private static class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime>, JsonSerializer<LocalDateTime>{
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
		
		/**
		 * Tries the zone-less pattern first. If that fails, it parses full ISO with millis and
		 * offset, normalises to UTC, then shifts to the device zone; e.g. 10:00:00.000+02:00 is
		 * 08:00 UTC and becomes 09:00 on a UTC+1 device.
		 */
		@Override
		public LocalDateTime deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			try{
				return LocalDateTime.parse(json.getAsString(), fmt);
			}catch(Exception e){
				// fall back to full ISO format in UTC, converted to the local zone
				return ISODateTimeFormat.dateTime()
						.withZone(DateTimeZone.UTC)
						.parseDateTime(json.getAsString())
						.withZone(DateTimeZone.getDefault())
						.toLocalDateTime();
			}
		}

		@Override
		public JsonElement serialize(LocalDateTime src, Type typeOfSrc,
				JsonSerializationContext context) {
			// Output has no millis or offset, e.g. 09:30:15 keeps only seconds precision.
			return new JsonPrimitive(src.toString(fmt));
		}

	}
	
	private static class LocalTimeDeserializer implements JsonDeserializer<LocalTime>{
		/**
		 * No fallback here: any string not shaped HH:mm:ss makes parse throw.
		 */
		DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss");

		@Override
		public LocalTime deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			return LocalTime.parse(json.getAsString(), fmt);
		}
	}
	
	private static class LocalDateDeserializer implements JsonDeserializer<LocalDate>{
		/**
		 * The pattern includes a time part, so the input must carry one; the parsed LocalDate
		 * keeps only the date fields.
		 */
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
		
		@Override
		public LocalDate deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			return LocalDate.parse(json.getAsString(), fmt);
		}
	}
	
	private static class DateDeserializer implements JsonDeserializer<Date>{
		@Override
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			// DateTime.parse uses Joda's ISO parser, so an offset in the string is honoured before
			// converting to Date.
			try{
				DateTime date = DateTime.parse(json.getAsString());
				return date.toDate();
			}catch(Exception e){
				// An unparseable value becomes a null field instead of failing the whole document.
				return null;
			}
		}
	}
}
