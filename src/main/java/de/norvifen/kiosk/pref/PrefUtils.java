/*
 * Keeps the kiosk app's settings in the default SharedPreferences behind static typed getters and
 * setters, and pushes some of them on to the system as Wi-Fi networks, stream volumes and screen
 * brightness. init must be called with the app context before any other method, because the lazily
 * created preferences object and the alarm, locale, Wi-Fi, audio and content-resolver calls all
 * use that stored context. Public accessors go through a small set of private typed helpers in
 * which a null boxed value removes the key, so getters can tell unset from stored and then
 * substitute defaults or clamp ranges. Lists such as speed dials and per-language SIP texts are
 * flattened into indexed or language-suffixed keys, and one flag lives only in memory.
 */
package de.norvifen.kiosk.pref;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import de.norvifen.kiosk.app.AppAuthorizationConfiguration;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.app.AudioConfiguration;
import de.norvifen.kiosk.app.PhoneSpeedDialConfiguration;
import de.norvifen.kiosk.app.SipTranslationConfiguration;
import de.norvifen.kiosk.app.TranslationConfiguration;
import de.norvifen.kiosk.app.WifiConfiguration;
import de.norvifen.kiosk.io.rest.response.PhoneSpeedDialResponse;
import de.norvifen.kiosk.provider.CacheDataProvider;
import de.norvifen.kiosk.sync.UserProfile;
import de.norvifen.kiosk.ui.ThemeColor;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static-only holder: all state sits in the static fields below, so every caller in the process
 * shares one preferences handle and one context.
 */
public class PrefUtils {

	/**
	 * Key strings are the names under which values sit in the preferences file; changing one makes
	 * values stored under the old name unreachable, and the getters then fall back to their
	 * defaults.
	 */
	private static final String PREF_USE_WHITELIST = "pref_general_use_whitelist";
	private static final String PREF_TERMS_ACCEPTED = "pref_terms_accepted";
	private static final String PREF_NATIVE = "pref_native";
	private static final String PREF_BOOTED = "pref_booted";
	private static final String PREF_TEST = "pref_test";
	private static final String PREF_DOZE_MODE_DISABLED = "pref_doze_mode_disabled";
	private static final String PREF_KEY_SOUND_DISABLED = "pref_key_sound_disabled";
	private static final String PREF_PHONE_VOLUME = "pref_phone_volume";
	private static final String PREF_PHONE_MICROPHONE_GAIN = "pref_phone_microphone_gain";
	private static final String PREF_HIDE_SYSTEMNAVIGATION = "pref_hide_systemnavigation";
	private static final String PREF_HIDE_SYSTEMNAVIGATION_ON_WEBSITES = "pref_hide_systemnavigation_on_websites";
	private static final String PREF_SHOW_BROWSER_URL = "pref_show_browser_url";
	private static final String PREF_RECONNECT_WIFI = "pref_reconnect_wifi";

	private static final String PREF_DISPLAY_KEEP_ON_DARKSCREEN = "pref_screen_always_on_darkscreen";
	private static final String PREF_DISPLAY_KEEP_ON_POWERDEPENDENT = "pref_display_keep_on_powerdependent";
	private static final String PREF_DISPLAY_KEEP_ON = "pref_screen_always_on";
	private static final String PREF_DISPLAY_KICK_BACK = "pref_screen_kick_back_to_live";
	private static final String PREF_DISPLAY_AUTO_SLEEP = "pref_screen_auto_off";
	private static final String PREF_SCREEN_OFF_TIME = "pref_screen_auto_off_time";
	private static final String PREF_SCREEN_ON_TIME = "pref_screen_auto_on_time";

	private static final String PREF_UI_THEME = "pref_ui_theme";
	private static final String PREF_UI_PROGRESSBAR = "pref_theme_progressbar";
	private static final String PREF_UI_CONTROLS = "pref_ui_controls";
	/**
	 * Public, unlike most keys here, so other code can refer to this key directly;
	 * isScreenShotAllowed and setIsScreenshotAllowed store it as a boolean that reads false until
	 * written.
	 */
	public static final String PREF_UI_SCREENSHOT = "pref_ui_screenshot";
	private static final String PREF_UI_VOLUME = "pref_ui_volume";

	private static final String PREF_KIOSK_MODE = "pref_kiosk_mode";
	private static final String PREF_UI_ZOOM_GESTURE = "pref_ui_zoom_gesture";
	private static final String PREF_FIRST_STEPS = "pref_finished_first_steps";
	private static final String PREF_GENERAL_TIMEOUT_INTERVAL = "pref_general_timeout_interval";
	private static final String PREF_SYNC_URL = "pref_sync_url";
	private static final String PREF_ERROR_URL = "pref_error_url";
	private static final String PREF_MONITORING_URL = "pref_monitoring_url";
	private static final String PREF_CODE = "pref_code";
	private static final String PREF_HEART_BEAT_INTERVAL = "pref_heart_beat_interval";
	private static final String PREF_CONFIG_INTERVAL = "pref_config_interval";
	private static final String PREF_EXIT_PASSWORD = "pref_exit_password";
	private static final String PREF_SCREEN_ORIENTATION = "pref_screen_orientation";
	private static final String PREF_DAYDREAM = "pref_daydream";
	private static final String PREF_DAYDREAM_DEPENDS_ON_POWER = "pref_daydream_depends_on_power";
	private static final String PREF_BROWSER_ENGINE = "pref_browser_engine";
	private static final String PREF_DEFAULT_LAUNCHER = "pref_default_launcher";
	private static final String PREF_USER_AGENT = "pref_user_agent";
	private static final String PREF_RESTARTTIME = "pref_restarttime";
	private static final String PREF_ALARMTIME = "pref_alarmtime";
	private static final String PREF_AUTOSTART = "pref_auto_start";
	private static final String PREF_AUTO_CONFIG_UPDATE = "pref_disable_config_update";
	private static final String PREF_REBOOT = "pref_reboot";
	private static final String PREF_DEBUG_SHOW_NOT_ALLOWED_APPS = "pref_debug_show_not_allowed_app";
	private static final String PREF_DEBUG_SHOW_ALL_APPS = "pref_debug_show_all_app";
	private static final String PREF_WHITELISTED_APP = "pref_whitelisted_apps";
	private static final String PREF_DONOTDISTURB = "pref_dnd";
	private static final String PREF_LOGO_DOCUMENT_UUID = "pref_logo_document_uuid";
	private static final String PREF_CHECKINTERNETURL = "pref_checkinterneturl";
	private static final String PREF_HEADSET_PHONE = "pref_headset_phone";

	/**
	 * Speed dials are stored as a count plus one key per field and index, built as base + "_" +
	 * index, with translated names under the name key + "_" + index + "_" + language code; see
	 * setPhoneSpeedDialConfigurations.
	 */
	private static final String PREF_SPEEDDIALS_COUNT = "pref_speeddials_count";
	private static final String PREF_SPEEDDIALS_NAME = "pref_speeddials_name";
	private static final String PREF_SPEEDDIALS_NUMBER = "pref_speeddials_number";
	private static final String PREF_SPEEDDIALS_ICON = "pref_speeddials_icon";
	private static final String PREF_SPEEDDIALS_SYMBOL = "pref_speeddials_symbol";
	private static final String PREF_SPEEDDIALS_COLOR = "pref_speeddials_color";

	private static final String PREF_DISPLAYTYPEID = "pref_displaytypeid";
	private static final String PREF_DEFAULTLANGUAGEID = "pref_defaultlanguageid";
	private static final String PREF_LANGUAGEID = "pref_languageid";
	private static final String PREF_LATITUDE = "pref_latitude";
	private static final String PREF_LONGITUDE = "pref_longitude";
	private static final String PREF_ACCENT_COLOR = "pref_accent_color";
	private static final String PREF_THEME_CODE = "pref_theme_code";
	private static final String PREF_START_PAGE_TILES_PER_ROW = "pref_start_page_tiles_per_row";
	private static final String PREF_LOG_POSITION = "pref_log_position";

