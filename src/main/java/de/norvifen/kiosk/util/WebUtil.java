package de.norvifen.kiosk.util;

public class WebUtil {
	private static final String DEFAULT_PROTOCOL = "http://";

	/**
	 * Puts "http://" in front of an address that names no protocol, e.g. "google.com" becomes
	 * "http://google.com". An address with a protocol comes back unchanged.
	 */
	public static String addDefaultProtocolToUrl(String url) {
		if (url.contains("://")) {
			return url;
		}
		return DEFAULT_PROTOCOL + url;
	}
}
