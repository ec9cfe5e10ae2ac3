// A small working replacement for the b3nedikt ViewPump (dev.b3nedikt.viewpump), written for this app.
package dev.b3nedikt.viewpump

import android.util.AttributeSet
import android.view.View

/** Sees each view inflated through a [ViewPumpContextWrapper], with its layout attributes. */
fun interface Interceptor {
    fun intercept(view: View, attrs: AttributeSet)
}