	private static final String PREF_BACKGROUND_COLOR1 = "pref_background_color1";
	private static final String PREF_BACKGROUND_COLOR2 = "pref_background_color2";
	private static final String PREF_THEME_IS_DARK = "pref_theme_is_dark";
	private static final String PREF_ROUNDED_CORNERS = "pref_rounded_corners";
	private static final String PREF_ROOM_NAME = "prePREF_SIP_NUMBERf_room_name";
	private static final String PREF_SHOW_ROOM_NAME = "pref_show_room_name";
	/**
	 * Used as a prefix: each package gets its own timeout entry under this string + "_" + package
	 * name.
	 */
	private static final String PREF_APP_TIMEOUT = "pref_app_timeout";
	/**
	 * Used as a prefix: each content type gets its own entry under this string + "_" + content
	 * type.
	 */
	private static final String PREF_CONTENTTYPE_PACKAGENAME = "pref_contenttype_packagename";
	/**
	 * Read back through getScreenTimeoutInSec, which raises every value below 6 to 5.
	 */
	private static final String PREF_SCREEN_TIMEOUT = "pref_screen_timeout_val";
	/**
	 * The user-profile keys are public so other code can address single profile fields;
	 * getUserProfile and setUserProfile read and write all of them together.
	 */
	public static final String PREF_USERPROFILE_DEVICE_UUID = "pref_userprofile_device_uuid";
	public static final String PREF_USERPROFILE_EMAIL = "pref_userprofile_email";
	public static final String PREF_USERPROFILE_FIRST_NAME = "pref_userprofile_first_name";
	public static final String PREF_USERPROFILE_ID = "pref_userprofile_id";
	public static final String PREF_USERPROFILE_IS_ENABLED = "pref_userprofile_is_enabled";
	public static final String PREF_USERPROFILE_IS_ADMIN = "pref_userprofile_is_admin";
	public static final String PREF_USERPROFILE_IS_DEBUG = "pref_userprofile_is_debug";
	public static final String PREF_USERPROFILE_IS_DEMO = "pref_userprofile_is_demo";
	public static final String PREF_USERPROFILE_IS_DEVELOPER = "pref_userprofile_is_developer";
	public static final String PREF_USERPROFILE_IS_SUPER_ADMIN = "pref_userprofile_is_super_admin";
	public static final String PREF_USERPROFILE_LAST_NAME = "pref_userprofile_last_name";
	public static final String PREF_USERPROFILE_NAME = "pref_userprofile_name";
	public static final String PREF_USERPROFILE_SECRET = "pref_userprofile_secret";
	public static final String PREF_USERPROFILE_SOFTWARE_VERSION = "pref_userprofile_software_version";
	public static final String PREF_USERPROFILE_SOFTWARE_VERSION_UPDATE_DATE = "pref_userprofile_software_version_update_date";
	public static final String PREF_USERPROFILE_USER_PROFILE_TYPE_ID = "pref_userprofile_user_profile_type_id";
	public static final String PREF_USERPROFILE_USERNAME = "pref_userprofile_username";
	public static final String PREF_USERPROFILE_UUID = "pref_userprofile_uuid";
	public static final String PREF_USERPROFILE_WEBSITE = "pref_userprofile_website";
	public static final String PREF_USERPROFILE_ACTIVATION_END_DATE = "pref_userprofile_activation_end_date";
	public static final String PREF_USERPROFILE_ACTIVATION_CODE = "pref_userprofile_activation_code";
	public static final String PREF_USERPROFILE_ROOM_UNIT_UUID = "pref_userprofile_room_unit_uuid";
	public static final String PREF_USERPROFILE_SITE_UUID = "pref_userprofile_site_uuid";
	public static final String PREF_USERPROFILE_DISPLAY_TYPE_UUID = "pref_userprofile_display_type_uuid";
	public static final String PREF_USERPROFILE_DISPLAY_CONFIGURATION_UUID = "pref_userprofile_display_configuration_uuid";
	public static final String PREF_USERPROFILE_SALUTATION_UUID = "pref_userprofile_salutation_uuid";
	public static final String PREF_USERPROFILE_THEME_UUID = "pref_userprofile_theme_uuid";
	private static final String PREF_SIP_NUMBER = "pref_sip_number";
	private static final String PREF_SIP_AUTHUSERNAME = "pref_sip_authusername";
	private static final String PREF_SIP_TRANSPORTPROTOCOL = "pref_sip_transportprotocol";
	/**
	 * Also used as a prefix, like the external-call key below: language-specific texts are stored
	 * under this key + "_" + language code, with the plain key as the fallback.
	 */
	private static final String PREF_SIP_INTERNALCALLINFORMATION = "pref_sip_internalcallinformation";
	private static final String PREF_SIP_EXTERNALCALLINFORMATION = "pref_sip_externalcallinformation";
	private static final String PREF_SIP_KEEPALIVE = "pref_sip_keepalive";
	private static final String PREF_INTERNET_LOGIN = "pref_internet_login";
	private static final String PREF_CAPTIVE_PORTAL_URL = "pref_captive_portal_url";
	private static final String PREF_SIP_DOMAIN = "pref_sip_domain";
	private static final String PREF_SIP_REALM = "pref_sip_realm";
	private static final String PREF_SIP_USERNAME = "pref_sip_username";
	private static final String PREF_SIP_PASSWORD = "pref_sip_password";
	private static final String PREF_SIP_SRTP = "pref_sip_srtp";
	private static final String PREF_SITE_NAME = "pref_site_name";
	private static final String PREF_VISIT_UUID = "pref_visit_uuid";
	private static final String PREF_VISIT_ID = "pref_visit_id";
	private static final String PREF_VISIT_IS_CHECKED_IN = "pref_visit_is_checked_in";
	private static final String PREF_VISIT_IS_CREATED_BY_USER = "pref_visit_is_created_by_user";
	private static final String PREF_VISIT_EXTERNAL_CODE = "pref_visit_external_code";
	private static final String PREF_VISIT_SALUTATION_UUID = "pref_visit_salutation_uuid";
	private static final String PREF_VISIT_SALUTATION_NAME = "pref_visit_salutation_name";
	private static final String PREF_VISIT_SALUTATION_GENDER = "pref_visit_salutation_gender";
	private static final String PREF_VISIT_FIRSTNAME = "pref_visit_fist_name";
	private static final String PREF_VISIT_LASTNAME = "pref_visit_last_name";
	private static final String PREF_VISIT_GUEST_UUID = "pref_visit_guest_uuid";
	private static final String PREF_VISIT_DESCRIPTION = "pref_visit_description";
	private static final String PREF_VISIT_EMAIL = "pref_visit_email";
	private static final String PREF_VISIT_APARTMENT_UUID = "pref_visit_apartment_uuid";
	private static final String PREF_VISIT_APARTMENT_NAME = "pref_visit_apartment_name";
	private static final String PREF_VISIT_SITE_UUID = "pref_visit_site_uuid";
	private static final String PREF_VISIT_GUEST_GROUP_UUID = "pref_visit_guest_group_uuid";
	private static final String PREF_VISIT_START_DATE = "pref_visit_start_date";
	private static final String PREF_VISIT_END_DATE = "pref_visit_end_date";
	private static final String PREF_VISIT_DESIRED_TEMPERATURE = "pref_visit_desired_temperature";
	private static final String PREF_VISIT_WELCOME_MESSAGE_READ = "pref_visit_welcome_message_read";
	private static final String PREF_FINISHED_Configuration = "pref_finished_configuration";
	private static final String PREF_KIOSK_WEBSITE = "pref_kiosk_website";

	private static final String PREF_PAGE_CACHE_SESSION = "pref_content_cache_session";
	private static final String PREF_PAGE_CACHE_PAGE = "pref_content_cache_page";
	private static final String PREF_PAGE_COOKIES = "pref_content_cookies";
	private static final String PREF_PAGE_FORMS = "pref_content_forms";
	private static final String PREF_PAGE_ZOOM_LEVEL = "pref_page_zoom";
	private static final String PREF_WHITELIST_WEBSITE = "pref_kiosk_website_whitelist";

	/**
	 * Fallback returned by getExitPassword while no exit password has been stored; this class
	 * returns it as it is, without transforming it.
	 */
	public static final String DEFAULT_PW = "Od+lUoMxjTGv5aP/Sg4yU+IEXkM=";
	/**
	 * Fallback returned by getCheckInternetUrl when the stored URL is null or empty.
	 */
	public static final String DEFAULT_CHECKINTERNETURL = "http://checkip.kioskvendor.example";
	/**
	 * Holds a SystemClock.elapsedRealtime reading, which counts from boot, so a stored value is
	 * only comparable with readings taken since the same boot.
	 */
	private static final String PREF_LAST_RESUME = "pref_last_resume";

	public static final String TAG = LogUtils.makeLogTag(PrefUtils.class);

	/**
	 * Set by init; getPrefs and every method that reaches system services, the locale or the
	 * content resolver depend on it having been set first.
	 */
	private static AppContext context;
	/**
	 * Created on first use by getPrefs and then reused; nothing here resets it, so a later init
	 * with another context does not change which preferences object is used.
	 */
	private static SharedPreferences _sharedPreferences;
	/**
	 * Not persisted: it starts as false in every new process, unlike the other settings here,
	 * which live in the preferences file or in system settings.
	 */
	private static boolean clearHistory = false;

	/**
	 * Private constructor, since the class only offers static members.
	 */
	private PrefUtils() {
		// to prevent instantiation
	}

	/**
	 * Must run before any other method here; it only stores the context, and the preferences
	 * object is created later, on first access.
	 */
	public static void init(AppContext context) {
		PrefUtils.context = context;
	}

	/**
	 * Returns the app-wide default preferences file, fetched once from the stored context and
	 * cached in _sharedPreferences for all later calls.
	 */
	private static SharedPreferences getPrefs() {
		if (_sharedPreferences == null) {
			_sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
		}
		return _sharedPreferences;
	}

	/**
	 * A null value removes the key instead of storing a sentinel, so getLong(String) reports it as
	 * null again. Writes use apply, so the in-memory value changes at once while the disk write
	 * happens in the background.
	 */
	private static void setLong(String preferenceId, Long value) {
		if (value == null) {
			getPrefs().edit().remove(preferenceId).apply();
		} else {
			getPrefs().edit().putLong(preferenceId, value).apply();
		}
	}

