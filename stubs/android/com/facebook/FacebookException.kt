// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

/** A failed Facebook sign-in; its message is shown to the user. */
open class FacebookException(message: String?) : RuntimeException(message)
