package de.norvifen.kiosk.util;

/**
 * Helper class for building log tags
 */
public class LogUtils {
    private LogUtils() {
    }

    private static final String LOG_PREFIX = "IQT ";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    /**
     * Logcat tags are limited to 23 characters on older Android. After the 4-character prefix, 19
     * remain.
     */
    private static final int MAX_LOG_TAG_LENGTH = 23;
    
    // maximum length left for the tag after the prefix
    private static final int AVAILABLE_TAG_LENGTH = MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH;

	public static String makeLogTag(String name) {
		if (name.length() > AVAILABLE_TAG_LENGTH) {
			// Long names are cut to 18 characters, so a 25-character name gives a 22-character
			// tag.
			return LOG_PREFIX + name.substring(0, AVAILABLE_TAG_LENGTH - 1);
		}

		return LOG_PREFIX + name;
	}

    /**
     * WARNING: Don't call this when obfuscating code with Proguard!
     */
    public static String makeLogTag(Class cls) {
    	return makeLogTag(cls.getSimpleName());
    }
}
