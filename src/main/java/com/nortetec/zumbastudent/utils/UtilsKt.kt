@file:JvmName("UtilsKt")

package com.nortetec.zumbastudent.utils

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.manager.PreferencesManager
import java.util.Locale

/**
 * This is a helper extension for [Utils.setBackground] method
 * @see [Utils.setBackground]
 */
fun Context.setBackground(view: View, drawable: Int) {
    Utils.setBackground(this, view, drawable)
}

/**
 * This is a helper extension for [Utils.getDrawable]
 * @see [Utils.getDrawable]
 */
fun Context.utilGetDrawable(drawable: Int): Drawable? {
    return Utils.getDrawable(this, drawable)
}

/**
 * This is a helper extension for [Utils.getColor]
 * @see [Utils.getColor]
 */
fun Context.utilGetColor(colorId: Int): Int {
    return Utils.getColor(this, colorId)
}

/**
 * Check if value is null or its string form consists only of whitespace.
 */
fun Any?.isNullOrWhiteSpace(): Boolean {
    // Non-String values are judged by toString(), so a StringBuilder of spaces counts as blank. A
    // String? receiver picks the overload below.
    return this == null || toString().isNullOrWhiteSpace()
}

/**
 * Check if value is null or consists only of whitespace.
 */
fun String?.isNullOrWhiteSpace(): Boolean {
    return this?.trim()?.isEmpty() ?: true
}

internal fun getBoolean(value: Boolean?): Boolean {
    return value ?: false
}

/**
 * Applies [block] to the receiver only when [condition] is true.
 */
inline fun <T> T.letIf(condition: Boolean, block: (T) -> T): T {
    return if (condition) block(this) else this
}

/**
 * Runs [block] on the receiver only when [condition] is true.
 */
inline fun <T> T.runIf(condition: Boolean, block: T.() -> T): T {
    return if (condition) this.block() else this
}

fun View.openBrowserOnClick(context: Context, url: String) {
    // This replaces any existing click listener, and the URL stays fixed once set.
    setOnClickListener { Utils.openBrowser(context, url) }
}

/**
 * Returns a context using the saved language, or the system language if it is supported, or English.
 */
fun wrapLocale(context: Context, supportedLanguages: List<Language.Info>?): Context {
    val systemLocale = Locale.getDefault()

    // Only the language code is compared, so a pt-BR system matches "pt". A saved language wins
    // over the system one, and English is the last fallback.
    val defaultLanguage = supportedLanguages?.firstOrNull { it.code == systemLocale.language }
    val currentLanguage = PreferencesManager.getInstance(context).currentLanguage
        ?: defaultLanguage?.code
        ?: "en"

    val locale = Locale(currentLanguage)
    // This changes the process-wide default locale, which affects formatting everywhere, not just
    // the returned context.
    Locale.setDefault(locale)

    val resources = context.resources
    val config = resources.configuration
    // A copy, so the newer API path leaves the original configuration untouched.
    val localeConfig = Configuration(config)

    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        localeConfig.setLocale(locale)
        // Returns a new context; callers must use it, because the original keeps its old locale.
        context.createConfigurationContext(localeConfig)
    } else {
        localeConfig.locale = locale
        // Older APIs change the shared resources in place and return the same context.
        resources.updateConfiguration(localeConfig, resources.displayMetrics)
        context
    }
}
