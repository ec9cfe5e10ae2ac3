/*
 * Stores an API key, user fields and language settings in the app's default SharedPreferences,
 * with one property per Key. Every getter reads and every setter writes straight through the
 * private read and save helpers, so no value is cached apart from the preferences object itself.
 * Language lists and maps are stored as JSON strings through WrapperManager. Instances come from
 * the companion, which is handed the private constructor.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.utils.SingletonHolder
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import org.json.JSONObject

class PreferencesManager private constructor(context: Context) {
	/**
	 * Opened on the first property access rather than at construction, and the lambda holds the
	 * context until then.
	 */
	private val sharedPreferences: SharedPreferences by lazy { PreferenceManager.getDefaultSharedPreferences(context) }

	var apiKey: String?
		get() = readString(Key.API_KEY)
		set(newValue) = saveString(Key.API_KEY, newValue)

	var userEmail: String?
		get() = readString(Key.EMAIL)
		set(newValue) = saveString(Key.EMAIL, newValue)

	/**
	 * -1 stands for no id. The getter turns any negative stored value into null, and the setter
	 * removes the key for null or negative input, so setting -5 and then reading gives null.
	 */
	var userId: Long?
		get() = readLong(Key.USER_ID, -1).let { if (it < 0) null else it }
		set(newValue) = if (newValue == null || newValue < 0) saveLong(Key.USER_ID, null) else saveLong(Key.USER_ID, newValue)

	var user: String?
		get() = readString(Key.USER)
		set(newValue) = saveString(Key.USER, newValue)

	var languages: List<Language.Info>?
	    get() = readWrappableList(Key.LANGUAGES)
	    set(newValue) = saveWrappable(Key.LANGUAGES, newValue)

	var currentLanguage: String?
		get() = readString(Key.CURRENT_LANGUAGE)
		set(newValue) = saveString(Key.CURRENT_LANGUAGE, newValue)
	val currentLanguageOrDefault: String
		get() = currentLanguage ?: "en"

	/**
	 * Written as the text of a JSONObject built from the map, and read back through
	 * WrapperManager.wrap.
	 */
	var languagesLastUpdate: Map<String, Double>?
		get() = readWrappable(Key.LANGUAGES_LAST_UPDATE)
		set(newValue) = saveString(Key.LANGUAGES_LAST_UPDATE, newValue?.let { JSONObject(it).toString() })

	private fun saveString(key: Key, value: String?) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// read right after a save sees the new value.
		with(sharedPreferences.edit()) {
			putString(key.string, value)
			apply()
		}
	}

	private fun readString(key: Key, valueDefault: String? = null) = sharedPreferences.getString(key.string, valueDefault)

	private fun saveLong(key: Key, value: Long?) {
		with(sharedPreferences.edit()) {
			// Removing the key, rather than storing a marker, makes readLong fall back to its
			// default.
			if (value == null) remove(key.string) else putLong(key.string, value)
			apply()
		}
	}

	private fun readLong(key: Key, valueDefault: Long) = sharedPreferences.getLong(key.string, valueDefault)

	private inline fun <reified T> saveWrappable(key: Key, value: T?) = saveString(key, value?.let { WrapperManager.wrap<T>(it) })

	private fun saveWrappable(key: Key, value: String?) = saveString(key, value)

	/**
	 * Gives null both when the key is absent and when the stored JSON fails to parse.
	 */
	private inline fun <reified T> readWrappable(key: Key): T? = readString(key)?.let { WrapperManager.wrap<T>(it) }

	private inline fun <reified T> readWrappableList(key: Key): List<T>? = readString(key)?.let { WrapperManager.wrapList<T>(it) }

	fun removeApiKey() {
		apiKey = null
	}

	val isLogged: Boolean get() = apiKey.isNullOrWhiteSpace().not()

	companion object : SingletonHolder<PreferencesManager, Context>(::PreferencesManager) {
	}

	enum class Key(val string: String) {
		USER("user"),
		API_KEY("api_key"),
		EMAIL("user_email"),
		USER_ID("user_id"),
		LANGUAGES("languages"),
		CURRENT_LANGUAGE("current_language"),
		LANGUAGES_LAST_UPDATE("languages_last_update")
	}
}
