package com.nortetec.zumbastudent.service

import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.utils.Constants
import org.json.JSONArray

/**
 * TV-show videos, a page at a time; returns false when the request was not sent.
 */
class TvShowService(activity: BaseActivity) : BaseService(activity) {

    fun getVideos(page: Int, language: String, callback: (ServiceResponse<JSONArray>) -> Unit): Boolean {
        val params = hashMapOf("language" to language, PAGE_PARAM to page.toString(),
            PER_PAGE_PARAM to Constants.ITEMS_PER_PAGE.toString())
        return send { makeGetJSONArrayRequest(getUrl("tv_shows", params), callback = callback) }
    }
}
