// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Turns the login screen's result, handed on from the activity's onActivityResult, into a call of
 * the registered [FacebookCallback].
 */
class CallbackManager private constructor() {
    internal var loginCallback: FacebookCallback<LoginResult>? = null

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManager()
    }

    /**
     * RESULT_OK with a token becomes onSuccess, RESULT_CANCELED onCancel, anything else onError.
     * Returns false for other request codes.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = loginCallback
        if (requestCode != LoginManager.REQUEST_CODE || callback == null) return false
        val token = data?.getStringExtra(LoginManager.EXTRA_TOKEN)
        val id = data?.getStringExtra(LoginManager.EXTRA_ID)
        when {
            resultCode == Activity.RESULT_OK && token != null && id != null -> {
                val accessToken = AccessToken(token, id, data.getStringExtra(LoginManager.EXTRA_EMAIL))
                LoginManager.getInstance().accessToken = accessToken
                callback.onSuccess(LoginResult(accessToken))
            }
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            else -> callback.onError(
                FacebookException(data?.getStringExtra(LoginManager.EXTRA_ERROR) ?: "Log in attempt failed")
            )
        }
        return true
    }
}
