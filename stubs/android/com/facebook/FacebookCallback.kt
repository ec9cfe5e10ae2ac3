// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

/** Hears how a sign-in ended; see [CallbackManager.onActivityResult]. */
interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}
