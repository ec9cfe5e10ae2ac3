// A small working replacement for the b3nedikt ViewPump (dev.b3nedikt.viewpump), written for this app.
package dev.b3nedikt.viewpump

import android.util.AttributeSet
import android.view.View

/** The interceptors that views inflated through a [ViewPumpContextWrapper] pass. */
class ViewPump private constructor(private val interceptors: List<Interceptor>) {

    class Builder internal constructor() {
        private val interceptors = ArrayList<Interceptor>()

        fun addInterceptor(interceptor: Interceptor) = apply { interceptors += interceptor }

        fun build() = ViewPump(interceptors.toList())
    }

    companion object {
        @Volatile
        private var current: ViewPump? = null

        /** Makes [viewPump] the one every wrapped context uses. */
        @JvmStatic
        fun init(viewPump: ViewPump) {
            current = viewPump
        }

        @JvmStatic
        fun builder() = Builder()

        internal fun intercept(view: View, attrs: AttributeSet) {
            current?.interceptors?.forEach { it.intercept(view, attrs) }
        }
    }
}
