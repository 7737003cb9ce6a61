package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Synced travel duration type, shaped like TravelType. It has no accessors; its fields are filled only
 * through the Gson and Column mappings.
 */
public class TravelDurationType extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	private String uuid;

	@SerializedName("DisplayName")
	@Column("name")
	@Translatable
	private String name;
}
