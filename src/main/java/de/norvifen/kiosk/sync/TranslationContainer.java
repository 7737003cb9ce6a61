/*
 * Collects the translated strings of one item in a map keyed by language id and then by column
 * name. add fills the map, and get reads from it, falling back to the default language.
 */
package de.norvifen.kiosk.sync;

import de.norvifen.kiosk.pref.PrefUtils;

import java.util.HashMap;
import java.util.Map;

public class TranslationContainer {

	private long itemId;

	// <languageId, Map<columName, targetValue>>
	private Map<Long, Map<String, String>> translations = new HashMap<>();

	public TranslationContainer(long itemId) {
		this.itemId = itemId;
	}

	public void add(Language language, String column, String value) {
		Map<String, String> columNameWithValue = translations.get(language.getId());
		if (columNameWithValue == null) {
			columNameWithValue = new HashMap<>();
			translations.put(language.getId(), columNameWithValue);
		}

		// A second add for the same language and column replaces the first value.
		columNameWithValue.put(column, value);
	}

	/**
	 * Falls back to the default language only when the target language has no entries at all. If
	 * neither language has entries the result is "". If a language has entries but not this
	 * column, the result is null.
	 */
	public String get(Language targetLanguage, String targetColumn) {
		String value = "";
		Map<String, String> columNameWithValue = translations.get(targetLanguage.getId());
		if (columNameWithValue == null) {
			columNameWithValue = translations.get(PrefUtils.getDefaultLanguageId());
		}

		if (columNameWithValue != null) {
			value = columNameWithValue.get(targetColumn);
		}

		return value;
	}
}
