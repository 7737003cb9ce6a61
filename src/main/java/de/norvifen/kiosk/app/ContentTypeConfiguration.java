package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

/**
 * The package that opens documents of one content type (e.g. "application/pdf").
 */
public class ContentTypeConfiguration {

	@SerializedName("ContentType")
	private String contentType;

	@SerializedName("PackageName")
	private String packageName;

	public String getContentType() {
		return contentType;
	}

	public String getPackageName() {
		return packageName;
	}
}
