// A small working replacement for Restring (dev.b3nedikt.restring), written for this app.
package dev.b3nedikt.restring

import android.content.res.Resources

/** [base]'s resources, with the strings and plurals put in [Restring] answered first. */
@Suppress("DEPRECATION")
internal class RestringResources(private val base: Resources) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    override fun getText(id: Int): CharSequence = Restring.textOrNull(this, id) ?: base.getText(id)

    override fun getText(id: Int, def: CharSequence?): CharSequence? = Restring.textOrNull(this, id) ?: base.getText(id, def)

    override fun getString(id: Int): String = getText(id).toString()

    override fun getString(id: Int, vararg formatArgs: Any?): String =
        String.format(configuration.locales[0], getString(id), *formatArgs)

    override fun getQuantityText(id: Int, quantity: Int): CharSequence =
        Restring.quantityTextOrNull(this, id, quantity) ?: base.getQuantityText(id, quantity)

    override fun getQuantityString(id: Int, quantity: Int): String = getQuantityText(id, quantity).toString()

    override fun getQuantityString(id: Int, quantity: Int, vararg formatArgs: Any?): String =
        String.format(configuration.locales[0], getQuantityString(id, quantity), *formatArgs)
}
