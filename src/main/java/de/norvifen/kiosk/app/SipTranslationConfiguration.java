/*
 * Gson-mapped holder for a language code and two call information texts, internal and external.
 * The SerializedName annotations bind each field to a capitalized JSON key such as LanguageCode,
 * so renaming a field does not change the JSON. The no-argument constructor lets Gson create an
 * instance before filling fields.
 */
package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

public class SipTranslationConfiguration {

	@SerializedName("InternalCallInformation")
	private String internalCallInformation;

	@SerializedName("ExternalCallInformation")
	private String externalCallInformation;

	@SerializedName("LanguageCode")
	private String languageCode;

	public SipTranslationConfiguration() {
	}

	/**
	 * Argument order is language code, then internal, then external, which differs from the field
	 * declaration order.
	 */
	public SipTranslationConfiguration(String languageCode, String internalCallInformation, String externalCallInformation) {
		this.languageCode = languageCode;
		this.internalCallInformation = internalCallInformation;
		this.externalCallInformation = externalCallInformation;
	}

	public String getInternalCallInformation() {
		return internalCallInformation;
	}

	public void setInternalCallInformation(String internalCallInformation) {
		this.internalCallInformation = internalCallInformation;
	}

	public String getExternalCallInformation() {
		return externalCallInformation;
	}

	public void setExternalCallInformation(String externalCallInformation) {
		this.externalCallInformation = externalCallInformation;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
}
