@file:JvmName("ConstantsKt")

package com.nortetec.zumbastudent.utils

import android.app.Activity
import android.view.View

/**
 * Lets a view take an endpoint directly; the endpoint picks the language and URL.
 */
fun View.openBrowserOnClick(activity: Activity, endpoint: Constants.AppEndpoint) {
    endpoint.openBrowserOnClick(activity, this)
}
