// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

/**
 * The token the login screen answered, with the profile it belongs to ([userId], and [email] when
 * the login screen gave one), which [GraphRequest] answers from.
 */
class AccessToken(val token: String, internal val userId: String, internal val email: String?)
