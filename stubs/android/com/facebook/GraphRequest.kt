// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.facebook.login.LoginManager
import org.json.JSONObject

/**
 * A "me" request: answers the signed-in profile, `id` and `email` (only when one was given), on
 * the main looper. A token that is no longer held (after logOut) gets an empty object.
 */
class GraphRequest private constructor(
    private val accessToken: AccessToken,
    private val callback: GraphJSONObjectCallback
) {
    /** The fields asked for; the stand-in always answers id and email. */
    var parameters: Bundle = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject, response: GraphResponse?)
    }

    fun executeAsync() {
        val json = JSONObject()
        if (LoginManager.getInstance().accessToken?.token == accessToken.token) {
            json.put("id", accessToken.userId)
            accessToken.email?.let { json.put("email", it) }
        }
        Handler(Looper.getMainLooper()).post { callback.onCompleted(json, GraphResponse()) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken, callback: GraphJSONObjectCallback): GraphRequest {
            return GraphRequest(accessToken, callback)
        }
    }
}