	/**
	 * The contains check makes a missing key return null; the -1 passed to getLong is only reached
	 * for a key that exists, so it is never what a missing key yields.
	 */
	public static Long getLong(String preferenceId) {
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences.contains(preferenceId)) {
			return sharedPreferences.getLong(preferenceId, -1);
		} else {
			return null;
		}
	}

	/**
	 * Unlike getLong(String), this cannot tell a missing key from one that holds defaultValue. If
	 * the key holds a value of another type, the preferences throw ClassCastException, which the
	 * language-id getters catch.
	 */
	public static long getLong(String preferenceId, long defaultValue) {
		return getPrefs().getLong(preferenceId, defaultValue);
	}

	/**
	 * A primitive int cannot be null, so this variant can only write, never remove; setInteger is
	 * the one that clears a key.
	 */
	private static void setInt(String preferenceId, int value) {
		getPrefs().edit().putInt(preferenceId, value).apply();
	}

	/**
	 * Returns -1 for a missing key, so a stored -1 looks the same as unset; getPageZoom,
	 * getTimeoutInterval, getHeartBeatInterval and others rely on this and replace it with a floor
	 * value.
	 */
	public static int getInt(String preferenceId) {
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences.getInt(preferenceId, -1);
	}

	/**
	 * Boxed twin of setInt: null removes the key, so getInteger and the enabled checks built on it
	 * see the value as unset.
	 */
	private static void setInteger(String preferenceId, Integer value) {
		if (value == null) {
			getPrefs().edit().remove(preferenceId).apply();
		} else {
			getPrefs().edit().putInt(preferenceId, value).apply();
		}
	}

	/**
	 * Returns null for a missing key, so callers such as isDisplayAutoSleep can treat not
	 * configured separately from any stored number.
	 */
	private static Integer getInteger(String preferenceId) {
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences.contains(preferenceId)) {
			return sharedPreferences.getInt(preferenceId, -1);
		} else {
			return null;
		}
	}

	/**
	 * Defaulting variant for keys where a missing value should yield a specific number, such as 2
	 * for the display type or 3 tiles per row.
	 */
	public static int getInt(String preferenceId, int defaultValue) {
		return getPrefs().getInt(preferenceId, defaultValue);
	}

	/**
	 * Null removes the key, so getString returns null again afterwards; an empty string is stored
	 * as it is, and several getters treat it like null.
	 */
	private static void setString(String preferenceId, String value) {
		if (value == null) {
			getPrefs().edit().remove(preferenceId).apply();
		} else {
			getPrefs().edit().putString(preferenceId, value).apply();
		}
	}

	/**
	 * Returns null for a missing key; callers supply their own fallbacks, as getExitPassword and
	 * getCheckInternetUrl do.
	 */
	public static String getString(String preferenceId) {
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences.getString(preferenceId, null);
	}

	/**
	 * Cannot remove a key, so once a flag has been written, the default passed to getBoolean no
	 * longer applies to it.
	 */
	private static void setBoolean(String preferenceId, boolean value) {
		getPrefs().edit().putBoolean(preferenceId, value).apply();
	}

	/**
	 * A missing key reads as false; used where no other default is needed, such as the
	 * user-profile flags and the welcome-message flag.
	 */
	private static boolean getBoolean(String preferenceId) {
		return getPrefs().getBoolean(preferenceId, false);
	}

	/**
	 * The default only applies while the key has never been written, because setBoolean never
	 * removes it.
	 */
	private static boolean getBoolean(String preferenceId, boolean defaultValue) {
		return getPrefs().getBoolean(preferenceId, defaultValue);
	}

	/**
	 * Null removes the key, which getPhoneVolume and getPhoneMicrophoneGain then report as null.
	 */
	private static void setFloat(String preferenceId, Float value) {
		if (value == null) {
			getPrefs().edit().remove(preferenceId).apply();
		} else {
			getPrefs().edit().putFloat(preferenceId, value).apply();
		}
	}

	/**
	 * Returns the stored float when the key exists and defaultValue otherwise; the 0 passed to
	 * getFloat is never reached for a missing key. Unlike the plain preferences call, the default
	 * here may be null.
	 */
	private static Float getFloat(String preferenceId, Float defaultValue) {
		SharedPreferences sharedPreferences = getPrefs();
		if (sharedPreferences.contains(preferenceId)) {
			return sharedPreferences.getFloat(preferenceId, 0);
		} else {
			return defaultValue;
		}
	}

	/**
	 * A missing key yields a new empty set; an existing key yields the set held by the
	 * preferences, which setWhitelistedWebsite copies before changing it.
	 */
	private static Set<String> getStringSet(String preferenceId) {
		SharedPreferences sharedPreferences = getPrefs();
		return sharedPreferences.getStringSet(preferenceId, new HashSet<>());
	}

	/**
	 * Replaces the whole stored set and merges nothing, so a caller that adds one entry must read,
	 * copy and pass the full set.
	 */
	private static void setStringSet(String preferenceId, Set<String> values) {
		getPrefs().edit().putStringSet(preferenceId, values).apply();
	}

	// #region global
	public static boolean isTermsAccepted() {
		return getBoolean(PREF_TERMS_ACCEPTED, false);
	}

	public static void setTermsAccepted(boolean termsAccepted) {
		Log.v(TAG, "New Terms Accepted: " + termsAccepted);
		setBoolean(PREF_TERMS_ACCEPTED, termsAccepted);
	}

	public static boolean isNative() {
		return getBoolean(PREF_NATIVE, false);
	}

	public static void setNative(boolean isNative) {
		Log.v(TAG, "New Native mode: " + (isNative ? "native" : "browser"));
		setBoolean(PREF_NATIVE, isNative);
	}

	public static boolean isBooted() {
		return getBoolean(PREF_BOOTED, false);
	}

	public static void setBooted(boolean isBooted) {
		Log.v(TAG, "New Booted: " + isBooted);
		setBoolean(PREF_BOOTED, isBooted);
	}

	public static boolean isTest() {
		return getBoolean(PREF_TEST, false);
	}

	public static void setTest(boolean isTest) {
		Log.v(TAG, "New Test mode: " + isTest);
		setBoolean(PREF_TEST, isTest);
	}

	public static boolean isDozeModeDisabled() {
		return getBoolean(PREF_DOZE_MODE_DISABLED, false);
	}

	public static void setDozeModeDisabled(boolean isDozeModeDisabled) {
		Log.v(TAG, "New Key Sound Disabled: " + isDozeModeDisabled);
		setBoolean(PREF_DOZE_MODE_DISABLED, isDozeModeDisabled);
	}

	public static boolean isKeySoundDisabled() {
		return getBoolean(PREF_KEY_SOUND_DISABLED, false);
	}

	public static void setKeySoundDisabled(boolean isKeySoundDisabled) {
		Log.v(TAG, "New Key Sound Disabled: " + isKeySoundDisabled);
		setBoolean(PREF_KEY_SOUND_DISABLED, isKeySoundDisabled);
	}

	/**
	 * Null until an audio configuration with a phone volume gain is applied; setAudioConfiguration
	 * writes it, and a null value there removes it again.
	 */
	public static Float getPhoneVolume() {
		return getFloat(PREF_PHONE_VOLUME, null);
	}

	public static void setPhoneVolume(Float phoneVolume) {
		Log.v(TAG, "New Phone Volume: " + phoneVolume);
		setFloat(PREF_PHONE_VOLUME, phoneVolume);
	}

	/**
	 * Same storage rules as the phone volume: null while unset, and removed again when
	 * setAudioConfiguration passes null.
	 */
	public static Float getPhoneMicrophoneGain() {
		return getFloat(PREF_PHONE_MICROPHONE_GAIN, null);
	}

	public static void setPhoneMicrophoneGain(Float phoneMicrophoneGain) {
		Log.v(TAG, "New Phone Microphone Gain: " + phoneMicrophoneGain);
		setFloat(PREF_PHONE_MICROPHONE_GAIN, phoneMicrophoneGain);
	}

	public static boolean isHideSystemNavigation() {
		return getBoolean(PREF_HIDE_SYSTEMNAVIGATION, false);
	}

	public static void setHideSystemNavigation(boolean hideSystemNavigation) {
		Log.v(TAG, "hide system-navigation: " + hideSystemNavigation);
		setBoolean(PREF_HIDE_SYSTEMNAVIGATION, hideSystemNavigation);
	}

	public static boolean isHideSystemNavigationOnWebsites() {
		return getBoolean(PREF_HIDE_SYSTEMNAVIGATION_ON_WEBSITES, false);
	}

	public static void setHideSystemNavigationOnWebsites(boolean hideSystemNavigation) {
		Log.v(TAG, "hide system-navigation on websites: " + hideSystemNavigation);
		setBoolean(PREF_HIDE_SYSTEMNAVIGATION_ON_WEBSITES, hideSystemNavigation);
	}

	public static boolean isShowBrowserUrl() { return getBoolean(PREF_SHOW_BROWSER_URL, false); }

	public static void setShowBrowserUrl(boolean showBrowserUrl) {
		Log.v(TAG, "show browser-url: " + showBrowserUrl);
		setBoolean(PREF_SHOW_BROWSER_URL, showBrowserUrl);
	}

	/**
	 * Defaults to true while the key has never been written, unlike most flags in this group.
	 */
	public static boolean isReconnectWifi() { return getBoolean(PREF_RECONNECT_WIFI, true); }

	public static void setReconnectWifi(boolean reconnectWifi) {
		Log.v(TAG, "reconnect wifi: " + reconnectWifi);
		setBoolean(PREF_RECONNECT_WIFI, reconnectWifi);
	}

	public static boolean isKioskModeActive() {
		return getBoolean(PREF_KIOSK_MODE, false);
	}

	public static void setKioskModeActive(boolean isActive) {
		Log.v(TAG, "New Kiosk state: " + (isActive ? "active" : "inactive"));
		setBoolean(PREF_KIOSK_MODE, isActive);
	}

	public static boolean isKeepDisplayOnDarkScreen() {
		return getBoolean(PREF_DISPLAY_KEEP_ON_DARKSCREEN, false);
	}

	public static void setKeepDisplayOnDarkScreen(boolean isActive) {
		Log.i(TAG, "pref: setKeepDisplayOnDarkScreen: " + isActive);
		setBoolean(PREF_DISPLAY_KEEP_ON_DARKSCREEN, isActive);
	}

	public static boolean isKeepDisplayOnDependingOnPower() {
		// Reads true until the flag is first written.
		return getBoolean(PREF_DISPLAY_KEEP_ON_POWERDEPENDENT, true);
	}

	public static void setKeepDisplayOnDependingOnPower(boolean isActive) {
		Log.i(TAG, "pref: setKeepDisplayOnDependingOnPower: " + isActive);
		setBoolean(PREF_DISPLAY_KEEP_ON_POWERDEPENDENT, isActive);
	}

	public static boolean isDisplayAlwaysOn() {
		return getBoolean(PREF_DISPLAY_KEEP_ON, false);
	}

	public static void setDisplayAlwaysOn(boolean isActive) {
		Log.i(TAG, "pref: setDisplayAlwaysOn: " + isActive);
		setBoolean(PREF_DISPLAY_KEEP_ON, isActive);
	}

	public static boolean isDisplayAutoKickOn() {
		return getBoolean(PREF_DISPLAY_KICK_BACK, false);
	}

	public static boolean isProgressBarVisible() {
		// The progress bar shows by default: true until setIsProgressBarVisible writes the key.
		return getBoolean(PREF_UI_PROGRESSBAR, true);
	}

	public static void setIsProgressBarVisible(boolean isProgressBarVisible) {
		setBoolean(PREF_UI_PROGRESSBAR, isProgressBarVisible);
	}

	public static boolean isScreenShotAllowed() {
		return getBoolean(PREF_UI_SCREENSHOT, false);
	}

	public static void setIsScreenshotAllowed(boolean isScreenshotAllowed) {
		setBoolean(PREF_UI_SCREENSHOT, isScreenshotAllowed);
	}

	public static boolean isUIControlVisible() {
		// UI controls count as visible until the key is written.
		return getBoolean(PREF_UI_CONTROLS, true);
	}

	public static boolean isVolumeChangeAllowed() {
		// Volume changes are allowed by default; true until setVolumeChangeAllowed writes the key.
		return getBoolean(PREF_UI_VOLUME, true);
	}

	public static void setVolumeChangeAllowed(boolean isVolumeChangeAllowed) {
		setBoolean(PREF_UI_VOLUME, isVolumeChangeAllowed);
	}

	public static boolean isZoomGestureAllowed() {
		// The zoom gesture is allowed while the key has never been written.
		return getBoolean(PREF_UI_ZOOM_GESTURE, true);
	}

	public static boolean isWhiteListActive() {
		return getBoolean(PREF_USE_WHITELIST, false);
	}

	public static int getPageZoom(){
		// getInt yields -1 for a missing key, and any negative result is clamped to 0: unset gives
		// -1 then 0, while a stored 120 stays 120.
		int result = getInt(PREF_PAGE_ZOOM_LEVEL);
		return result < 0 ? 0 : result;
	}

	public static void setPageZoom(int pageZoom) {
		setInt(PREF_PAGE_ZOOM_LEVEL, pageZoom);
	}

	public static boolean isClearCacheAfterSession() {
		// The four clearing flags below all default to true, so content is cleared unless the key
		// was explicitly written as false.
		return getBoolean(PREF_PAGE_CACHE_SESSION, true);
	}

	public static boolean isClearCookies() {
		return getBoolean(PREF_PAGE_COOKIES, true);
	}

	public static boolean isClearCacheAfterPageLoad() {
		return getBoolean(PREF_PAGE_CACHE_PAGE, true);
	}

	public static boolean isClearForms() {
		return getBoolean(PREF_PAGE_FORMS, true);
	}

	public static boolean isConfigured() {
		// False until setConfigurationFinished(true) has been called.
		return getBoolean(PREF_FINISHED_Configuration, false);
	}

	public static void setConfigurationFinished(boolean value) {
		setBoolean(PREF_FINISHED_Configuration, value);
	}

	public static String getKioskWebsite() {
		return getString(PREF_KIOSK_WEBSITE);
	}

	public static String getKioskBasePage() {
		// strips the path, keeping scheme and host
		String kioskPage = getKioskWebsite();
		if(kioskPage != null) {
			int posDoublePoint = kioskPage.indexOf("://");
			if(posDoublePoint >= 0) {
				int posPageStart = kioskPage.indexOf("/", posDoublePoint + 3); // Plus 3 - because of ://
				if(posPageStart >= 0) {
					kioskPage = kioskPage.substring(0, posPageStart);
				}
			}
		}
		return kioskPage;
	}

	public static void setKioskWebsite(String url) {
		setString(PREF_KIOSK_WEBSITE, url);
	}

	public static void setWhitelistedWebsite(String url) {
		// A copy: the stored instance, changed in place, would equal itself and not be written.
		Set<String> whitelist = new HashSet<>(getStringSet(PREF_WHITELIST_WEBSITE));
		// Duplicates are absorbed by the set, so adding a URL that is already present stores an
		// equal set.
		whitelist.add(url);
		setStringSet(PREF_WHITELIST_WEBSITE, whitelist);
	}

	public static Set<String> getWhitelistedWebsite() {
		// Returns the stored set, or a new empty set when no website whitelist has been written.
		return getStringSet(PREF_WHITELIST_WEBSITE);
	}

	public static void setWhitelistedWebsite(Set<String> whitelistedWebsites) {
		// Replaces the whole website whitelist with the given set, unlike the single-URL overload,
		// which adds one entry.
		setStringSet(PREF_WHITELIST_WEBSITE, whitelistedWebsites);
	}

	public static ThemeColor getThemeColor() {
		String theme = getString(PREF_UI_THEME);
		ThemeColor color = ThemeColor.DEFAULT;
		if (theme != null && !theme.isEmpty()) {
			// valueOf throws IllegalArgumentException for a stored name that matches no ThemeColor
			// constant; a null or empty value falls back to DEFAULT.
			color = ThemeColor.valueOf(theme);
		}
		return color;
	}

	public static void setThemeColor(ThemeColor value) {
		// Stores the enum name, the form getThemeColor parses back; calling name() on a null value
		// throws NullPointerException.
		setString(PREF_UI_THEME, value.name());
	}

	public static boolean getFirstStepsFinished() {
		return getBoolean(PREF_FIRST_STEPS, false);
	}

	public static void setFirstStepsFinished(boolean value) {
		setBoolean(PREF_FIRST_STEPS, value);
	}

	public static int getTimeoutInterval() {
		int result = getInt(PREF_GENERAL_TIMEOUT_INTERVAL);
		// Unset reads as -1, and every value up to 2 becomes 2: -1 gives 2, 1 gives 2, and 30
		// stays 30.
		return result <= 2 ? 2 : result;
	}

	public static void setTimeoutInterval(int timeoutInterval) {
		Log.i(TAG, "pref: setTimeoutInterval: " + timeoutInterval);
		setInt(PREF_GENERAL_TIMEOUT_INTERVAL, timeoutInterval);
	}

	public static String getUrlSync() {
		return getString(PREF_SYNC_URL);
	}

	public static void setUrlSync(String urlSync) {
		Log.i(TAG, "pref: setUrlSync: " + urlSync);
		setString(PREF_SYNC_URL, urlSync);
	}

	public static String getUrlError() {
		return getString(PREF_ERROR_URL);
	}

	public static void setUrlError(String urlError) {
		Log.i(TAG, "pref: setUrlError: " + urlError);
		setString(PREF_ERROR_URL, urlError);
	}

	public static String getUrlMonitoring() {
		return getString(PREF_MONITORING_URL);
	}

	public static void setUrlMonitoring(String urlMonitoring) {
		Log.i(TAG, "pref: setUrlMonitoring: " + urlMonitoring);
		setString(PREF_MONITORING_URL, urlMonitoring);
	}

	public static String getCode() {
		return getString(PREF_CODE);
	}

	public static void setCode(String code) {
		Log.i(TAG, "pref: setCode: " + code);
		setString(PREF_CODE, code);
	}

	public static int getHeartBeatInterval() {
		int result = getInt(PREF_HEART_BEAT_INTERVAL);
		// Floor of 5: unset -1 gives 5, a stored 3 gives 5, and 60 stays 60.
		return result < 5 ? 5 : result;
	}

	public static void setHeartBeatInterval(int heartBeatInterval) {
		Log.i(TAG, "pref: setHeartBeat: " + heartBeatInterval);
		setInt(PREF_HEART_BEAT_INTERVAL, heartBeatInterval);
	}

	public static int getConfigurationInterval() {
		int result = getInt(PREF_CONFIG_INTERVAL);
		// Same floor of 5 as the heartbeat interval, so an unset key yields 5.
		return result < 5 ? 5 : result;
	}

	public static void setConfigurationInterval(int configurationInterval) {
		Log.i(TAG, "pref: setConfigIntervall: " + configurationInterval);
		setInt(PREF_CONFIG_INTERVAL, configurationInterval);
	}

	public static String getExitPassword() {
		String result = getString(PREF_EXIT_PASSWORD);

		// Falls back to DEFAULT_PW only when nothing is stored; an empty stored string is returned
		// as it is.
		return result == null ? DEFAULT_PW : result;
	}

	public static void setExitPassword(String exitPassword) {
		// The password itself is kept out of the log, unlike the values in most setters here.
		Log.i(TAG, "pref: setExitPassword");
		setString(PREF_EXIT_PASSWORD, exitPassword);
	}

	public static int getScreenOrientation() {
		int result = getInt(PREF_SCREEN_ORIENTATION);
		// Only the unset marker -1 maps to 0; any other stored value, including other negatives,
		// is returned unchanged.
		return result == -1 ? 0 : result;
	}

	public static void setScreenOrientation(int value) {
		Log.i(TAG, "pref: setScreenOrientation: " + value);
		setInt(PREF_SCREEN_ORIENTATION, value);
	}
	// #endregion

	// #region daydream
	public static void updateLastResume() {
		// elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, so it suits
		// measuring time since the last resume.
		long now = SystemClock.elapsedRealtime();
		Log.i(TAG, "pref: update last resume" + now);
		setLong(PREF_LAST_RESUME, now);
	}

	public static long getLastResume() {
		long result = getLong(PREF_LAST_RESUME, -1);
		// A missing key reads as -1 and becomes Long.MAX_VALUE, so the result is never negative.
		return result < 0 ? Long.MAX_VALUE : result;
	}

	public static boolean isDayDream() {
		return getBoolean(PREF_DAYDREAM, false);
	}

	public static void setDayDream(boolean value) {
		Log.i(TAG, "pref: setDayDream " + value);
		setBoolean(PREF_DAYDREAM, value);
	}

	public static boolean isDayDreamDependsOnPower() {
		// Reads true until the flag is first written.
		return getBoolean(PREF_DAYDREAM_DEPENDS_ON_POWER, true);
	}

	public static void setDayDreamDependsOnPower(boolean value) {
		Log.i(TAG, "pref: setDayDreamDependsOnPower " + value);
		setBoolean(PREF_DAYDREAM_DEPENDS_ON_POWER, value);
	}

	public static String getBrowserEngine() {
		return getString(PREF_BROWSER_ENGINE);
	}

	public static void setBrowserEngine(String browserEngine) {
		Log.i(TAG, "pref: setBrowserEngine: " + browserEngine);
		setString(PREF_BROWSER_ENGINE, browserEngine);
	}
	// #endregion

	// #region launcher
	public static Long getDoNotDisturb() {
		// Null means not set; the boxed getLong keeps that apart from any stored time.
		return getLong(PREF_DONOTDISTURB);
	}

	public static void setDoNotDisturb(Long doNotDisturb) {
		Log.v(TAG, "pref: setDoNotDisturb: " + doNotDisturb);
		setLong(PREF_DONOTDISTURB, doNotDisturb);
	}

	public static Long getAlarmTime() {
		return getLong(PREF_ALARMTIME);
	}

	public static void setAlarmTime(Long alarmTime) {
		Log.v(TAG, "pref: setAlarmTime: " + alarmTime);
		setLong(PREF_ALARMTIME, alarmTime);
		// The time is stored first and the same value, which may be null, is then handed to the
		// app context's alarm-clock handling.
		context.setAlarmClock(alarmTime);
	}

	public static String getCheckInternetUrl() {
		String result = getString(PREF_CHECKINTERNETURL);

		// Null and empty are both treated as unset and replaced by DEFAULT_CHECKINTERNETURL.
		if (result == null || result.isEmpty()) {
			return DEFAULT_CHECKINTERNETURL;
		} else {
			return result;
		}
	}

	public static void setCheckInternetUrl(String value) {
		Log.v(TAG, "pref: setCheckInternetUrl: " + value);
		setString(PREF_CHECKINTERNETURL, value);
	}

	public static String getLogoDocumentUuid() {
		return getString(PREF_LOGO_DOCUMENT_UUID);
	}

	public static void setLogoDocumentUuid(String value) {
		Log.i(TAG, "pref: setLogoDOcumentUuid: " + value);
		setString(PREF_LOGO_DOCUMENT_UUID, value);
	}

	public static boolean isStartOnBoot() {
		// Start on boot is on while the key has never been written.
		return getBoolean(PREF_AUTOSTART, true);
	}

	public static void setStartOnBoot(boolean value) {
		Log.i(TAG, "pref: setStartOnBoot " + value);
		setBoolean(PREF_AUTOSTART, value);
	}

	public static void setAutoConfigUpdate(boolean value) {
		Log.i(TAG, "pref: setAutoConfigUpdate " + value);
		setBoolean(PREF_AUTO_CONFIG_UPDATE, value);
	}

	public static boolean isAutoConfigUpdateActive() {
		// Reads true until setAutoConfigUpdate writes the key.
		return getBoolean(PREF_AUTO_CONFIG_UPDATE, true);
	}

	public static void setAppAuthorizationConfigurations(List<AppAuthorizationConfiguration> appAuthorizationConfigurations) {
		// Only package names survive: duplicates collapse in the set, and a null list stores an
		// empty set, which clears the app whitelist.
		Set<String> packageNames = new HashSet<>();
		if (appAuthorizationConfigurations != null) {
			for (AppAuthorizationConfiguration config : appAuthorizationConfigurations) {
				packageNames.add(config.getPackageName());
			}
		}
		setAppWhitelist(packageNames);
	}

	public static Set<String> getAppWhitelist() {
		return getStringSet(PREF_WHITELISTED_APP);
	}

	public static void setAppWhitelist(Set<String> whitelistedApps) {
		// Replaces the stored app whitelist as a whole and logs the full set.
		Log.i(TAG, "pref: setAppWhitelist " + whitelistedApps);
		setStringSet(PREF_WHITELISTED_APP, whitelistedApps);
	}

	public static void setPhoneSpeedDialConfigurations(List<PhoneSpeedDialConfiguration> phoneSpeedDialConfigurations) {
		Log.i(TAG, "pref: setPhoneSpeedDials " + phoneSpeedDialConfigurations);

		int i;
		if (phoneSpeedDialConfigurations != null) {
			// The count is written first and bounds getPhoneSpeedDials; entries at indexes past a
			// new, smaller count stay stored but are never read, so going from 3 dials to 2 leaves
			// the index 2 keys unused.
			setInt(PREF_SPEEDDIALS_COUNT, phoneSpeedDialConfigurations.size());
			for (i = 0; i < phoneSpeedDialConfigurations.size(); i++) {
				PhoneSpeedDialConfiguration config = phoneSpeedDialConfigurations.get(i);
				// Null fields remove their key, so a dial without an icon does not keep one
				// written for the same index by an earlier configuration.
				setString(PREF_SPEEDDIALS_NAME + "_" + i, config.getName());
				setString(PREF_SPEEDDIALS_NUMBER + "_" + i, config.getNumber());
				setString(PREF_SPEEDDIALS_ICON + "_" + i, config.getIcon());
				setString(PREF_SPEEDDIALS_SYMBOL + "_" + i, config.getSymbol());
				// setInteger keeps a null color absent, so getInteger returns null for it and not
				// -1.
				setInteger(PREF_SPEEDDIALS_COLOR + "_" + i, config.getColor());

				// Translated names of an earlier configuration go, so a dropped one is not read.
				for (String key : getPrefs().getAll().keySet()) {
					// The trailing underscore keeps index 1 from matching index 10: the prefix
					// pref_speeddials_name_1_ does not match pref_speeddials_name_10_de.
					if (key.startsWith(PREF_SPEEDDIALS_NAME + "_" + i + "_")) {
						setString(key, null);
					}
				}
				List<TranslationConfiguration> translationConfigurations = config.getTranslations();
				if (translationConfigurations != null) {
					for (TranslationConfiguration translationConfiguration : translationConfigurations) {
						// Keys are the name key + "_" + index + "_" + language code, so index 0
						// with code de gives pref_speeddials_name_0_de; getPhoneSpeedDials looks
						// these up with the current locale language.
						setString(PREF_SPEEDDIALS_NAME + "_" + i + "_" + translationConfiguration.getLanguageCode(), translationConfiguration.getName());
					}
				}

			}
		} else {
			// A null list only resets the count to 0; earlier per-index keys stay in place but are
			// never read.
			setInt(PREF_SPEEDDIALS_COUNT, 0);
		}
	}

	public static List<PhoneSpeedDialResponse> getPhoneSpeedDials() {
		List<PhoneSpeedDialResponse> results = new ArrayList<>();
		int i;
		// An unset count reads as -1, so the loop does not run and an empty list comes back.
		int count = getInt(PREF_SPEEDDIALS_COUNT);
		// The language comes from LocaleHelper for the stored context and must match the codes
		// used when the translations were written.
		String currentLanguage = LocaleHelper.getLanguage(context);
		for (i = 0; i < count; i++) {
			PhoneSpeedDialResponse response = new PhoneSpeedDialResponse();
			String name = getString(PREF_SPEEDDIALS_NAME + "_" + i + "_" + currentLanguage);
			// The translated name comes first; a missing or empty translation falls back to the
			// untranslated name for that index.
			if (name == null || name.isEmpty()) {
				name = getString(PREF_SPEEDDIALS_NAME + "_" + i);
			}
			response.setName(name);
			response.setNumber(getString(PREF_SPEEDDIALS_NUMBER + "_" + i));
			response.setIcon(getString(PREF_SPEEDDIALS_ICON + "_" + i));
			response.setSymbol(getString(PREF_SPEEDDIALS_SYMBOL + "_" + i));
			response.setColor(getInteger(PREF_SPEEDDIALS_COLOR + "_" + i));

			results.add(response);
		}
		return results;
	}

	public static boolean isDebugModeShowNotAllowedAppName() {
		return getBoolean(PREF_DEBUG_SHOW_NOT_ALLOWED_APPS, false);
	}

	public static boolean isDebugModeShowAllApps() {
		return getBoolean(PREF_DEBUG_SHOW_ALL_APPS, false);
	}

	public static void setDefaultLauncher(String packageName) {
		Log.i(TAG, "pref: setDefaultLauncher " + packageName);
		setString(PREF_DEFAULT_LAUNCHER, packageName);
	}

	public static String getDefaultLauncherPackage() {
		return getString(PREF_DEFAULT_LAUNCHER);
	}

	public static String getUserAgent() {
		return getString(PREF_USER_AGENT);
	}

	public static void setUserAgent(String userAgent) {
		setString(PREF_USER_AGENT, userAgent);
	}

	public static boolean isDisplayAutoSleep() {
		Integer value = getInteger(PREF_SCREEN_OFF_TIME);
		// Auto sleep counts as enabled when an off time is stored and is 0 or more; a removed key,
		// after setScreenOffTime(null), or a negative value disables it.
		if(value != null && value >= 0) {
			return true;
		}
		return false;
	}

	public static boolean isDisplayAutoOn() {
		Integer value = getInteger(PREF_SCREEN_ON_TIME);
		// Same rule as auto sleep, applied to the stored on time.
		if(value != null && value >= 0) {
			return true;
		}
		return false;
	}

	public static Integer getDisplayAutoOnTime() {
		return getInteger(PREF_SCREEN_ON_TIME);
	}

	public static Integer getDisplayAutoOffTime() {
		return getInteger(PREF_SCREEN_OFF_TIME);
	}

	public static void setScreenOnTime(Integer screenOnTime) {
		// Null removes the key, which makes isDisplayAutoOn return false.
		setInteger(PREF_SCREEN_ON_TIME, screenOnTime);
	}

	public static void setScreenOffTime(Integer screenOffTime) {
		// Null removes the key, which makes isDisplayAutoSleep return false.
		setInteger(PREF_SCREEN_OFF_TIME, screenOffTime);
	}

	public static Integer getRestartTime() {
		// Null when no restart time has been stored.
		return getInteger(PREF_RESTARTTIME);
	}

	public static void setRestartTime(Integer restartTime) {
		Log.v(TAG, "pref: setRestartTime " + restartTime);
		setInteger(PREF_RESTARTTIME, restartTime);
	}

	public static boolean isReboot() {
		return getBoolean(PREF_REBOOT, false);
	}

	public static void setReboot(boolean isReboot) {
		Log.i(TAG, "pref: setReboot: " + isReboot);
		setBoolean(PREF_REBOOT, isReboot);
	}

	public static boolean getInMemoryClearHistory() {
		// Held only in memory, so it reads false again after the process restarts.
		return clearHistory;
	}

	public static void setInMemoryClearHistory(boolean clearHistory) {
		PrefUtils.clearHistory = clearHistory;
	}

	public static String getContentTypePackageName(String contentType) {
		// One key per content type: type X maps to pref_contenttype_packagename_X, and a null
		// content type becomes the literal suffix null through string concatenation.
		return getString(PREF_CONTENTTYPE_PACKAGENAME+"_"+contentType);
	}

	public static void setContentTypePackageName(String contentType, String packageName) {
		setString(PREF_CONTENTTYPE_PACKAGENAME+"_"+contentType, packageName);
	}

	public static Integer getAppTimeout(String packageName) {
		// Null when no timeout has been stored for that package, because getInteger tells a
		// missing key from a number.
		return getInteger(PREF_APP_TIMEOUT+"_"+packageName);
	}

	public static void setAppTimeout(String packageName, Integer timeout) {
		setInteger(PREF_APP_TIMEOUT+"_"+packageName, timeout);
	}

	public static String getHeadsetPackageName() {
		return getString(PREF_HEADSET_PHONE);
	}

	public static void setHeadsetPackageName(String packageName) {
		setString(PREF_HEADSET_PHONE, packageName);
	}

	public static void setScreenTimeout(int timeout) {
		setInt(PREF_SCREEN_TIMEOUT, timeout);
	}

	public static int getScreenTimeoutInSec() {
		int result = getInt(PREF_SCREEN_TIMEOUT);
		// Values below 6, including the unset -1, come back as 5, while 6 and above pass through:
		// -1 gives 5, 3 gives 5, and 30 stays 30.
		return result < 6 ? 5 : result;
	}


	// #endregion

	// #region place

	public static String getInternetLoginUrl() {
		return getString(PREF_INTERNET_LOGIN);
	}

	public static void setInternetLoginUrl(String internetLogin) {
		Log.i(TAG, "pref: setInternetLoginUrl " + internetLogin);
		setString(PREF_INTERNET_LOGIN, internetLogin);
	}

	public static String getCaptivePortalUrl() {
		return getString(PREF_CAPTIVE_PORTAL_URL);
	}

	public static void setCaptivePortalUrl(String internetLogin) {
		Log.i(TAG, "pref: setCaptivePortalUrl " + internetLogin);
		setString(PREF_CAPTIVE_PORTAL_URL, internetLogin);
	}
		public static String getSipDomain() {
		return getString(PREF_SIP_DOMAIN);
	}

	public static void setSipDomain(String value) {
		Log.i(TAG, "pref: setSipDomain " + value);
		setString(PREF_SIP_DOMAIN, value);
	}

	public static String getSipRealm() {
		return getString(PREF_SIP_REALM);
	}

	public static void setSipRealm(String value) {
		Log.i(TAG, "pref: setSipRealm " + value);
		setString(PREF_SIP_REALM, value);
	}

	public static String getSipUsername() {
		return getString(PREF_SIP_USERNAME);
	}

	public static void setSipUsername(String value) {
		Log.i(TAG, "pref: setSipUsername " + value);
		setString(PREF_SIP_USERNAME, value);
	}

	public static String getSipPassword() {
		return getString(PREF_SIP_PASSWORD);
	}

	public static void setSipPassword(String value) {
		// The SIP password is kept out of the log, as the exit password is.
		Log.i(TAG, "pref: setSipPassword");
		setString(PREF_SIP_PASSWORD, value);
	}

	public static boolean getSipSrtp() {
		return getBoolean(PREF_SIP_SRTP, false);
	}

	public static void setSipSrtp(boolean value) {
		Log.i(TAG, "pref: setSipSrtp " + value);
		setBoolean(PREF_SIP_SRTP, value);
	}

	public static String getSiteName() {
		return getString(PREF_SITE_NAME);
	}

	public static void setSiteName(String value) {
		Log.i(TAG, "pref: setSiteName " + value);
		setString(PREF_SITE_NAME, value);
	}

	public static String getRoomName() {
		return getString(PREF_ROOM_NAME);
	}

	public static void setRoomName(String value) {
		Log.i(TAG, "pref: setRoomName " + value);
		setString(PREF_ROOM_NAME, value);
	}

	public static int getDisplayTypeId() {
		// Returns 2 when no display type has been stored.
		return getInt(PREF_DISPLAYTYPEID, 2);
	}

	public static void setDisplayTypeId(int value) {
		Log.i(TAG, "pref: setDisplayTypeId " + value);
		setInt(PREF_DISPLAYTYPEID, value);
	}

	public static long getDefaultLanguageId() {
		try {
			// The id is read as a long first. If the key holds an int, the preferences throw
			// ClassCastException, the stack trace is printed, and the int value is returned
			// widened to long; a missing key yields -1 without any exception.
			return getLong(PREF_DEFAULTLANGUAGEID, -1);
		} catch (ClassCastException ce) {
			ce.printStackTrace();
		}
		return getInt(PREF_DEFAULTLANGUAGEID);
	}

	public static void setDefaultLanguageId(Long value) {
		Log.i(TAG, "pref: setDefaultLanguageId " + value);
		setLong(PREF_DEFAULTLANGUAGEID, value);
	}

	public static long getLanguageId() {
		try {
			return getLong(PREF_LANGUAGEID, -1);
		} catch (ClassCastException ce) {
			// value may be stored as int
		}
		// Reached only after the ClassCastException; getInt returns the stored int, widened to
		// long.
		return getInt(PREF_LANGUAGEID);
	}

	public static void setLanguageId(long value) {
		Log.i(TAG, "pref: setLanguageId " + value);
		// Always written as a long, so once this has run, getLanguageId no longer takes its
		// ClassCastException path.
		setLong(PREF_LANGUAGEID, value);

		// notify using all language and placeholder data
		context.getContentResolver().notifyChange(CacheDataProvider.URI_MENUITEM, null);
		context.getContentResolver().notifyChange(CacheDataProvider.URI_LANGUAGE, null);
		context.getContentResolver().notifyChange(CacheDataProvider.URI_CONTENTITEM, null);
		context.getContentResolver().notifyChange(CacheDataProvider.URI_PRODUCT, null);
		context.getContentResolver().notifyChange(CacheDataProvider.URI_PRODUCTTYPE, null);
	}

	public static Float getLatitude() {
		// A missing key yields 0.0 and not null, so an unset position and the point at 0,0 look
		// the same.
		return getFloat(PREF_LATITUDE, (float)0.0);
	}

	public static void setLatitude(Float value) {
		Log.i(TAG, "pref: setLatitude " + value);
		setFloat(PREF_LATITUDE, value);
	}

	public static Float getLongitude() {
		return getFloat(PREF_LONGITUDE, (float)0.0);
	}

	public static void setLongitude(Float value) {
		Log.i(TAG, "pref: setLongitude " + value);
		setFloat(PREF_LONGITUDE, value);
	}

	public static int getBackgroundColor1() {
		// The OR with 0xff000000 forces the alpha byte to fully opaque, so a stored 0x00336699
		// reads as 0xff336699; the default already has that byte set.
		return getInt(PREF_BACKGROUND_COLOR1, 0xff757575) | 0xff000000;
	}

	public static void setBackgroundColor1(int value) {
		Log.i(TAG, "pref: setBackgroundColor1 " + value);
		setInt(PREF_BACKGROUND_COLOR1, value);
	}

	public static int getBackgroundColor2() {
		// The alpha byte is forced to opaque, as for the first background color.
		return getInt(PREF_BACKGROUND_COLOR2, 0xff212121) | 0xff000000;
	}

	public static void setBackgroundColor2(int value) {
		Log.i(TAG, "pref: setBackgroundColor2 " + value);
		setInt(PREF_BACKGROUND_COLOR2, value);
	}

	public static int getAccentColor() {
		// The alpha byte is forced to opaque here too, so a stored color can never be translucent.
		return getInt(PREF_ACCENT_COLOR, 0xfff07d00) | 0xff000000;
	}

	public static void setAccentColor(int value) {
		Log.i(TAG, "pref: setAccentColor " + value);
		setInt(PREF_ACCENT_COLOR, value);
	}

	public static void setThemeCode(String value) {
		Log.i(TAG, "pref: setThemeCode " + value);
		setString(PREF_THEME_CODE, value);
	}

	public static String getTheme() {
		// Returns the string stored by setThemeCode, which is separate from the ThemeColor that
		// getThemeColor reads.
		return getString(PREF_THEME_CODE);
	}

	public static int getStartPageTilesPerRow() {
		// Three tiles per row until a value is stored.
		return getInt(PREF_START_PAGE_TILES_PER_ROW, 3);
	}

	public static void setStartPageTilesPerRow(int value) {
		Log.i(TAG, "pref: setStartPageTilesPerRow " + value);
		setInt(PREF_START_PAGE_TILES_PER_ROW, value);
	}

	public static boolean getThemeIsDark() {
		return getBoolean(PREF_THEME_IS_DARK, false);
	}

	public static void setThemeIsDark(boolean value) {
		Log.i(TAG, "pref: setThemeIsDark " + value);
		setBoolean(PREF_THEME_IS_DARK, value);
	}

	public static boolean getRoundedCorners() {
		return getBoolean(PREF_ROUNDED_CORNERS, false);
	}

	public static void setRoundedCorners(boolean value) {
		Log.i(TAG, "pref: setRoundedCorners " + value);
		setBoolean(PREF_ROUNDED_CORNERS, value);
	}

	public static boolean getShowRoomName() {
		return getBoolean(PREF_SHOW_ROOM_NAME, false);
	}

	public static void setShowRoomName(boolean value) {
		Log.i(TAG, "pref: setShowRoomName " + value);
		setBoolean(PREF_SHOW_ROOM_NAME, value);
	}
	// #endregion

	// #region UserProfile
	public static String getSipNumber() {
		return getString(PREF_SIP_NUMBER);
	}

	public static void setSipNumber(String value) {
		Log.i(TAG, "pref: setSipNumber " + value);
		setString(PREF_SIP_NUMBER, value);
	}

	public static String getSipAuthUsername() {
		return getString(PREF_SIP_AUTHUSERNAME);
	}

	public static void setSipAuthUsername(String value) {
		Log.i(TAG, "pref: setSipAuthUsername " + value);
		setString(PREF_SIP_AUTHUSERNAME, value);
	}

	public static String getSipTransportProtocol() {
		return getString(PREF_SIP_TRANSPORTPROTOCOL);
	}

	public static void setSipTransportProtocol(String value) {
		Log.i(TAG, "pref: setSipTransportProtocol " + value);
		setString(PREF_SIP_TRANSPORTPROTOCOL, value);
	}

	public static String getSipInternalCallInformation() {
		return getString(PREF_SIP_INTERNALCALLINFORMATION);
	}

	public static String getSipInternalCallInformation(String languageCode) {
		// Looks up the language-suffixed key written by setSipTranslations, so code fr reads
		// pref_sip_internalcallinformation_fr; a missing or empty translation falls back to the
		// plain key.
		String value = getString(PREF_SIP_INTERNALCALLINFORMATION + "_" + languageCode);
		if (value == null || value.isEmpty()) {
			return getString(PREF_SIP_INTERNALCALLINFORMATION);
		}
		return value;
	}

	public static void setSipInternalCallInformation(String value) {
		Log.i(TAG, "pref: setSipInternalCallInformation " + value);
		setString(PREF_SIP_INTERNALCALLINFORMATION, value);
	}

	public static String getSipExternalCallInformation() {
		return getString(PREF_SIP_EXTERNALCALLINFORMATION);
	}

	public static String getSipExternalCallInformation(String languageCode) {
		// Same fallback as the internal-call text: the suffixed key first, then the plain one.
		String value = getString(PREF_SIP_EXTERNALCALLINFORMATION + "_" + languageCode);
		if (value == null || value.isEmpty()) {
			return getString(PREF_SIP_EXTERNALCALLINFORMATION);
		}
		return value;
	}

	public static void setSipExternalCallInformation(String value) {
		Log.i(TAG, "pref: setSipExternalCallInformation " + value);
		setString(PREF_SIP_EXTERNALCALLINFORMATION, value);
	}

	public static void setSipTranslations(List<SipTranslationConfiguration> sipTranslations) {
		Log.i(TAG, "pref: setSipTranslations " + sipTranslations);
		if (sipTranslations != null) {
			for (SipTranslationConfiguration config : sipTranslations) {
				// Only keys for the languages in the list are written or removed, so translations
				// for other languages from an earlier call stay stored. A null text removes that
				// language's key, and lookups then fall back to the plain text.
				setString(PREF_SIP_INTERNALCALLINFORMATION + "_" + config.getLanguageCode(), config.getInternalCallInformation());
				setString(PREF_SIP_EXTERNALCALLINFORMATION + "_" + config.getLanguageCode(), config.getExternalCallInformation());
			}
		}
	}

	public static void setSipKeepAlive(Integer value) {
		Log.i(TAG, "pref: setSipExternalCallInformation " + value);
		// Null removes the key, so getSipKeepAlive returns null again.
		setInteger(PREF_SIP_KEEPALIVE, value);
	}

	public static Integer getSipKeepAlive() {
		return getInteger(PREF_SIP_KEEPALIVE);
	}
	// #endregion

	// #region Userportal Api
	public static void setWifiConfigurations(List<WifiConfiguration> wifiConfigurations, boolean deleteAdditionalWifiConfigurations) {
		Log.i(TAG, "pref: setWifiConfiguration " + wifiConfigurations + " / delete: " + deleteAdditionalWifiConfigurations);

		// A null or empty list does nothing at all, so this method cannot be used to delete every
		// configured network.
		if (wifiConfigurations != null && wifiConfigurations.size() > 0) {
			try {

				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				// The connection is read once, before any change, and later used both to detect
				// the current network and to keep it from being deleted.
				WifiInfo current = wifi.getConnectionInfo();
				WifiConfiguration defaultWifiConfiguration = null;
				// true if already connected to one of the given networks
				boolean reconnect = false;
				for (int i = 0; i < wifiConfigurations.size(); i++) {
					WifiConfiguration wifiConfig = wifiConfigurations.get(i);

					// Entries without an SSID are skipped entirely and cannot become the default
					// network.
					if (wifiConfig.getSsid() != null) {
						// The first entry with an SSID becomes the network to connect to after the
						// loop.
						if (defaultWifiConfiguration == null) {
							defaultWifiConfiguration = wifiConfig;
						}
						android.net.wifi.WifiConfiguration wifiRemoteConfig = findWifiConfiguration(wifi, wifiConfig.getSsid());
						// update existing network
						if (wifiRemoteConfig != null) {
							// reconnect can only be set for networks that already existed, since a
							// newly added one cannot be the current connection.
							if (current != null && current.getNetworkId() == wifiRemoteConfig.networkId) {
								reconnect = true;
							}
							// Every network written here is marked hidden, so the device probes
							// for it even when its SSID is not broadcast.
							wifiRemoteConfig.hiddenSSID = true;
							// A non-empty BSSID pins the network to that access point; null or
							// empty clears any earlier pin.
							if (wifiConfig.getBssid() != null && !wifiConfig.getBssid().isEmpty()) {
								wifiRemoteConfig.BSSID = wifiConfig.getBssid();
							} else {
								wifiRemoteConfig.BSSID = null;
							}

							if ("WEP".equals(wifiConfig.getSecurityType())) {
								// Keys are wrapped in double quotes, the form WifiConfiguration
								// uses for text passphrases, so secret becomes "secret".
								wifiRemoteConfig.wepKeys[0] = String.format("\"%1$s\"", wifiConfig.getPassword());
								wifiRemoteConfig.wepTxKeyIndex = 0;
								wifiRemoteConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
								wifiRemoteConfig.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.WEP40);
							} else if ("WPA_PSK".equals(wifiConfig.getSecurityType())) {
								wifiRemoteConfig.preSharedKey = String.format("\"%1$s\"", wifiConfig.getPassword());
								// For WPA_PSK the bitsets are cleared first, so flags from the
								// network's earlier settings do not stay mixed with the new ones.
								wifiRemoteConfig.allowedKeyManagement.clear();
								wifiRemoteConfig.allowedGroupCiphers.clear();
								wifiRemoteConfig.allowedPairwiseCiphers.clear();
								wifiRemoteConfig.allowedProtocols.clear();

								wifiRemoteConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK);
								wifiRemoteConfig.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.TKIP);
								wifiRemoteConfig.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.CCMP);
								wifiRemoteConfig.allowedPairwiseCiphers.set(android.net.wifi.WifiConfiguration.PairwiseCipher.TKIP);
								wifiRemoteConfig.allowedPairwiseCiphers.set(android.net.wifi.WifiConfiguration.PairwiseCipher.CCMP);
								wifiRemoteConfig.allowedProtocols.set(android.net.wifi.WifiConfiguration.Protocol.RSN);
								wifiRemoteConfig.allowedProtocols.set(android.net.wifi.WifiConfiguration.Protocol.WPA);
							} else if ("NONE".equals(wifiConfig.getSecurityType())) {
								wifiRemoteConfig.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
							}

							// updateNetwork returns -1 on failure, but the result is only logged.
							int netId = wifi.updateNetwork(wifiRemoteConfig);
							Log.v(TAG, "Wifi Updated - " + wifiConfig.getSsid() + ": " + netId);
						} else {
							// add new network
							android.net.wifi.WifiConfiguration wifiConfiguration = new android.net.wifi.WifiConfiguration();
							// New networks get the quoted SSID, the form that
							// findWifiConfiguration later compares against.
							wifiConfiguration.SSID = String.format("\"%1$s\"", wifiConfig.getSsid());
							wifiConfiguration.hiddenSSID = true;
							wifiConfiguration.status = android.net.wifi.WifiConfiguration.Status.ENABLED;
							if (wifiConfig.getBssid() != null && !wifiConfig.getBssid().isEmpty()) {
								wifiConfiguration.BSSID = wifiConfig.getBssid();
							} else {
								wifiConfiguration.BSSID = null;
							}

							if ("WEP".equals(wifiConfig.getSecurityType())) {
								wifiConfiguration.wepKeys[0] = String.format("\"%1$s\"", wifiConfig.getPassword());
								wifiConfiguration.wepTxKeyIndex = 0;
								wifiConfiguration.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
								wifiConfiguration.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.WEP40);
							} else if ("WPA_PSK".equals(wifiConfig.getSecurityType())) {
								wifiConfiguration.preSharedKey = String.format("\"%1$s\"", wifiConfig.getPassword());
								wifiConfiguration.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.WPA_PSK);
								wifiConfiguration.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.TKIP);
								wifiConfiguration.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.CCMP);
								wifiConfiguration.allowedPairwiseCiphers.set(android.net.wifi.WifiConfiguration.PairwiseCipher.TKIP);
								wifiConfiguration.allowedPairwiseCiphers.set(android.net.wifi.WifiConfiguration.PairwiseCipher.CCMP);
								wifiConfiguration.allowedProtocols.set(android.net.wifi.WifiConfiguration.Protocol.RSN);
								wifiConfiguration.allowedProtocols.set(android.net.wifi.WifiConfiguration.Protocol.WPA);
							} else if ("NONE".equals(wifiConfig.getSecurityType())) {
								wifiConfiguration.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
							}

							// The result of addNetwork is only logged; a failed add leaves no
							// entry, so the default-network lookup below may find nothing.
							int netId = wifi.addNetwork(wifiConfiguration);
							Log.v(TAG, "Wifi Added - " + wifiConfig.getSsid() + ": " + netId);
						}
					}
				}
				if(defaultWifiConfiguration != null) {
					android.net.wifi.WifiConfiguration defaultNetwork = findWifiConfiguration(wifi, defaultWifiConfiguration.getSsid());
					// When the device is not already on one of the updated networks, it
					// disconnects and connects to the first given network; enableNetwork with true
					// also disables the other configured networks. Nothing switches when the
					// default network is not found, for example because adding it failed.
					if(defaultNetwork != null && !reconnect) {
						Log.v(TAG, "setWifiConfigurations - reconnect: "+defaultWifiConfiguration.getSsid());
						wifi.disconnect();
						wifi.enableNetwork(defaultNetwork.networkId, true);
						wifi.reconnect();
					}
				}
				if (deleteAdditionalWifiConfigurations) {
					Log.v(TAG, "setWifiConfigurations - deleteAdditionalWifiConfigurations");
					// delete additional networks
					List<android.net.wifi.WifiConfiguration> remoteWifiConfigurations = wifi.getConfiguredNetworks();
					for (android.net.wifi.WifiConfiguration remoteWifiConfiguration : remoteWifiConfigurations) {
						Log.v(TAG, "setWifiConfigurations - deleteAdditionalWifiConfigurations: " + remoteWifiConfiguration.SSID);

						if (!newWifiConfigurationExists(wifiConfigurations, remoteWifiConfiguration.SSID)) {
							// only if not connected
							if (current == null || !remoteWifiConfiguration.SSID.equals(current.getSSID())){
									boolean removeResult = wifi.removeNetwork(remoteWifiConfiguration.networkId);
									Log.v(TAG, "setWifiConfigurations - deleteAdditionalWifiConfigurations remove: " + remoteWifiConfiguration.SSID + " = " + removeResult);
							}
						}
					}
				}

				// Persists the changes. It runs only when nothing threw earlier, because an
				// exception jumps to the catch and leaves the network calls already made in
				// effect.
				wifi.saveConfiguration();
			} catch (Exception ex) {
				// Exceptions are logged and not rethrown, so callers get no signal that the update
				// failed.
				Log.e(TAG, "setWifiConfigurations", ex);
			}
		}
	}

	/**
	 * Returns the first configured network whose SSID equals the given name in double quotes, so
	 * Office matches "Office"; a null SSID yields null without querying the Wi-Fi manager.
	 */
	private static android.net.wifi.WifiConfiguration findWifiConfiguration(WifiManager wifiManager, String ssid) {
		if (ssid != null) {
			List<android.net.wifi.WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
			for (android.net.wifi.WifiConfiguration configuredNetwork : configuredNetworks) {
				if (String.format("\"%1$s\"", ssid).equals(configuredNetwork.SSID)) {
					return configuredNetwork;
				}
			}
		}
		return null;
	}

	/**
	 * Reverse of findWifiConfiguration: it quotes each wanted SSID and compares it with a system
	 * SSID that is already quoted; a null ssid yields false.
	 */
	private static boolean newWifiConfigurationExists(List<WifiConfiguration> wifiConfigurations, String ssid) {
		if (ssid != null) {
			for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
				if (String.format("\"%1$s\"", wifiConfiguration.getSsid()).equals(ssid)) {
					return true;
				}
			}
		}

		return false;
	}

	public static void setAudioConfiguration(AudioConfiguration audioConfiguration) {
		Log.i(TAG, "pref: setAudioConfiguration " + audioConfiguration);
		if(audioConfiguration != null) {
			try {
				AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int maxVolume;
				// Each stream is set only when its value is non-null, so streams left null keep
				// their current volume.
				if (audioConfiguration.getMusicVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Volumes arrive as percentages of each stream's maximum: 50 with a maximum of
					// 15 gives 0.15 × 50 = 7.5, truncated to 7, so small percentages can become 0.
					// Flag 0 sets the level without showing UI or playing a sound.
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(audioConfiguration.getMusicVolume() * multiplier), 0);
				}
				if (audioConfiguration.getSystemVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_SYSTEM, (int) (audioConfiguration.getSystemVolume() * multiplier), 0);
				}
				if (audioConfiguration.getNotificationVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int)(audioConfiguration.getNotificationVolume() * multiplier), 0);
				}
				if (audioConfiguration.getAlarmVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_ALARM, (int)(audioConfiguration.getAlarmVolume() * multiplier), 0);
				}
				if (audioConfiguration.getVoiceCallVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)(audioConfiguration.getVoiceCallVolume() * multiplier), 0);
				}
				if (audioConfiguration.getRingVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_RING, (int)(audioConfiguration.getRingVolume() * multiplier), 0);
				}
				if (audioConfiguration.getDtmfVolume() != null) {
					maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_DTMF);
					double multiplier = (double)maxVolume / 100.0;
					audio.setStreamVolume(AudioManager.STREAM_DTMF, (int)(audioConfiguration.getDtmfVolume() * multiplier), 0);
				}
				// STREAM_ACCESSIBILITY exists only from Android O on, so the accessibility volume
				// is ignored on older versions.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (audioConfiguration.getAccessibilityVolume() != null) {
						maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_ACCESSIBILITY);
						double multiplier = (double) maxVolume / 100.0;
						audio.setStreamVolume(AudioManager.STREAM_ACCESSIBILITY, (int) (audioConfiguration.getAccessibilityVolume() * multiplier), 0);
					}
				}

				// The phone gains are only stored, not applied, and null values remove the stored
				// ones; an exception while setting any stream skips these two writes.
				setPhoneVolume(audioConfiguration.getPhoneVolumeGain());
				setPhoneMicrophoneGain(audioConfiguration.getPhoneMicrophoneGain());
			} catch (Exception ex) {
				Log.e(TAG, "setAudioConfiguration", ex);
			}
		}
	}

	public static void setScreenBrightness(Double brightness) {
		Log.i(TAG, "pref: setScreenBrightness " + brightness);
		if (brightness != null) {
			try {
				ContentResolver contentResolver = context.getContentResolver();
				// The value is truncated to an int, so 127.9 becomes 127; a null leaves the
				// setting untouched, and any exception from the settings write is only logged.
				Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness.intValue());
			} catch (Exception ex) {
				Log.e(TAG, "setScreenBrightness", ex);
			}
		}
	}

	public static UserProfile getUserProfile() {
		// The profile is rebuilt from the individual keys on each call: missing flags read false,
		// and missing ids and strings read null.
		UserProfile userProfile = new UserProfile();
		userProfile.setActivationCode(getString(PREF_USERPROFILE_ACTIVATION_CODE));
		userProfile.setActivationEndDate(getString(PREF_USERPROFILE_ACTIVATION_END_DATE));
		userProfile.setAdmin(getBoolean(PREF_USERPROFILE_IS_ADMIN));
		userProfile.setDebug(getBoolean(PREF_USERPROFILE_IS_DEBUG));
		userProfile.setDeveloper(getBoolean(PREF_USERPROFILE_IS_DEVELOPER));
		userProfile.setDeviceUuid(getString(PREF_USERPROFILE_DEVICE_UUID));
		userProfile.setDisplayConfigurationUuid(getString(PREF_USERPROFILE_DISPLAY_CONFIGURATION_UUID));
		userProfile.setDisplayTypeUuid(getString(PREF_USERPROFILE_DISPLAY_TYPE_UUID));
		userProfile.setEmail(getString(PREF_USERPROFILE_EMAIL));
		userProfile.setEnabled(getBoolean(PREF_USERPROFILE_IS_ENABLED));
		userProfile.setFirstName(getString(PREF_USERPROFILE_FIRST_NAME));
		// getInteger keeps a missing id as null instead of -1.
		userProfile.setId(getInteger(PREF_USERPROFILE_ID));
		userProfile.setDemo(getBoolean(PREF_USERPROFILE_IS_DEMO));
		userProfile.setLastName(getString(PREF_USERPROFILE_LAST_NAME));
		userProfile.setName(getString(PREF_USERPROFILE_NAME));
		userProfile.setRoomUnitUuid(getString(PREF_USERPROFILE_ROOM_UNIT_UUID));
		userProfile.setSalutationUuid(getString(PREF_USERPROFILE_SALUTATION_UUID));
		userProfile.setSecret(getString(PREF_USERPROFILE_SECRET));
		userProfile.setSiteUuid(getString(PREF_USERPROFILE_SITE_UUID));
		userProfile.setSoftwareVersion(getString(PREF_USERPROFILE_SOFTWARE_VERSION));
		userProfile.setSoftwareVersionUpdateDate(getString(PREF_USERPROFILE_SOFTWARE_VERSION_UPDATE_DATE));
		userProfile.setSuperAdmin(getBoolean(PREF_USERPROFILE_IS_SUPER_ADMIN));
		userProfile.setThemeUuid(getString(PREF_USERPROFILE_THEME_UUID));
		userProfile.setUserProfileTypeId(getInteger(PREF_USERPROFILE_USER_PROFILE_TYPE_ID));
		userProfile.setUsername(getString(PREF_USERPROFILE_USERNAME));
		userProfile.setUuid(getString(PREF_USERPROFILE_UUID));
		userProfile.setWebsite(getString(PREF_USERPROFILE_WEBSITE));
		return userProfile;
	}

	public static void setUserProfile(UserProfile value) {
		Log.i(TAG, "pref: setUserProfile " + value);
		// Each field is written with its own apply, and null strings and ids remove their keys, so
		// a profile without a value clears the earlier one; a null profile changes nothing.
		if (value != null) {
			try {
				setString(PREF_USERPROFILE_ACTIVATION_CODE, value.getActivationCode());
				setString(PREF_USERPROFILE_ACTIVATION_END_DATE, value.getActivationEndDate());
				setBoolean(PREF_USERPROFILE_IS_ADMIN, value.isAdmin());
				setBoolean(PREF_USERPROFILE_IS_DEBUG, value.isDebug());
				setBoolean(PREF_USERPROFILE_IS_DEVELOPER, value.isDeveloper());
				setString(PREF_USERPROFILE_DEVICE_UUID, value.getDeviceUuid());
				setString(PREF_USERPROFILE_DISPLAY_CONFIGURATION_UUID, value.getDisplayConfigurationUuid());
				setString(PREF_USERPROFILE_DISPLAY_TYPE_UUID, value.getDisplayTypeUuid());
				setString(PREF_USERPROFILE_EMAIL, value.getEmail());
				setBoolean(PREF_USERPROFILE_IS_ENABLED, value.isEnabled());
				setString(PREF_USERPROFILE_FIRST_NAME, value.getFirstName());
				setInteger(PREF_USERPROFILE_ID, value.getId());
				setBoolean(PREF_USERPROFILE_IS_DEMO, value.isDemo());
				setString(PREF_USERPROFILE_LAST_NAME, value.getLastName());
				setString(PREF_USERPROFILE_NAME, value.getName());
				setString(PREF_USERPROFILE_ROOM_UNIT_UUID, value.getRoomUnitUuid());
				setString(PREF_USERPROFILE_SALUTATION_UUID, value.getSalutationUuid());
				setString(PREF_USERPROFILE_SECRET, value.getSecret());
				setString(PREF_USERPROFILE_SITE_UUID, value.getSiteUuid());
				setString(PREF_USERPROFILE_SOFTWARE_VERSION, value.getSoftwareVersion());
				setString(PREF_USERPROFILE_SOFTWARE_VERSION_UPDATE_DATE, value.getSoftwareVersionUpdateDate());
				setBoolean(PREF_USERPROFILE_IS_SUPER_ADMIN, value.isSuperAdmin());
				setString(PREF_USERPROFILE_THEME_UUID, value.getThemeUuid());
				setInteger(PREF_USERPROFILE_USER_PROFILE_TYPE_ID, value.getUserProfileTypeId());
				setString(PREF_USERPROFILE_USERNAME, value.getUsername());
				setString(PREF_USERPROFILE_UUID, value.getUuid());
				setString(PREF_USERPROFILE_WEBSITE, value.getWebsite());
			} catch (Exception ex) {
				// An exception stops the remaining writes, while fields written before it keep
				// their new values.
				Log.e(TAG, "setUserProfile", ex);
			}
		}
	}
	// #endregion

	// #region Visit
	public static String getVisitApartmentUuid() {
		return getString(PREF_VISIT_APARTMENT_UUID);
	}

	public static void setVisitApartmentUuid(String value) {
		Log.i(TAG, "pref: setApartmentUuid " + value);
		setString(PREF_VISIT_APARTMENT_UUID, value);
	}

	public static String getVisitApartmentName() {
		return getString(PREF_VISIT_APARTMENT_NAME);
	}

	public static void setVisitApartmentName(String value) {
		Log.i(TAG, "pref: setApartmentName " + value);
		setString(PREF_VISIT_APARTMENT_NAME, value);
	}

	public static String getVisitEmail() {
		return getString(PREF_VISIT_EMAIL);
	}

	public static void setVisitEmail(String value) {
		Log.i(TAG, "pref: setVisitEmail " + value);
		setString(PREF_VISIT_EMAIL, value);
	}

	public static String getVisitFirstName() {
		return getString(PREF_VISIT_FIRSTNAME);
	}

	public static void setVisitFirstName(String value) {
		Log.i(TAG, "pref: setVisitFirstName " + value);
		setString(PREF_VISIT_FIRSTNAME, value);
	}

	public static String getVisitLastName() {
		return getString(PREF_VISIT_LASTNAME);
	}

	public static void setVisitLastName(String value) {
		Log.i(TAG, "pref: setVisitLastName " + value);
		setString(PREF_VISIT_LASTNAME, value);
	}

	public static String getVisitSalutationName() {
		return getString(PREF_VISIT_SALUTATION_NAME);
	}

	public static void setVisitSalutationName(String value) {
		Log.i(TAG, "pref: setVisitSalutationName " + value);
		setString(PREF_VISIT_SALUTATION_NAME, value);
	}

	public static String getVisitSiteUuid() {
		return getString(PREF_VISIT_SITE_UUID);
	}

	public static void setVisitSiteUuid(String value) {
		Log.i(TAG, "pref: setSiteUuid " + value);
		setString(PREF_VISIT_SITE_UUID, value);
	}

	public static boolean getVisitWelcomeMessageRead() {
		// False until the flag is first written.
		return getBoolean(PREF_VISIT_WELCOME_MESSAGE_READ);
	}

	public static void setVisitWelcomeMessageRead(boolean value) {
		Log.i(TAG, "pref: setVisitWelcomeMessageRead " + value);
		setBoolean(PREF_VISIT_WELCOME_MESSAGE_READ, value);
	}
	// #endregion Visit

	public static int getLogPosition() {
		// 0 while no log position has been stored.
		return getInt(PREF_LOG_POSITION, 0);
	}

	public static void setLogPosition(int value) {
		setInt(PREF_LOG_POSITION, value);
	}
}
