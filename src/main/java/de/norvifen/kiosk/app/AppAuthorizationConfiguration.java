package de.norvifen.kiosk.app;

import com.google.gson.annotations.SerializedName;

/**
 * One package the server allows in the foreground.
 */
public class AppAuthorizationConfiguration {

	@SerializedName("PackageName")
	private String packageName;

	public String getPackageName() {
		return packageName;
	}
}
