/*
 * Describes one content entry, such as a product, website, PDF or map, filled by Gson from JSON
 * and by MicroOrm from database columns, and passed between Android components as a Parcelable.
 * The protected Parcel constructor and writeToParcel must read and write the same fields in the
 * same order, because a Parcel carries no field names. Nullable numbers and booleans travel as
 * marker primitives, and dates and times travel as strings, so both sides must agree on each
 * encoding. CREATOR is how Android rebuilds instances through that constructor.
 */
package de.norvifen.kiosk.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.annimon.stream.Stream;
import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class ContentItem extends BaseElement implements Parcelable {

	/**
	 * Numeric type ids of content entries; each constant keeps the id it was declared with, and
	 * that id is what the parcel stores.
	 */
	public enum ContentType {

		DEFAULT(1),

		PRODUCT(2),

		WEBSITE(3),

		PDF(4),

		CHAT(5),

		RATING(6),

		TAXI(7),

		GREETING_CARD(8),

		NEWSLETTER(9),

		APP(10),

		IMAGE_GALLERY(11),

		ROOM_CONTROL(12),

		QR_CODE(13),

		QUICK_FEEDBACK(14),

		YOUTH_PROTECTION_BROWSER(15),

		MAP(16),
		;

		private int id;

		ContentType(int id) {
			this.id = id;
		}

		/**
		 * Scans the constants in declaration order and returns the first one whose id matches, or
		 * null when none matches. For example, 4 gives PDF, while the Integer.MIN_VALUE written
		 * for a null type gives null.
		 */
		public static ContentType getById(int idValue) {
			return Stream.of(values())
					.filter(type -> type.getId() == idValue)
					.findFirst()
					.orElse(null);
		}

		public int getId() {
			return id;
		}
	}

	@SerializedName("Name")
	@Column("name")
	@Translatable
	public String name;

	@SerializedName("GeoContentTypeId")
	@Column("typeid")
	public ContentType contentType;

	/**
	 * A primitive long, so it reads 0 rather than null when no value was supplied.
	 */
	@SerializedName("CategoryId")
	@Column("categoryid")
	public long categoryId;

	@SerializedName("Street")
	@Column("street")
	public String street;

	@SerializedName("PostalCode")
	@Column("postalcode")
	public String postalCode;

	@SerializedName("City")
	@Column("city")
	public String city;

	@SerializedName("Phone")
	@Column("phone")
	public String phone;

	@SerializedName("Fax")
	@Column("fax")
	public String fax;

	@SerializedName("Cell")
	@Column("cell")
	public String cell;

	@SerializedName("Email")
	@Column("email")
	public String email;

	@SerializedName("Website")
	@Column("website")
	@Translatable
	public String website;

	@SerializedName("Contact")
	@Column("contact")
	public String contact;

	@SerializedName("Text")
	@Column("text")
	@Translatable
	public String text;

	/**
	 * Joda local dates and times carry no time zone; the parcel stores them as their toString
	 * text.
	 */
	@SerializedName("StartDate")
	@Column("startdate")
	public LocalDate startDate;

	@SerializedName("EndDate")
	@Column("enddate")
	public LocalDate endDate;

	@SerializedName("StartTime")
	@Column("starttime")
	public LocalTime startTime;

	@SerializedName("EndTime")
	@Column("endtime")
	public LocalTime endTime;

	@SerializedName("ValidFrom")
	@Column("validfrom")
	public LocalDate validFrom;

	@SerializedName("ValidTo")
	@Column("validto")
	public LocalDate validTo;

	@SerializedName("Latitude")
	@Column("latitude")
	public Double latitude;

	@SerializedName("Longitude")
	@Column("longitude")
	public Double longitude;

	// Stored locally, not part of API
	@Column("distance")
	public Double distance;

	@SerializedName("AppName")
	@Column("appname")
	public String appName;

	@SerializedName("NewsletterListId")
	@Column("newsletterlistid")
	public Integer newsletterListId;

	@SerializedName("QuestionnaireId")
	@Column("questionnaireid")
	public Integer questionnaireId;

	/**
	 * Boxed so it can be true, false or unknown (null); the parcel encodes the three states as 1,
	 * 0 and -1.
	 */
	@SerializedName("NativeAllowed")
	@Column("nativeallowed")
	public Boolean nativeAllowed;

	@SerializedName("Sequence")
	@Column("sequence")
	public Integer sequence;

	@SerializedName("ImageHash")
	@Column("imagehash")
	public String imageHash;

	/**
	 * Not part of API.
	 */
	public String imageFile;

	@SerializedName("DocumentHash")
	@Column("documenthash")
	@Translatable
	public String documentHash;

	/**
	 * Not part of API.
	 */
	public String documentFile;

	/**
	 * Leaves every declared field at its Java default: null for objects and 0 for categoryId.
	 */
	public ContentItem() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; moving or dropping one read
	 * shifts every later value onto the wrong field.
	 */
	protected ContentItem(Parcel in) {
		this.setId(in.readLong());

		this.name = in.readString();
		this.contentType = ContentType.getById(in.readInt());
		this.categoryId = in.readLong();

		this.street = in.readString();
		this.postalCode = in.readString();
		this.city = in.readString();
		this.phone = in.readString();
		this.fax = in.readString();
		this.cell = in.readString();
		this.email = in.readString();
		this.website = in.readString();
		this.contact = in.readString();
		this.text = in.readString();

		// A null string means the field was null on the writing side; otherwise the ISO text
		// produced by toString is parsed back with LocalDate.parse.
		String startDateString = in.readString();
		this.startDate = startDateString != null ? LocalDate.parse(startDateString) : null;

		String endDateString = in.readString();
		this.endDate = endDateString != null ? LocalDate.parse(endDateString) : null;

		// Times use the same null-or-text scheme, parsed with LocalTime.parse.
		String startTimeString = in.readString();
		this.startTime = startTimeString != null ? LocalTime.parse(startTimeString) : null;

		String endTimeString = in.readString();
		this.endTime = endTimeString != null ? LocalTime.parse(endTimeString) : null;

		String validFromString = in.readString();
		this.validFrom = validFromString != null ? LocalDate.parse(validFromString) : null;

		String validToString = in.readString();
		this.validTo = validToString != null ? LocalDate.parse(validToString) : null;

		// NEGATIVE_INFINITY / MIN_VALUE / -1 mark null values in the parcel
		double tmpLatitude = in.readDouble();
		this.latitude = tmpLatitude == Double.NEGATIVE_INFINITY ? null : tmpLatitude;

		double tmpLongitude = in.readDouble();
		this.longitude = tmpLongitude == Double.NEGATIVE_INFINITY ? null : tmpLongitude;

		double tmpDistance = in.readDouble();
		this.distance = tmpDistance == Double.NEGATIVE_INFINITY ? null : tmpDistance;

		this.appName = in.readString();
		int newsletterId = in.readInt();
		this.newsletterListId = newsletterId == Integer.MIN_VALUE ? null : newsletterId;
		int questionnaireId = in.readInt();
		this.questionnaireId = questionnaireId == Integer.MIN_VALUE ? null : questionnaireId;
		int nativeAllowed = in.readInt();
		// Decodes the three-state flag: -1 gives null, 1 gives true, and any other value, normally
		// 0, gives false.
		this.nativeAllowed = nativeAllowed == -1 ? null : nativeAllowed == 1;
		int sequence = in.readInt();
		this.sequence = sequence == Integer.MIN_VALUE ? null : sequence;

		this.imageHash = in.readString();
		this.imageFile = in.readString();

		this.documentHash = in.readString();
		this.documentFile = in.readString();
	}

	@Override
	public String toString() {
		// Strips line-feed characters from text so the item logs on one line; the other fields
		// print as they are.
		return "ContentItem{" +
				"id=" + id +
				", name='" + name + '\'' +
				", contentType=" + contentType +
				", categoryId=" + categoryId +
				", street='" + street + '\'' +
				", postalCode='" + postalCode + '\'' +
				", city='" + city + '\'' +
				", phone='" + phone + '\'' +
				", fax='" + fax + '\'' +
				", cell='" + cell + '\'' +
				", email='" + email + '\'' +
				", website='" + website + '\'' +
				", contact='" + contact + '\'' +
				", text='" + (text != null ? text.replaceAll("\n", "") : text) + '\'' +
				", startDate=" + startDate +
				", endDate=" + endDate +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", validFrom=" + validFrom +
				", validTo=" + validTo +
				", latitude=" + latitude +
				", longitude=" + longitude +
				", distance=" + distance +
				", appName='" + appName + '\'' +
				", newsletterListId=" + newsletterListId +
				", questionnaireId=" + questionnaireId +
				", nativeAllowed=" + nativeAllowed +
				", sequence=" + sequence +
				", imageHash='" + imageHash + '\'' +
				", imageFile='" + imageFile + '\'' +
				", documentHash='" + documentHash + '\'' +
				", documentFile='" + documentFile + '\'' +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the id first, then every field in the order the Parcel constructor reads them.
		dest.writeLong(this.getId());

		dest.writeString(this.name);
		// A null type is written as Integer.MIN_VALUE, which no constant uses, so getById turns it
		// back into null.
		dest.writeInt(this.contentType != null ? this.contentType.getId() : Integer.MIN_VALUE);
		dest.writeLong(this.categoryId);

		dest.writeString(this.street);
		dest.writeString(this.postalCode);
		dest.writeString(this.city);
		dest.writeString(this.phone);
		dest.writeString(this.fax);
		dest.writeString(this.cell);
		dest.writeString(this.email);
		dest.writeString(this.website);
		dest.writeString(this.contact);
		dest.writeString(this.text);

		// Dates and times are written as their toString text, or as a null string when unset.
		dest.writeString(this.startDate != null ? this.startDate.toString() : null);
		dest.writeString(this.endDate != null ? this.endDate.toString() : null);
		dest.writeString(this.startTime != null ? this.startTime.toString() : null);
		dest.writeString(this.endTime != null ? this.endTime.toString() : null);

		dest.writeString(this.validFrom != null ? this.validFrom.toString() : null);
		dest.writeString(this.validTo != null ? this.validTo.toString() : null);

		// Each present Double is unboxed as is; a missing one is written as NEGATIVE_INFINITY for
		// the reader to turn back into null.
		dest.writeDouble(this.latitude != null ? this.latitude : Double.NEGATIVE_INFINITY);
		dest.writeDouble(this.longitude != null ? this.longitude : Double.NEGATIVE_INFINITY);
		dest.writeDouble(this.distance != null ? this.distance : Double.NEGATIVE_INFINITY);

		dest.writeString(this.appName);
		// Missing Integers become Integer.MIN_VALUE, which matches the checks in the Parcel
		// constructor.
		dest.writeInt(this.newsletterListId != null ? this.newsletterListId : Integer.MIN_VALUE);
		dest.writeInt(this.questionnaireId != null ? this.questionnaireId : Integer.MIN_VALUE);
		// This nested ternary writes -1 for null, 1 for true and 0 for false.
		dest.writeInt(this.nativeAllowed != null ? this.nativeAllowed ? 1 : 0 : -1);
		dest.writeInt(this.sequence != null ? this.sequence : Integer.MIN_VALUE);

		// Strings need no marker, because Parcel.writeString accepts null and readString returns
		// it.
		dest.writeString(this.imageHash);
		dest.writeString(this.imageFile);
		dest.writeString(this.documentHash);
		dest.writeString(this.documentFile);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors or other special objects are written into the
		// parcel.
		return 0;
	}

	/**
	 * Android looks up this static CREATOR field to unmarshal the class. createFromParcel
	 * delegates to the protected constructor, and newArray returns an array of nulls of the
	 * requested size.
	 */
	public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
		@Override
		public ContentItem createFromParcel(Parcel in) {
			return new ContentItem(in);
		}

		@Override
		public ContentItem[] newArray(int size) {
			return new ContentItem[size];
		}
	};
}
