// A small working replacement for Restring (dev.b3nedikt.restring), written for this app.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Resources
import android.icu.text.PluralRules
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Strings and plurals put for a locale replace the bundled ones of the same name, in contexts
 * made by [wrapContext], while that locale is current ([setLocale], else the default locale).
 * They are kept in shared preferences, so they outlive the process.
 */
object Restring {

    private var preferences: SharedPreferences? = null
    private val strings = ConcurrentHashMap<String, Map<String, CharSequence>>()
    private val plurals = ConcurrentHashMap<String, Map<String, Map<PluralKeyword, CharSequence>>>()
    @Volatile
    private var locale: Locale? = null

    /** Loads the strings stored by earlier runs. */
    @JvmStatic
    fun init(context: Context) {
        strings.clear()
        plurals.clear()
        locale = null
        val prefs = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences = prefs
        for ((key, value) in prefs.all) {
            val json = JSONObject(value as? String ?: continue)
            when {
                key.startsWith(STRINGS) -> strings[key.removePrefix(STRINGS)] =
                    json.keys().asSequence().associateWith { json.getString(it) }
                key.startsWith(PLURALS) -> plurals[key.removePrefix(PLURALS)] =
                    json.keys().asSequence().associateWith { name ->
                        val forms = json.getJSONObject(name)
                        forms.keys().asSequence().associate { PluralKeyword.valueOf(it) to forms.getString(it) }
                    }
            }
        }
    }

    @JvmStatic
    fun setLocale(locale: Locale) {
        this.locale = locale
    }

    /** Adds [newStrings] (by resource name) to those of [locale]. */
    @JvmStatic
    fun putStrings(locale: Locale, newStrings: Map<String, CharSequence>) {
        val all = (strings[locale.toString()] ?: emptyMap()) + newStrings
        strings[locale.toString()] = all
        store(STRINGS + locale, JSONObject(all.mapValues { it.value.toString() }))
    }

    /** Adds plurals (by resource name, then plural keyword) to those of [locale]. */
    @JvmStatic
    fun putQuantityStrings(locale: Locale, newPlurals: Map<String, Map<PluralKeyword, CharSequence>>) {
        val all = (plurals[locale.toString()] ?: emptyMap()) + newPlurals
        plurals[locale.toString()] = all
        store(PLURALS + locale, JSONObject(all.mapValues { entry ->
            JSONObject(entry.value.entries.associate { it.key.name to it.value.toString() })
        }))
    }

    /** A context whose resources answer with the strings put for the current locale. */
    @JvmStatic
    fun wrapContext(base: Context): Context = object : ContextWrapper(base) {
        private val wrapped by lazy { RestringResources(base.resources) }

        override fun getResources(): Resources = wrapped
    }

    /** The string put under the name of the string resource [id], or null. */
    internal fun textOrNull(resources: Resources, id: Int): CharSequence? =
        entryName(resources, id, "string")?.let { name -> forCurrentLocale(strings)?.get(name) }

    /** The plural form of the plurals resource [id] for [quantity], or null. */
    internal fun quantityTextOrNull(resources: Resources, id: Int, quantity: Int): CharSequence? {
        val name = entryName(resources, id, "plurals") ?: return null
        val forms = forCurrentLocale(plurals)?.get(name) ?: return null
        val current = currentLocale()
        val keyword = PluralKeyword.valueOf(PluralRules.forLocale(current).select(quantity.toDouble()).uppercase(Locale.ROOT))
        return forms[keyword] ?: forms[PluralKeyword.OTHER]
    }

    private fun currentLocale() = locale ?: Locale.getDefault()

    private fun <T> forCurrentLocale(map: Map<String, T>): T? {
        val current = currentLocale()
        return map[current.toString()] ?: map[current.language]
    }

    private fun entryName(resources: Resources, id: Int, type: String) = try {
        if (resources.getResourceTypeName(id) == type) resources.getResourceEntryName(id) else null
    } catch (e: Resources.NotFoundException) {
        null
    }

    private fun store(key: String, json: JSONObject) {
        preferences?.edit()?.putString(key, json.toString())?.apply()
    }

    private const val PREFERENCES = "restring_strings"
    private const val STRINGS = "strings_"
    private const val PLURALS = "plurals_"
}
