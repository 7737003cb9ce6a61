/*
 * Holds one entry of a rating form as read from JSON and stored in a table row. The fields are
 * package-private, so code outside the package reaches them through the getters and setters. Each
 * item points to its group through ratingItemGroupUuid, has a RatingItemType such as STARS or
 * TEXT, and takes its place in the group from sequence.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class RatingItem extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	String uuid;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	String name;

	@SerializedName("RatingItemGroupUuid")
	@Column("ratingitemgroupuuid")
	String ratingItemGroupUuid;

	/**
	 * The column name here is typeid, not ratingitemtypeid, so queries must use that name.
	 */
	@SerializedName("RatingItemTypeId")
	@Column("typeid")
	RatingItemType ratingItemType;

	/**
	 * Boxed, so a missing sequence stays null instead of 0, and sorting on it must allow for null.
	 */
	@SerializedName("Sequence")
	@Column("sequence")
	Integer sequence;

	/**
	 * Boxed, so the value can be null when none was given. isEnabled returns that null as it is,
	 * and unboxing it in a condition throws NullPointerException.
	 */
	@SerializedName("Enabled")
	@Column("enabled")
	Boolean enabled;

	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRatingItemGroupUuid() {
		return ratingItemGroupUuid;
	}

	public void setRatingItemGroupUuid(String ratingItemGroupUuid) {
		this.ratingItemGroupUuid = ratingItemGroupUuid;
	}

	public RatingItemType getRatingItemType() {
		return ratingItemType;
	}

	public void setRatingItemType(RatingItemType ratingItemType) {
		this.ratingItemType = ratingItemType;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public String toString() {
		return "RatingItem{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", ratingItemGroupUuid='" + ratingItemGroupUuid + '\'' +
				", ratingItemType=" + ratingItemType +
				", sequence=" + sequence +
				", enabled=" + enabled +
				'}';
	}
}
