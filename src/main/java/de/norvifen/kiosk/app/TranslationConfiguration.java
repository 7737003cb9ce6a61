package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

/**
 * The name of a speed dial in one language, nested in PhoneSpeedDialConfiguration.
 */
public class TranslationConfiguration {

	@SerializedName("LanguageCode")
	private String languageCode;

	@SerializedName("Name")
	private String name;

	public String getLanguageCode() {
		return languageCode;
	}

	public String getName() {
		return name;
	}
}
