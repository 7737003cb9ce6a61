package de.norvifen.kiosk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language the app shows, as a lower-case ISO 639-1 code ("de", "en"), and applies it
 * to the resources of a context. The code is stored in the default preferences that PrefUtils
 * uses; until one is chosen, the device locale's language applies.
 */
public class LocaleHelper {
	private static final String TAG = LogUtils.makeLogTag(LocaleHelper.class);

	private static final String PREF_LANGUAGE = "pref_language";

	/**
	 * For attachBaseContext: returns a context whose resources use the stored language.
	 */
	public static Context onAttach(Context context) {
		return updateResources(context, getLanguage(context));
	}

	public static String getLanguage(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(PREF_LANGUAGE, Locale.getDefault().getLanguage());
	}

	/**
	 * Stores the language and applies it to the given context's resources at once. Activities
	 * created later take it up through onAttach.
	 */
	public static Context setLocale(Context context, String language) {
		Log.i(TAG, "setLocale " + language);
		Locale locale = new Locale(language);
		// Stored as the Locale normalizes it, so getLanguage returns the applied code.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(PREF_LANGUAGE, locale.getLanguage()).apply();
		return updateResources(context, locale.getLanguage());
	}

	private static Context updateResources(Context context, String language) {
		Locale locale = new Locale(language);
		// Date and number formats follow the chosen language too.
		Locale.setDefault(locale);

		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		// Configuration.setLocale and createConfigurationContext need API 17 (JELLY_BEAN_MR1).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLocale(locale);
		} else {
			configuration.locale = locale;
		}
		// Updated in place as well, for callers that keep the context they passed in.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return context.createConfigurationContext(configuration);
		}
		return context;
	}
}
