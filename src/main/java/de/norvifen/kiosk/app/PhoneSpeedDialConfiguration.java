package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One phone speed dial sent by the server. Color is boxed, so an absent key stays null.
 */
public class PhoneSpeedDialConfiguration {

	@SerializedName("Name")
	private String name;

	@SerializedName("Number")
	private String number;

	@SerializedName("Icon")
	private String icon;

	@SerializedName("Symbol")
	private String symbol;

	@SerializedName("Color")
	private Integer color;

	/**
	 * Null when the key is absent.
	 */
	@SerializedName("Translations")
	private List<TranslationConfiguration> translations;

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getIcon() {
		return icon;
	}

	public String getSymbol() {
		return symbol;
	}

	public Integer getColor() {
		return color;
	}

	public List<TranslationConfiguration> getTranslations() {
		return translations;
	}
}
