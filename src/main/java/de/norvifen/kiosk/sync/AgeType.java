package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * A synced category defined by an age range. It has no accessors; its fields are filled only
 * through the Gson and Column mappings. The name is marked for translation.
 */
public class AgeType extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	private String uuid;

	@SerializedName("DisplayName")
	@Column("name")
	@Translatable
	private String name;

	/**
	 * Boxed, so a bound missing from the data stays null instead of becoming 0.
	 */
	@SerializedName("AgeFrom")
	@Column("agefrom")
	private Integer ageFrom;

	@SerializedName("AgeTo")
	@Column("ageto")
	private Integer ageTo;
}
