package de.norvifen.kiosk.util;

import android.util.Patterns;

public class ValidationUtil {
	/**
	 * True for a bare host name or IP address such as "google.com", without protocol or path.
	 */
	public static boolean isValidDomain(String domain) {
		return Patterns.DOMAIN_NAME.matcher(domain).matches();
	}
}
