package com.nortetec.zumbastudent.service

import com.nortetec.zumbastudent.activity.BaseActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Languages and their strings. Both calls suspend and throw the VolleyError when the request fails.
 */
class LocalizationService(activity: BaseActivity) : BaseService(activity) {
    companion object {
        private const val CONTROLLER = "languages"
        private const val LANGUAGE_PARAM = "language"
    }

    /**
     * Array of code, name and last_modified_date.
     */
    suspend fun getLanguages(): JSONArray =
        makeCoGetJSONArrayRequest(getUrl(CONTROLLER, hashMapOf(LANGUAGE_PARAM to context.preferencesManager.currentLanguageOrDefault)))

    /**
     * Object of string name to text; plural forms are keyed name#one, name#other.
     */
    suspend fun getStrings(language: String): JSONObject =
        makeCoGetJSONRequest(getUrl(CONTROLLER, "strings", hashMapOf(LANGUAGE_PARAM to language)))
}
