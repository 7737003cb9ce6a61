package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * Synced salutation with the gender it addresses. It has no accessors; its fields are filled only
 * through the Gson and Column mappings. The gender is read and stored by its id (1 to 3).
 */
public class Salutation extends BaseElement {

	@SerializedName("Uuid")
	@Column("uuid")
	private String uuid;

	@SerializedName("DisplayName")
	@Column("name")
	@Translatable
	private String name;

	@SerializedName("Gender")
	@Column("gender")
	private Gender gender;
}
