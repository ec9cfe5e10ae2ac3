// A small working replacement for the b3nedikt ViewPump (dev.b3nedikt.viewpump), written for this app.
package dev.b3nedikt.viewpump

import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

/**
 * A context whose layout inflater hands each view it makes to [ViewPump]'s interceptors: views
 * made by the factory set on it (AppCompat's, in an activity), and views it makes itself.
 * Views of a class named in full are seen only when some factory is set.
 */
class ViewPumpContextWrapper private constructor(base: Context) : ContextWrapper(base) {

    private var inflater: LayoutInflater? = null

    override fun getSystemService(name: String): Any? {
        if (name != LAYOUT_INFLATER_SERVICE) return super.getSystemService(name)
        return inflater ?: PumpInflater(super.getSystemService(name) as LayoutInflater, this).also { inflater = it }
    }

    private class PumpInflater(private val original: LayoutInflater, context: Context) : LayoutInflater(original, context) {

        override fun cloneInContext(newContext: Context): LayoutInflater = PumpInflater(this, newContext)

        /**
         * The factory is also set on the wrapped inflater, and views come from what that one made
         * of it, so an inner wrapper's interceptors (another ViewPump's) run too.
         */
        override fun setFactory2(factory: Factory2) {
            if (original.factory2 == null) original.setFactory2(factory)
            val inner = original.factory2 ?: factory
            super.setFactory2(object : Factory2 {
                override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
                    val view = inner.onCreateView(parent, name, context, attrs)
                        ?: if (name.contains('.')) createView(context, name, null, attrs) else null
                    return view?.also { ViewPump.intercept(it, attrs) }
                }

                override fun onCreateView(name: String, context: Context, attrs: AttributeSet) =
                    onCreateView(null, name, context, attrs)
            })
        }

        /** Short names: the framework's widget packages first, then android.view. */
        override fun onCreateView(name: String, attrs: AttributeSet): View? {
            for (prefix in PREFIXES) {
                try {
                    return createView(name, prefix, attrs) ?: continue
                } catch (e: ClassNotFoundException) {
                }
            }
            return super.onCreateView(name, attrs)
        }

        override fun onCreateView(viewContext: Context, parent: View?, name: String, attrs: AttributeSet?): View? =
            super.onCreateView(viewContext, parent, name, attrs)?.also { if (attrs != null) ViewPump.intercept(it, attrs) }
    }

    companion object {
        private val PREFIXES = arrayOf("android.widget.", "android.webkit.", "android.app.")

        @JvmStatic
        fun wrap(base: Context): Context = ViewPumpContextWrapper(base)
    }
}
