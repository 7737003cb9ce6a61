package de.norvifen.kiosk.sync;

import com.google.gson.annotations.SerializedName;

import de.norvifen.kiosk.annotation.Translatable;

import org.chalup.microorm.annotations.Column;

/**
 * A language the content is offered in. The code is matched against the device language and sent,
 * lower-cased, as Accept-Language. The cache shows each name translated into its own language.
 */
public class Language extends BaseElement {

	@SerializedName("Code")
	@Column("code")
	public String code;

	@SerializedName("Name")
	@Column("name")
	@Translatable
	public String name;
}
