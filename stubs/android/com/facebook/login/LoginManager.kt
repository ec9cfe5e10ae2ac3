// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

/**
 * Starts the (absent) Facebook login screen for a result and holds the signed-in token. The
 * screen is the intent [ACTION_LOGIN] with [EXTRA_PERMISSIONS]; it answers [EXTRA_TOKEN],
 * [EXTRA_ID] and, when the account has one, [EXTRA_EMAIL] (or [EXTRA_ERROR] on failure).
 */
class LoginManager private constructor() {
    internal var accessToken: AccessToken? = null

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, ArrayList(permissions))
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** Forgets the signed-in token. */
    fun logOut() {
        accessToken = null
    }

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.loginCallback = callback
    }

    companion object {
        const val ACTION_LOGIN = "com.facebook.LOGIN"
        const val EXTRA_PERMISSIONS = "permissions"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_ID = "id"
        const val EXTRA_EMAIL = "email"
        const val EXTRA_ERROR = "error"
        /** The real SDK's login request code (0xface). */
        const val REQUEST_CODE = 0xface

        private val instance = LoginManager()

        @JvmStatic
        fun getInstance(): LoginManager = instance
    }
}
