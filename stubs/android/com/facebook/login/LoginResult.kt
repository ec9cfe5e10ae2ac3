// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook.login

import com.facebook.AccessToken

/** A successful sign-in. */
class LoginResult internal constructor(val accessToken: AccessToken)
