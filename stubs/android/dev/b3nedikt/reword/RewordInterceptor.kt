// A small working replacement for Reword (dev.b3nedikt.reword), written for this app.
package dev.b3nedikt.reword

import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.viewpump.Interceptor

/**
 * Gives an inflated TextView (and so EditText and Button) the Restring strings for the string
 * resources its layout names in android:text and android:hint.
 */
object RewordInterceptor : Interceptor {

    override fun intercept(view: View, attrs: AttributeSet) {
        if (view !is TextView) return
        for (i in 0 until attrs.attributeCount) {
            val id = attrs.getAttributeResourceValue(i, 0)
            if (id == 0) continue
            when (attrs.getAttributeNameResource(i)) {
                android.R.attr.text -> Restring.textOrNull(view.resources, id)?.let { view.text = it }
                android.R.attr.hint -> Restring.textOrNull(view.resources, id)?.let { view.hint = it }
            }
        }
    }
}
