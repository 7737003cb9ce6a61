/*
 * Holds one bookable product as read from JSON and stored in a table row, and passes it between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must use the same
 * field order. Null numbers are written as 0 and null dates and times as empty strings.
 */
package de.norvifen.kiosk.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class Product extends BaseElement implements Parcelable {

	@SerializedName("Uuid")
	@Column("uuid")
	public String uuid;

	/**
	 * These two links have no JSON or column mapping and are not written to the parcel, so a
	 * Product rebuilt from a parcel has both null.
	 */
	public Long contentId = null;
	public Long messageId = null;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	public String name;

	@SerializedName("Code")
	@Column("code")
	public String code;

	@SerializedName("ProductTypeId")
	@Column("typeid")
	public long productTypeId;

	@SerializedName("Amount")
	@Column("amount")
	public Integer amount;

	@SerializedName("GrossPrice")
	@Column("grossprice")
	public Double grossPrice;

	@SerializedName("TimeFrom")
	@Column("timefrom")
	public LocalTime timeFrom;

	@SerializedName("Date")
	@Column("date")
	public LocalDate date;

	@SerializedName("SelectDateSpan")
	@Column("selectdatespan")
	public boolean selectDateSpan;

	@SerializedName("Purchase")
	@Column("purchase")
	public boolean purchase;

	public Product() {
	}

	protected Product(Parcel in) {
		name = in.readString();
		code = in.readString();
		productTypeId = in.readLong();
		// writeToParcel stores a null amount as 0, so after a round trip amount is 0, not null. In
		// the same way a null grossPrice comes back as 0.0.
		amount = in.readInt();
		grossPrice = in.readDouble();
		// an empty string stands for a missing value (see writeToParcel)
		String timeFromString = in.readString();
		// Joda parses the ISO text that toString wrote, for example 14:30:00.000 for a time.
		timeFrom = timeFromString == null || timeFromString.isEmpty() ? null : LocalTime.parse(timeFromString);
		String dateString = in.readString();
		date = dateString == null || dateString.isEmpty() ? null : LocalDate.parse(dateString);
		// Any nonzero byte reads as true, and writeToParcel writes 1 or 0.
		selectDateSpan = in.readByte() != 0;
		purchase = in.readByte() != 0;
	}

	@Override
	public String toString() {
		return "Product{" +
				"id=" + id +
				", name='" + name + '\'' +
				", code='" + code + '\'' +
				", productTypeId=" + productTypeId +
				", amount=" + amount +
				", grossPrice=" + grossPrice +
				", timeFrom=" + timeFrom +
				", date=" + date +
				", selectDateSpan=" + selectDateSpan +
				", purchase=" + purchase +
				", contentId=" + contentId +
				", messageId=" + messageId +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(code);
		dest.writeLong(productTypeId);
		dest.writeInt(amount != null ? amount : 0);
		dest.writeDouble(grossPrice != null ? grossPrice : 0);
		dest.writeString(timeFrom != null ? timeFrom.toString() : "");
		dest.writeString(date != null ? date.toString() : "");
		dest.writeByte((byte) (selectDateSpan ? 1 : 0));
		dest.writeByte((byte) (purchase ? 1 : 0));
	}

	public static final Creator<Product> CREATOR = new Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			return new Product(in);
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
