package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Group of rating items. Items point at it through their ratingitemgroupuuid. It has no accessors;
 * its fields are filled only through the Gson and Column mappings.
 */
public class RatingItemGroup extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	private String uuid;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	private String name;

	@SerializedName("Sequence")
	@Column("sequence")
	private Integer sequence;

	/**
	 * Boxed, so it stays null when the source gives no value.
	 */
	@SerializedName("Enabled")
	@Column("enabled")
	private Boolean enabled;
}
