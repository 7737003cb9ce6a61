package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

/**
 * How long one allowed package may stay in the foreground. Timeout is in seconds and boxed, so an
 * absent key stays null.
 */
public class ApplicationConfiguration {

	@SerializedName("PackageName")
	private String packageName;

	@SerializedName("Timeout")
	private Integer timeout;

	public String getPackageName() {
		return packageName;
	}

	public Integer getTimeout() {
		return timeout;
	}
}
