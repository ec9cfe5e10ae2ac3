/*
 * Collects app-wide constants: string resource ids for error messages, the server host, paging
 * sizes, and the web pages opened in a browser. Each AppEndpoint builds its page URL from the base
 * host, the language saved in PreferencesManager and its own path. It then opens that URL through
 * Utils, either at once or from a view's click listener.
 */
package com.nortetec.zumbastudent.utils

import android.app.Activity
import android.net.Uri
import android.view.View
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.manager.PreferencesManager

object Constants {
    private const val PROD = true
    /**
     * DEBUG is the inverse of PROD, so it is false while PROD is true.
     */
    const val DEBUG = !PROD


    const val NO_INTERNET_ERROR = R.string.your_device_appears_to_be_disconnected_from_the_internet
    const val SERVER_ERROR = R.string.can_t_recieve_data_from_server
    const val NOT_AUTH_ERROR = R.string.you_are_not_authorized
    const val GOOGLE_SERVER_ERROR = R.string.google_service_error
    const val TOKEN_EXPIRED: Int = R.string.token_expired
    const val INCORRECT_USER_NAME_OR_EMAIL_ERROR = R.string.incorrect_email_or_password


    @JvmStatic
    val BASE_HOST: String = System.getProperty("zumba.base_host", "https://www.app.example")
    @JvmStatic
    val HOST = "$BASE_HOST/api/v1"


    const val USERNAME = "YOUR_USERNAME"
    const val PASSWORD = "YOUR_PASSWORD"

    const val SUPPORT_EMAIL = "support@app.example"

    const val FACEBOOK_APP_ID = R.string.facebook_app_id
    const val YOUTUBE_API_KEY = R.string.youtube_api_key

    const val FIRST_PAGE = 1
    const val ITEMS_PER_PAGE = 100
    const val SONGS_ITEMS_PER_PAGE = 100

    const val CODE = "code"

    enum class AppEndpoint (private val stringValue: String) {
        PRIVACY_POLICY_URI("privacy-policy"),
        FIND_CLASS_URI("classes"),
        SHOP("shop");

        /**
         * For example, language "en" with FIND_CLASS_URI gives BASE_HOST followed by
         * "/en/classes".
         */
        private fun buildURI(language: String): Uri {
            val builder = Uri.parse(BASE_HOST).buildUpon()
            builder.appendPath(language)
            builder.appendPath(stringValue)
            return builder.build()
        }

        private fun buildURIString(language: String): String {
            return buildURI(language).toString()
        }

        private fun getCurrentLanguage(activity: Activity): String {
            return PreferencesManager.getInstance(activity).currentLanguageOrDefault
        }

        fun openBrowser(activity: Activity) {
            val currentLanguage = getCurrentLanguage(activity)
            val url = buildURIString(currentLanguage)
            Utils.openBrowser(activity, url)
        }

        fun openBrowserOnClick(activity: Activity, view: View) {
            val currentLanguage = getCurrentLanguage(activity)
            val url = buildURIString(currentLanguage)
            // The language and URL are fixed when the listener is set, so a later language change
            // does not affect this view.
            view.openBrowserOnClick(activity, url)
        }
    }
}

/**
 * This lets a view take an endpoint instead of a URL string and simply delegates to it.
 */
fun View.openBrowserOnClick(activity: Activity, endpoint: Constants.AppEndpoint) {
    endpoint.openBrowserOnClick(activity, this)
}
