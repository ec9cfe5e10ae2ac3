/*
 * Wires the find-class button to open FIND_CLASS_URI in a browser; if the layout has no such
 * button, nothing happens.
 */
package com.nortetec.zumbastudent.activity.helper

import android.app.Activity
import android.view.View
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.utils.Constants

object FindClassHelper {

    fun initFindClassBtn(activity: Activity) {
        activity.findViewById<View>(R.id.find_class_btn)?.setOnClickListener { openFindClassUrl(activity) }
    }

    fun openFindClassUrl(activity: Activity) {
        Constants.AppEndpoint.FIND_CLASS_URI.openBrowser(activity)
    }
}
