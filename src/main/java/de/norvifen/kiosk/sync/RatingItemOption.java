/*
 * Holds one answer choice of a rating item and links back to that item through ratingItemUuid. The
 * fields are package-private and are reached through getters and setters.
 */
package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

public class RatingItemOption extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	String uuid;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	String name;

	/**
	 * Mapped to a column but, unlike uuid and name, given no JSON key of its own.
	 */
	@Column("ratingitemuuid")
	String ratingItemUuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRatingItemUuid() {
		return ratingItemUuid;
	}

	public void setRatingItemUuid(String ratingItemUuid) {
		this.ratingItemUuid = ratingItemUuid;
	}

	@Override
	public String toString() {
		return "RatingItemOption{" +
				"id=" + id +
				", uuid='" + uuid + '\'' +
				", name='" + name + '\'' +
				", ratingItemUuid='" + ratingItemUuid + '\'' +
				'}';
	}
}
