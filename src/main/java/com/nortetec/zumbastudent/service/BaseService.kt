/*
 * Provides a base for services that call a JSON HTTP API through Volley. Subclasses build URLs
 * from the host constant plus a controller and optional action, then issue GET, POST, PUT or
 * DELETE object requests or GET array requests on one queue per application context. Each outcome
 * reaches the caller's callback as ServiceResponse.Success or ServiceResponse.Error, and the
 * coroutine variants suspend until that callback fires. Unless custom headers are given, every
 * request sends a JSON Accept header and the stored API key as Authorization, and send runs a
 * request only when a connection exists.
 */
package com.nortetec.zumbastudent.service

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.utils.Constants
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Base Service class
 */
open class BaseService(protected var context: BaseActivity)  {
    /**
     * The protected page and per-page keys can be put into the parameter map that getUrl turns
     * into query parameters.
     */
    companion object {
        @JvmStatic
        protected val PER_PAGE_PARAM: String = "per_page"
        @JvmStatic
        protected val PAGE_PARAM: String = "page"

        const val JSON_MIME_TYPE = "application/json"
        const val ACCEPT_HEADER_KEY = "Accept"
        const val AUTHORIZATION_HEADER_KEY = "Authorization"
        const val UTF8 = "utf-8"

        /**
         * A WeakHashMap is not thread-safe, so every access goes through synchronized(queues), and
         * an entry can be dropped once its Context key is no longer strongly referenced.
         */
        private val queues = WeakHashMap<Context, RequestQueue>()

        // Basic auth header value for the server credentials
        val serverAuth: String by lazy {
            "Basic " + Base64.encodeToString("${Constants.USERNAME}:${Constants.PASSWORD}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }

    /**
     * The queue is created on first use, one for the application, so no activity is held and no
     * dispatcher threads pile up as services come and go.
     */
    private val requestQueue: RequestQueue
        get() = synchronized(queues) {
            // Keying by applicationContext makes every service in the app share one queue, and
            // getOrPut inside the lock creates it only on the first miss, so two threads cannot
            // each build one.
            queues.getOrPut(context.applicationContext) { Volley.newRequestQueue(context.applicationContext) }
        }

    /**
     * Each entry carries the int Volley expects for a request method; DEPRECATED_GET_OR_POST
     * carries -1 rather than a Request.Method constant.
     */
    protected enum class Method(val intValue: Int) {
        DEPRECATED_GET_OR_POST(-1),
        GET(Request.Method.GET),
        POST(Request.Method.POST),
        PUT(Request.Method.PUT),
        DELETE(Request.Method.DELETE),
        HEAD(Request.Method.HEAD),
        OPTIONS(Request.Method.OPTIONS),
        TRACE(Request.Method.TRACE),
        PATCH(Request.Method.PATCH)
    }

    /**
     * The device's ANDROID_ID gets "_student" appended, so an id of abc123 gives abc123_student.
     */
    protected fun getDeviceToken(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) + "_student"
    }

    /**
     * This may be null; the default headers then send an empty Authorization value.
     */
    internal fun getAuth(): String? {
        return context.preferencesManager.apiKey
    }

    /**
     * Runs the request only with a connection; returns whether it was sent.
     */
    protected fun send(request: () -> Unit): Boolean =
        NetworkManager.hasConnection(context).also { if (it) request() }

    private fun makeJSONRequest(method: Method,
                        url : String,
                        jsonObject: JSONObject?,
                        customHeaders: Map<String,String>?,
                        callback: (ServiceResponse<JSONObject>) -> Unit) {
        // The anonymous subclass exists to override getHeaders, and both listeners wrap the
        // outcome in ServiceResponse, so the caller handles success and failure in one callback.
        val jRequest = object : JsonObjectRequest(method.intValue,
                url,
                jsonObject,
                Response.Listener<JSONObject> { response ->
                    callback(ServiceResponse.Success(response))
                },
                Response.ErrorListener { error ->
                    callback(ServiceResponse.Error(error))
                }) {
            // Custom headers replace the defaults instead of merging with them, so a caller
            // passing its own map must add Authorization itself. getAuth is read whenever Volley
            // asks for headers, not when the request is built.
            override fun getHeaders(): Map<String, String> = customHeaders
                ?: mapOf(ACCEPT_HEADER_KEY to JSON_MIME_TYPE,
                    AUTHORIZATION_HEADER_KEY to (getAuth()?:""))
        }

        requestQueue?.add(jRequest)
    }

    protected fun makeGetJSONRequest(url : String,
                           customHeaders: Map<String,String>? = null,
                           callback: (ServiceResponse<JSONObject>) -> Unit) {
        makeJSONRequest(Method.GET, url, null, customHeaders, callback)
    }

    /**
     * Success resumes with the object and Error rethrows the Volley error at the suspension point,
     * so callers catch it with try/catch. suspendCoroutine is not cancellable, so cancelling the
     * coroutine leaves the queued request running.
     */
    protected suspend fun makeCoGetJSONRequest(url : String, customHeaders: Map<String,String>? = null): JSONObject {
        return suspendCoroutine { cont ->
            makeGetJSONRequest(url, customHeaders) { response ->
                when (response) {
                    is ServiceResponse.Success -> cont.resume(response.result)
                    is ServiceResponse.Error -> cont.resumeWithException(response.error)
                }
            }
        }
    }

    protected fun makePostJSONRequest(url : String,
                           jsonObject: JSONObject?,
                           customHeaders: Map<String,String>? = null,
                           callback: (ServiceResponse<JSONObject>) -> Unit) {
        makeJSONRequest(Method.POST, url, jsonObject, customHeaders, callback)
    }

    protected fun makePutJSONRequest(url : String,
                           jsonObject: JSONObject?,
                           customHeaders: Map<String,String>? = null,
                           callback: (ServiceResponse<JSONObject>) -> Unit) {
        makeJSONRequest(Method.PUT, url, jsonObject, customHeaders, callback)
    }

    protected fun makeDeleteJSONRequest(url : String,
                           jsonObject: JSONObject?,
                           customHeaders: Map<String,String>? = null,
                           callback: (ServiceResponse<JSONObject>) -> Unit) {
        makeJSONRequest(Method.DELETE, url, jsonObject, customHeaders, callback)
    }

    protected fun makeGetJSONArrayRequest(url : String,
                           customHeaders: Map<String,String>? = null,
                           callback: (ServiceResponse<JSONArray>) -> Unit) {

        // This two-callback JsonArrayRequest constructor always issues a GET with no body, which
        // is why no method or payload is passed.
        val jRequest = object: JsonArrayRequest(url,
                Response.Listener<JSONArray> { response ->
                    callback(ServiceResponse.Success(response))
                },
                Response.ErrorListener { error ->
                    callback(ServiceResponse.Error(error))
                })
        {
            override fun getHeaders(): Map<String, String> = customHeaders
                ?: mapOf(ACCEPT_HEADER_KEY to JSON_MIME_TYPE,
                    AUTHORIZATION_HEADER_KEY to (getAuth()?:""))
        }

        requestQueue?.add(jRequest)
    }

    protected suspend fun makeCoGetJSONArrayRequest(url : String,
                                          customHeaders: Map<String,String>? = null): JSONArray {
        return suspendCoroutine { cont ->
            makeGetJSONArrayRequest(url, customHeaders) { response ->
                when (response) {
                    is ServiceResponse.Success -> cont.resume(response.result)
                    is ServiceResponse.Error -> cont.resumeWithException(response.error)
                }
            }
        }
    }


    /**
     * The params string is added unescaped as one more path segment. For example, users, show and
     * 42 give HOST/users/show/42, and a null params leaves HOST/users/show.
     */
    fun getUrlWithParams(controller: String, action: String, params:String?): String {
        var builtUrl = getUrl(controller, action)
        if (params != null) {
            builtUrl = builtUrl + "/" + params
        }

        return builtUrl
    }

    /**
     * The controller name is used to derive the server URL.
     * The query parameters (assumed to be empty if omitted)
     */
    protected fun getUrl (controller: String, action: String, params: HashMap<String, String> = HashMap() ): String {
        // Controller and action are put into the path as given and are not encoded. Query values
        // are encoded by appendQueryParameter, so a map holding page to 2 gives HOST/c/a?page=2.
        // HashMap order is not fixed, so with several parameters their order in the URL can vary.
        val builder = Uri.parse("${Constants.HOST}/$controller/$action")
            .buildUpon()
        for (entry in params.entries) {
            builder.appendQueryParameter(entry.key, entry.value)
        }
        return builder.build().toString()
    }

    /**
     * The controller name is used to derive the server URL.
     * The query parameters (assumed to be empty if omitted)
     */
    protected fun getUrl(controller: String, params: HashMap<String, String> = HashMap()): String {
        // This builds the same kind of URL but without an action segment, so users with an empty
        // map gives HOST/users.
        val builder = Uri.parse("${Constants.HOST}/$controller")
            .buildUpon()
        for (entry in params.entries) {
            builder.appendQueryParameter(entry.key, entry.value)
        }
        return builder.build().toString()

    }

}
