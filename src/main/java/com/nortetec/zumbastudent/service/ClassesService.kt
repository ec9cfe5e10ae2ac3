package com.nortetec.zumbastudent.service

import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.utils.Constants
import org.json.JSONArray
import org.json.JSONObject

/**
 * Class types, their songs and covers, and unlocking a class with the code from its box. The stored
 * API key goes with every call (BaseService's default headers); each call returns false when the
 * request was not sent.
 */
class ClassesService(activity: BaseActivity) : BaseService(activity) {
    companion object {
        private const val CONTROLLER = "class_types"
        private const val LANGUAGE_PARAM = "language"
    }

    /**
     * All class types, each with is_registered for the signed-in user.
     */
    fun getClassesTypes(language: String, callback: (ServiceResponse<JSONArray>) -> Unit): Boolean =
        send { makeGetJSONArrayRequest(getUrl(CONTROLLER, hashMapOf(LANGUAGE_PARAM to language)), callback = callback) }

    /**
     * One page of the class's songs: total_count and media (id, name, duration_sec, url).
     */
    fun getClassTypeMusicList(classInfo: ClassTypeInfo, language: String, page: Int,
                              callback: (ServiceResponse<JSONObject>) -> Unit): Boolean {
        val id = classInfo.id ?: return false
        val params = hashMapOf(LANGUAGE_PARAM to language, PAGE_PARAM to page.toString(),
            PER_PAGE_PARAM to Constants.SONGS_ITEMS_PER_PAGE.toString())
        return send { makeGetJSONRequest(getUrl(CONTROLLER, "$id/media", params), callback = callback) }
    }

    /**
     * The class type JSON with its api_cover images.
     */
    fun getClassTypeMusicCover(classInfo: ClassTypeInfo, language: String,
                               callback: (ServiceResponse<JSONObject>) -> Unit): Boolean {
        val id = classInfo.id ?: return false
        return send { makeGetJSONRequest(getUrl(CONTROLLER, "$id", hashMapOf(LANGUAGE_PARAM to language)), callback = callback) }
    }

    /**
     * Registers the code's class for the user: upc_code and class_type, or an error.
     */
    fun upcCodeActivate(code: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        send {
            makePostJSONRequest(getUrl("upc_codes", "activate", hashMapOf(LANGUAGE_PARAM to language)),
                JSONObject().put("upc_code", code), callback = callback)
        }
}
