/*
 * Holds the settings of one product kind as read from JSON and stored in a table row, and passes
 * them between Android components as a Parcelable. The id is written as a long, the name and both
 * captions as strings, and each boolean as one byte. CREATOR rebuilds the object through the
 * Parcel constructor.
 */
package de.norvifen.kiosk.sync;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Settings for one kind of product: which inputs to ask for, how to book, and the button captions.
 */
public class ProductType extends BaseElement implements Parcelable {

	@SerializedName("Name")
	@Column("name")
	@Translatable
	public String name;

	@SerializedName("SelectDate")
	@Column("selectdate")
	public boolean selectDate;

	@SerializedName("SelectAmount")
	@Column("selectamount")
	public boolean selectAmount;

	@SerializedName("SelectTime")
	@Column("selecttime")
	public boolean selectTime;

	@SerializedName("SelectCounterOrder")
	@Column("selectcounterorder")
	public boolean selectCounterOrder;

	/**
	 * This flag belongs to the type. Product has its own purchase field, which is read from its
	 * own row and is not linked to this one.
	 */
	@SerializedName("Purchase")
	@Column("purchase")
	public boolean purchase;

	@SerializedName("Request")
	@Column("request")
	public boolean request;

	@SerializedName("InstantBooking")
	@Column("instantbooking")
	public boolean instantBooking;

	@SerializedName("PurchaseCaption")
	@Column("purchasecaption")
	@Translatable
	public String purchaseCaption;

	@SerializedName("AffirmPurchaseCaption")
	@Column("affirmpurchasecaption")
	@Translatable
	public String affirmPurchaseCaption;

	public ProductType() {
	}

	/**
	 * Read order must follow writeToParcel exactly: id, name, then seven flag bytes, then the two
	 * captions. The flags are all bytes, so swapping two lines on only one side silently swaps
	 * their values with no error.
	 */
	protected ProductType(Parcel in) {
		setId(in.readLong());
		name = in.readString();
		// Any nonzero byte reads as true, and writeToParcel writes 1 or 0.
		selectDate = in.readByte() != 0;
		selectAmount = in.readByte() != 0;
		selectTime = in.readByte() != 0;
		selectCounterOrder = in.readByte() != 0;
		purchase = in.readByte() != 0;
		request = in.readByte() != 0;
		instantBooking = in.readByte() != 0;
		purchaseCaption = in.readString();
		affirmPurchaseCaption = in.readString();
	}

	@Override
	public String toString() {
		return "ProductType{" +
				"id=" + id +
				", name='" + name + '\'' +
				", selectDate=" + selectDate +
				", selectAmount=" + selectAmount +
				", selectTime=" + selectTime +
				", selectCounterOrder=" + selectCounterOrder +
				", purchase=" + purchase +
				", request=" + request +
				", instantBooking=" + instantBooking +
				", purchaseCaption='" + purchaseCaption + '\'' +
				", affirmPurchaseCaption='" + affirmPurchaseCaption + '\'' +
				'}';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The id is written first because the constructor's first step is readLong into setId.
		dest.writeLong(getId());
		dest.writeString(name);
		dest.writeByte((byte) (selectDate ? 1 : 0));
		dest.writeByte((byte) (selectAmount ? 1 : 0));
		dest.writeByte((byte) (selectTime ? 1 : 0));
		dest.writeByte((byte) (selectCounterOrder ? 1 : 0));
		dest.writeByte((byte) (purchase ? 1 : 0));
		dest.writeByte((byte) (request ? 1 : 0));
		dest.writeByte((byte) (instantBooking ? 1 : 0));
		// A caption may be null, since Parcel.writeString accepts null and readString returns it
		// as null.
		dest.writeString(purchaseCaption);
		dest.writeString(affirmPurchaseCaption);

	}

	/**
	 * Android calls createFromParcel to rebuild one object, and newArray to allocate an array of
	 * the given size that starts filled with nulls.
	 */
	public static final Creator<ProductType> CREATOR = new Creator<ProductType>() {
		@Override
		public ProductType createFromParcel(Parcel in) {
			return new ProductType(in);
		}

		@Override
		public ProductType[] newArray(int size) {
			return new ProductType[size];
		}
	};
}
