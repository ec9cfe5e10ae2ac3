package com.nortetec.zumbastudent.utils

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.URLUtil
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.manager.PreferencesManager
import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Class with util functions
 */
object Utils : Serializable {

    private const val TRUE = "true"
    private const val FALSE = "false"

    /**
     * If the value is null or blank, then we return defaultValue, otherwise - the value itself.
     */
    fun replaceNull(value: String?, defaultValue: String = ""): String {
        // Non-blank input comes back untrimmed: " a " stays " a ". With a non-null default the
        // result is never null.
        return value.let { if(it.isNullOrWhiteSpace()) defaultValue else value!! }
    }

    /**
     * If the string value is blank or equals "null", then we return defaultValue, otherwise return the trimmed value.
     */
    fun replaceNullAndEmpty(value: String, defaultValue: String): String {
        // The "null" match is exact and case-sensitive, so "NULL" or " null " pass through,
        // trimmed.
        if(value.isNullOrWhiteSpace() || "null" == value) {
            return defaultValue
        }
        return value.trim()
    }

    /**
     * Only null input yields defaultValue; an empty toString() result is returned as is.
     */
    fun toString(value: Any?, defaultValue: String): String {
        if (value != null) {
            return value.toString()
        }
        return defaultValue
    }

    /**
     * If input param is true, return string "true", in other case - "false"
     */
    fun booleanToString(value: Boolean?): String {

        // Null counts as false.
        return if (value ?: false) TRUE else FALSE
    }

    fun md5(s: String): String {
        try {
            val md = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes as UTF-8.
            md.update(s.toByteArray())
            val messageDigest = md.digest()
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                // The 0xFF mask maps signed bytes to 0..255, so -1 becomes "ff". Each byte gives two
                // digits (0x0A gives "0a"), so the result is always 32 characters.
                hexString.append(String.format("%02x", 0xFF and aMessageDigest.toInt()))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when MD5 is unavailable.
        return ""
    }

    fun openBrowser(context: Context, url: String) {
        try {
            // guessUrl adds a scheme when it is missing. Any failure, such as no app to handle the
            // link, is printed and swallowed.
            context.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(URLUtil.guessUrl(url))))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openMailApp(context: Context, email: String, subject: String, message: String) {
        // The recipient is always SUPPORT_EMAIL; the email argument only fills EXTRA_EMAIL.
        val uri = Uri.fromParts("mailto", Constants.SUPPORT_EMAIL, null)
        uri?.let {
            val intent = Intent(Intent.ACTION_SENDTO, it)
            if (!email.isNullOrWhiteSpace()) {
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            }
            if (!subject.isNullOrWhiteSpace()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (!message.isNullOrWhiteSpace()) {
                intent.putExtra(Intent.EXTRA_TEXT, message)
            }
            // The chooser makes the user pick a mail app each time.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail_to_zumbini)))
        }
    }

    /**
     * Sets a drawable resource as the background of a view, resolving it in an API-compatible way
     * @param context Context, which will provide source of information for drawable resource setting
     * @param view target view
     * @param drawable target drawable resource
     */
    fun setBackground(context: Context, view: View, drawable: Int) {
        view.background = context.utilGetDrawable(drawable)
    }
    /**
     * Provides compatibility between devices with new api, where would be used [android.content.Context.getDrawable]
     * and devices with old api, where would be used method [android.content.res.Resources.getDrawable]
     * @param context Context, which will provide source for drawable resource retrieving
     * @param drawable drawable resource id, that will be retrieved.
     * @return Drawable, associated with resource id
     */
    fun getDrawable(context: Context, drawable: Int): Drawable? {
        // Before Lollipop, Resources.getDrawable is used, which applies no theme.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getDrawable(drawable)
        } else {
            context.resources.getDrawable(drawable)
        }
    }

    /**
     * Provides compatibility between devices with new api, where would be used method [android.content.Context.getColor]
     * and devices with old api, where would be used method [android.content.res.Resources.getColor]
     * @param context Context, which will provide source for color resource retrieving
     * @param colorId color resource id, that will be retrieved.
     * @return color value
     */
    fun getColor(context: Context, colorId: Int): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.getColor(colorId)
        } else {
            context.resources.getColor(colorId)
        }
    }

    /**
     * Starting with Oreo, the service has to be started as a foreground service;
     * on older versions it is started as a regular service.
     * The start is posted to the main thread.
     * @param context context used to start the service
     * @param i intent, associated with service
     */
    fun startService(context: Context, i: Intent) {
        // Posted to the main looper, so the start happens after this returns, even on the main
        // thread.
        Handler(Looper.getMainLooper()).post {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A service started this way must call startForeground soon after starting, or the
                // system raises an error.
                context.startForegroundService(i)
            } else {
                context.startService(i)
            }
        }
    }
}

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
