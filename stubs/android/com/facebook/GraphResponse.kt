// A plain stand-in for the Facebook sign-in SDK (com.facebook), letting the app's code run.
package com.facebook

/** The reply handed beside the profile JSON; the app reads nothing from it. */
class GraphResponse internal constructor()
