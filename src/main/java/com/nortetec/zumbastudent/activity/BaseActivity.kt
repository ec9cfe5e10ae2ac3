/*
 * Base screen for the app's activities: it holds the shared preference and database singletons,
 * supplies keyboard, dialog and navigation helpers, and handles login and error responses from the
 * services. Creating any subclass starts a background fetch of the language list, reloads
 * translated strings whose version changed, and then fills a language spinner if the layout has
 * one. Coroutines run in a scope tied to the activity's lifetime, and the context is wrapped for
 * runtime string replacement and view inflation. A 401 response from any service leads to the same
 * logout path, which clears the API key and points the user to the login screen.
 */
package com.nortetec.zumbastudent.activity

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.andreabaccega.widget.FormEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.ZumbaApplication
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.Language
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.IntentHandler
import com.nortetec.zumbastudent.manager.MusicManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.LocalizationService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import com.nortetec.zumbastudent.utils.wrapLocale
import dev.b3nedikt.restring.PluralKeyword
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.viewpump.ViewPumpContextWrapper
import java.util.LinkedList
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses get both the coroutine scope and a focus listener from here, so passing the activity
 * as a view's focus listener routes to onFocusChange below.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope, View.OnFocusChangeListener {

    companion object {
        const val MUSIC_KEY = "MUSIC_KEY"
        const val ASSET_MODEL_KEY = "ASSET_MODEL_KEY"
        const val CLASS_TYPE_ID_KEY = "class_type_id"

        /**
         * Accepts a null activity and returns quietly; the subclass hook onKeyBoardHideListener
         * runs even when the input method service cannot be obtained.
         */
        fun hideKeyboard(activity: BaseActivity?) {
            if (activity == null || activity.window == null) {
                return
            }

            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.let { imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0) }

            activity.onKeyBoardHideListener()
        }
    }

    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others, and cancelling
     * it in onDestroy cancels every coroutine launched in this scope.
     */
    private val job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Resolved when the activity object is constructed, so the singleton must already exist by
     * then.
     */
    val preferencesManager: PreferencesManager = PreferencesManager.instanceOrFail

    /**
     * The getter builds a new service object bound to this activity on every access; nothing is
     * cached.
     */
    private val classesService: ClassesService
        get() = ClassesService(activity = this)

    internal val localizationService: LocalizationService
        get() = LocalizationService(activity = this)

    val dbEntityService: DBEntityService = DBEntityService.instanceOrFail

    /**
     * Starts true and is cleared by the first focus change on any view, so only the very first
     * focus event skips the click.
     */
    private var firstItemFocus = true

    protected val classTypeIdFromIntent: Long
        get() = intent.getLongExtra(CLASS_TYPE_ID_KEY, -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        loadLanguages()
    }

    override fun onResume() {
        // The stored languages are applied before super.onResume so that views resumed afterwards
        // see the chosen locale.
        wrapLocale(this, preferencesManager.languages)
        super.onResume()
    }

    /**
     * Language loading still under way ends with the screen.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * The argument is a view id, not a view; that view gets bottom padding while the soft keyboard
     * is open.
     */
    protected fun setKeyBoardOpenListener(view: Int) {
        KeyboardVisibilityEvent.setEventListener(this, object : KeyboardVisibilityEventListener {
            override fun onVisibilityChanged(isOpen: Boolean) {
                val dm = resources.displayMetrics
                // Screen height in dp divided by ten, then used as pixels: a 1920 px screen at
                // density 3 is 640 dp, giving 64 px of padding.
                val percentage = dm.heightPixels / dm.density / 10
                val paddingBottom = if (isOpen) {
                    percentage.toInt()
                } else {
                    0
                }
                findViewById<View>(view).setPadding(0, 0, 0, paddingBottom)
            }
        })
    }

    inline fun <reified T : Any> loadActivityTop() {
        val i = Intent(this, T::class.java)
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task
        // instead of stacking a new copy on top.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
    }

    /**
     * This generic overload sits beside Activity.getIntent(); the plain intent property used
     * elsewhere still resolves to the no-argument platform method.
     */
    inline fun <reified T : Any> getIntent(clearTop: Boolean = true): Intent {
        val intent = Intent(this, T::class.java)
        if (clearTop) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        return intent
    }

    fun showMessage(message: String) = runOnUiThread {
        NotificationManager.showMessage(this, message)
    }

    fun showMessage(message: String, intent: Intent) = runOnUiThread {
        NotificationManager.showMessage(this, message, intent)
    }

    fun showProgress() = runOnUiThread {
        NotificationManager.showProgress(this)
    }

    fun hideDialogs() = runOnUiThread {
        NotificationManager.hide(this)
    }

    /**
     * Stops playback, deletes the stored API key, then shows a message whose action opens the
     * login screen with CLEAR_TOP.
     */
    fun showUnauthorizedErrorAndLogout(expired: Boolean = true) = runOnUiThread {
        SongsActivity.sendCommand(this, IntentHandler.Command.STOP)
        preferencesManager.removeApiKey()
        val errorStringId = if (expired) {
            R.string.token_expired
        } else {
            R.string.you_are_not_authorized
        }
        this.showMessage(
            getString(errorStringId), this.getIntent<LoginActivity>()
        )
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // A FormEditText that gains focus while it shows no validation error receives a click; the
        // very first focus event of the activity is skipped.
        if (hasFocus && v is FormEditText && !firstItemFocus && v.error.isNullOrWhiteSpace()) {
            v.performClick();
        }
        firstItemFocus = false
    }

    /**
     * Replaces any focus listener already on the field. The hint is captured at the time of this
     * call, and a field with no hint keeps its hint untouched on focus changes.
     */
    fun addHintListener(editText: EditText) {
        val hint = editText.hint
        val isHintSet = !hint.isNullOrWhiteSpace()

        editText.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!isHintSet) return@OnFocusChangeListener

            // The hint is cleared while the field is focused and restored from the captured value
            // when focus leaves.
            editText.hint = if (hasFocus) "" else hint
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches are dispatched on the main thread, so this block runs at once, before the event
        // goes on to super.
        runOnUiThread {
            val view = currentFocus
            if (view != null && (ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && view is EditText && !view.javaClass.name.startsWith(
                    "android.webkit."
                )
            ) {
                val scrCords = IntArray(2)
                view.getLocationOnScreen(scrCords)
                // Turns the raw screen point into the view's parent coordinates: with the field on
                // screen at x 100, left 20 and a tap at raw x 90, x is 10, which lies left of 20,
                // so the keyboard is hidden.
                val x = ev.rawX + view.left - scrCords[0]
                val y = ev.rawY + view.top - scrCords[1]

                if (x < view.left || x > view.right || y < view.top || y > view.bottom) hideKeyboard(
                    this
                )
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Returns true only when a success body was saved; an error response goes to the shared
     * handler with the message shown, and any thrown exception is printed and yields false.
     */
    protected fun loginApiKeyResult(response: ServiceResponse<JSONObject>, email: String): Boolean {
        var isSuccess = false
        try {
            when (response) {
                is ServiceResponse.Success -> {
                    isSuccess = saveApiKeyResult(response.result, email)
                }
                is ServiceResponse.Error -> {
                    defaultErrorResponseHandle(error = response, showError = true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isSuccess
    }

    protected fun saveApiKeyResult(body: JSONObject?, email: String): Boolean {
        val userKey = PreferencesManager.Key.USER.string
        val apiKey = PreferencesManager.Key.API_KEY.string
        var isSuccess = false

        // Both the user object and the API key must be present, otherwise nothing is written and
        // false is returned.
        if (body != null && body.has(userKey) && body.has(apiKey)) {
            try {
                val userObject = body.getJSONObject(userKey)

                // User, email and id are written before the API key is read, so a JSONException
                // from getString leaves them stored while the method returns false.
                preferencesManager.user = userObject.toString()
                preferencesManager.userEmail = email
                // A user object without an id stores -1.
                preferencesManager.userId = userObject.optLong("id", -1)
                preferencesManager.apiKey = body.getString(apiKey)
                isSuccess = true
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        return isSuccess
    }

    protected fun openSongsActivity(classTypeId: Long): Boolean {
        // -1 is the missing-extra value from classTypeIdFromIntent, so no class type means opening
        // the general music screen directly.
        return if (classTypeId == -1L) {
            startActivity(Intent(this, MusicActivity::class.java))
            return true
        } else {

            // Otherwise the result is whatever the service call returns, and navigation happens
            // later in its callback once the class types arrive.
            return classesService.getClassesTypes(preferencesManager.currentLanguageOrDefault) {
                when (it) {
                    is ServiceResponse.Success<JSONArray> -> {
                        val result = it.result
                        try {
                            for (i in 0 until result.length()) {
                                val classTypeJson = result.getJSONObject(i).toString()
                                // An item that fails to parse becomes null and is skipped, so one
                                // bad entry does not stop the search.
                                val classTypeInfo = try {
                                    WrapperManager.moshi.adapter(ClassTypeInfo::class.java)?.fromJson(classTypeJson)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                                // Each entry whose id matches starts an activity; registered class
                                // types open the song list, others open the locked variant.
                                if (classTypeInfo != null && classTypeInfo.id == classTypeId) {
                                    // The start is posted to the main looper because the callback
                                    // thread is not assumed to be the UI thread.
                                    Handler(Looper.getMainLooper()).post {
                                        startActivity(
                                            Intent(
                                                this@BaseActivity,
                                                if (classTypeInfo.isRegistered) SongsActivity::class.java else LockSongsActivity::class.java
                                            ).apply {
                                                putExtra(MUSIC_KEY, classTypeInfo as Parcelable)
                                            })
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            // Any exception while walking the array, for example a non-object
                            // element, ends the search and shows a server-data message.
                            showMessage(getString(R.string.can_t_recieve_data_from_server))
                        }
                    }
                    is ServiceResponse.Error -> {
                        defaultErrorResponseHandle(it, showError = true)
                    }
                }
            }

        }
    }

    /**
     * Restring wraps the raw context first, the inflationx ViewPump (Calligraphy's fonts) wraps that
     * result and ViewPump wraps it all. A null base is passed straight through unwrapped.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) return super.attachBaseContext(null)
        super.attachBaseContext(ViewPumpContextWrapper.wrap(io.github.inflationx.viewpump.ViewPumpContextWrapper.wrap(Restring.wrapContext(newBase))))
    }

    /**
     * Computed once, on the first getResources call, from the attached base context, and then
     * reused for the whole life of the activity.
     */
    private val _resources: Resources by lazy {
        ZumbaApplication.getWrappedContext(baseContext).resources
    }

    override fun getResources(): Resources {
        return _resources
    }

    /**
     * Returns whether the strings were loaded.
     */
    internal suspend fun loadLocalizationStrings(language: String): Boolean {
        try {
            val result = localizationService.getStrings(language = language)
            try {
                val map = mutableMapOf<String, String>()
                // Only non-blank string values are kept; numbers, nested objects and empty texts
                // are dropped.
                for (key in result.keys()) {
                    val value = result.get(key)
                    if (value is String && !value.isNullOrBlank()) {
                        map[key] = value
                    }
                }

                // Keys of the form "name#keyword" hold the plural forms of "name"
                map.asSequence()
                    .filter { it.key.contains("#") }
                    .mapNotNull {
                        // For "songs#one" the part after the last '#' is upper-cased to ONE,
                        // giving ("songs", ONE to text); a keyword that is not a PluralKeyword
                        // constant throws and the entry is dropped.
                        try {
                            val split = it.key.split("#")
                            val keyword = PluralKeyword.valueOf(split.last().toUpperCase())
                            split.first() to (keyword to it.value)
                        } catch (e: Throwable) {
                            null
                        }
                    }.groupBy { it.first }
                    .mapValues { e ->
                        e.value.map { it.second }.toMap()
                    }.let { quantityStrings ->
                        Restring.putStrings(Locale(language), map)
                        Restring.putQuantityStrings(
                            Locale(language),
                            quantityStrings
                        )
                    }
                return true
            } catch (e: Exception) {
                // A failure while storing falls through to return false just like a failed fetch.
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // Failures are only logged, so callers never see an exception and strings stay as they
            // were; the false result keeps the caller from storing the new version.
            Log.d("!@#e", e.toString())
        }
        return false
    }

    private fun loadLanguages() {
        // Runs on the IO dispatcher, so both network calls and the preference writes in the loop
        // happen off the main thread.
        launch(Dispatchers.IO) {

            try {
                val array = localizationService.getLanguages()

                // A copy of the stored version map, so versions are updated locally and only
                // persisted after every language was processed.
                val languagesLastUpdate = preferencesManager.languagesLastUpdate?.toMutableMap() ?: mutableMapOf()

                val languages = LinkedList<Language.Info>()
                for (i in 0 until array.length()) {
                    val languageJson = array.getJSONObject(i).toString()
                    val languageInfo = try {
                        // Languages that fail to parse are skipped; the stored list is replaced by
                        // whatever parsed successfully, even if that is empty.
                        WrapperManager.moshi.adapter(Language.Info::class.java)?.fromJson(languageJson)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    languageInfo?.let {
                        languages += it
                    }
                }
                preferencesManager.languages = languages

                // Reload the strings of every language whose version is unknown or newer than the stored one
                preferencesManager.languages?.forEach {
                    // Languages without a code are skipped entirely.
                    val code = it.code ?: return@forEach
                    val currentVersion = languagesLastUpdate[code]

                    val newVersion = it.lastModifiedDate

                    // Strings are reloaded when no version is stored or the server gives no date,
                    // so an undated language is fetched on every start.
                    // A failed load keeps the old version, so those strings are fetched again next time.
                    val loaded = if (currentVersion == null || newVersion == null || currentVersion < newVersion) {
                        loadLocalizationStrings(language = code)
                    } else true
                    if (newVersion != null && loaded) {
                        languagesLastUpdate[code] = newVersion
                    }
                }

                // Switches to the main thread to persist the versions and to touch the spinner,
                // since views may only be changed there.
                launch(Dispatchers.Main) {
                    preferencesManager.languagesLastUpdate = languagesLastUpdate
                    try {
                        // Screens without a view of this id get null and skip the spinner setup.
                        val spinner = findViewById<Spinner?>(R.id.language_spinner)
                        spinner?.let { setupLanguagesSpinner(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Throwable) {
                // Any failure in fetching or processing the languages is only logged, and nothing
                // after the failing step is saved.
                Log.d("!@#e", e.toString())
            }
        }
    }

    protected fun setupLanguagesSpinner(spinner: Spinner) {
        val languages = preferencesManager.languages
        // Only languages with a full name are offered; each is rebuilt with the full name as its
        // display name, and a null list gives an empty spinner.
        val preloadScreenLanguages = languages?.mapNotNull {
            val fullName = it.getFullName()
            if (fullName != null) {
                Language.Info(
                    code = it.code,
                    name = fullName,
                    lastModifiedDate = it.lastModifiedDate
                )
            } else {
                null
            }
        } ?: mutableListOf()

        var selectedLang = preferencesManager.currentLanguage

        val preloadScreenLanguageNames = preloadScreenLanguages.map { it.name }
        val screenLanguagesAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            preloadScreenLanguageNames
        )
        screenLanguagesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = screenLanguagesAdapter
        screenLanguagesAdapter.notifyDataSetChanged()

        // Spinner positions match list indexes because the adapter is built from the same filtered
        // list.
        val selectedPos = preloadScreenLanguages.indexOfFirst {
            it.code == selectedLang
        }
        spinner.setSelection(selectedPos)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val handler = Handler(Looper.getMainLooper())
                // The change is posted rather than run inline, so it happens after the spinner
                // finishes its selection callback.
                handler.post {

                    val languageCode = preloadScreenLanguages.getOrNull(position)?.code

                    if (languageCode != null) {
                        // Restring switches locale on every selection, including the one fired by
                        // the initial setSelection.
                        Restring.setLocale(Locale(languageCode))
                    }


                    // Only a real change of language stops the music, saves the new code and
                    // recreates the activity, so reselecting the current language does not loop
                    // into endless recreation.
                    if (languageCode != preferencesManager.currentLanguage) {
                        MusicManager.instance?.stop()
                        preferencesManager.currentLanguage = languageCode
                        this@BaseActivity.recreate()
                    }
                }
            }
        }
    }

    protected fun showServerError() {
        showMessage(getString(R.string.can_t_recieve_data_from_server))
    }

    /**
     * 401 always triggers logout whatever showError says; any other status shows the generic
     * server message only when showError is true.
     */
    fun <T> defaultErrorResponseHandle(error: ServiceResponse.Error<T>, showError: Boolean) {
        when (error.statusCode) {
            401 -> {
                showUnauthorizedErrorAndLogout()
            }
            else -> {
                if (showError) {
                    showServerError()
                }
            }
        }
    }

    /**
     * Empty by default; hideKeyboard calls it after every hide request, so subclasses override it
     * to react to the keyboard closing.
     */
    open fun onKeyBoardHideListener() {

    }
}
