package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Synced country. It has no accessors; its fields are filled only through the Gson and Column
 * mappings. The cache also translates confirmation type names with this class's translatable
 * columns, so name must stay translatable.
 */
public class Country extends BaseElement {

	@SerializedName("Code")
	@Column("code")
	private String code;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	private String name;

	/**
	 * Boxed, so it stays null when the source gives no value. Stored as 1 or 0.
	 */
	@SerializedName("Enabled")
	@Column("enabled")
	private Boolean enabled;
}
