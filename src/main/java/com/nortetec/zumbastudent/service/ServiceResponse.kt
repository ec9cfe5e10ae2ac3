package com.nortetec.zumbastudent.service

import com.android.volley.VolleyError
import org.json.JSONObject

/**
 * The outcome of one request: the parsed body, or the Volley error with what its body says.
 */
sealed class ServiceResponse<out T> {
    data class Success<out T>(val result: T) : ServiceResponse<T>()

    class Error<out T>(val error: VolleyError) : ServiceResponse<T>() {
        /**
         * Null when no HTTP answer arrived (no connection, timeout).
         */
        val statusCode: Int?
            get() = error.networkResponse?.statusCode

        /**
         * The error body as JSON, or null when it is missing or not a JSON object.
         */
        val parsedDescription: JSONObject? by lazy {
            try {
                error.networkResponse?.data?.let { JSONObject(String(it, Charsets.UTF_8)) }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The body's "code" and "error" fields; null when absent.
         */
        val info: Info by lazy {
            Info(parsedDescription?.optString("code")?.ifEmpty { null },
                parsedDescription?.optString("error")?.ifEmpty { null })
        }
    }

    data class Info(val code: String?, val error: String?)
}
