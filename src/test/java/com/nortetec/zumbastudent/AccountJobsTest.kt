/*
 * Drives the account screens under Robolectric as a user would: it types into fields, taps
 * buttons, answers the Facebook login screen with a result and confirms dialogs. Each test checks
 * both sides. On the app side it checks what PreferencesManager stored and which activity was
 * started; on the other side it checks what the server object recorded (accounts, API keys, reset
 * links and tokens). Replies arrive asynchronously, so checks poll with idleUntil before
 * asserting. AccountUi reads the latest SweetAlert dialog and is shared with AccountRulesTest.
 */
package com.nortetec.zumbastudent

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.activity.ChangePasswordActivity
import com.nortetec.zumbastudent.activity.LockSongsActivity
import com.nortetec.zumbastudent.activity.LoginActivity
import com.nortetec.zumbastudent.activity.MusicActivity
import com.nortetec.zumbastudent.activity.RegistrationActivity
import com.nortetec.zumbastudent.activity.ResetPasswordActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.service.LoginService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.nortetec.zumbastudent.AccountUi.awaitMessage
import com.nortetec.zumbastudent.AccountUi.confirm
import com.nortetec.zumbastudent.AccountUi.dialog

/**
 * Jobs 5-8, 10 and 11 of the guide: log in, register (e-mail or Facebook), reset and change the
 * password, each from the screen the user starts on, against the REST stand-in.
 */
class AccountJobsTest : AppTestBase() {

    /**
     * This is a getter, so each use reads the current singleton again. The !! fails at once if the
     * app has not set it up.
     */
    private val prefs get() = PreferencesManager.instance!!

    /**
     * Runs before every test, so each test starts with no API key, no stored e-mail and English
     * strings.
     */
    @Before
    fun signedOut() {
        prefs.removeApiKey()
        prefs.userEmail = null
        prefs.currentLanguage = "en"
    }

    @Test
    fun loginWithEmailStoresTheKeyAndOpensOnlyTheTappedClass() {
        // Ana has class 1 registered: its songs open; Ben has not: its lock screen opens.
        for ((email, password, screen) in listOf(
            Triple("ana@example.com", "salsa123", SongsActivity::class.java),
            Triple("ben@example.com", "merengue1", LockSongsActivity::class.java)
        )) {
            // Called again on each pass so the key stored by the first account's login does not
            // carry over to the second.
            signedOut()
            // The class_type_id extra makes the login screen open that class after sign-in instead
            // of the music list.
            val login = open<LoginActivity>(Intent().putExtra("class_type_id", 1L))
            logIn(login, email, password)
            val started = startedAfter(login)
            // single() fails unless the server holds exactly one key for this e-mail, and that key
            // must be the one the app stored.
            assertEquals(prefs.apiKey, server.apiKeysOf(email).single())
            assertEquals(email, prefs.userEmail)
            // Exactly one screen was started, which shows that the login opens only the tapped
            // class.
            assertEquals(1, started.size)
            assertEquals(screen.name, started[0].component!!.className)
            // The started screen receives the class itself as a Parcelable, not just its id.
            assertEquals(1L, started[0].getParcelableExtra<ClassTypeInfo>(BaseActivity.MUSIC_KEY)!!.id)
        }
    }

    @Test
    fun loginWithFacebook() {
        val login = open<LoginActivity>()
        answerFacebook(login, R.id.facebook_login, "fb-token-ana", "1000000000000001", "ana@example.com")
        val started = startedAfter(login)
        assertEquals(prefs.apiKey, server.apiKeysOf("ana@example.com").single())
        assertEquals(MusicActivity::class.java.name, started.single().component!!.className)

        // Dan's Facebook account is linked to no user: the server's own text is shown.
        signedOut()
        val again = open<LoginActivity>()
        // A null e-mail leaves the "email" extra out of the Facebook result.
        answerFacebook(again, R.id.facebook_login, "fb-token-dan", "1000000000000002", null)
        awaitMessage("No account is linked to this Facebook account yet, please sign up with Facebook first")
        // A refused Facebook login must not store any key.
        assertNull(prefs.apiKey)
    }

    @Test
    fun registerWithEmail() {
        val registration = open<RegistrationActivity>()
        signUp(registration, "dora@example.com", "tango123")
        val started = startedAfter(registration)
        assertEquals("tango123", server.account("dora@example.com")!!.password)
        assertEquals(prefs.apiKey, server.apiKeysOf("dora@example.com").single())
        assertEquals(MusicActivity::class.java.name, started.single().component!!.className)

        // An address in use: the field says so and nobody is signed in.
        signedOut()
        val again = open<RegistrationActivity>()
        signUp(again, "ana@example.com", "tango123")
        val username = again.findViewById<EditText>(R.id.username)
        // The field error is set only after the server answers, so the test polls for it.
        assertTrue(idleUntil(15) { username.error != null })
        assertEquals(again.getString(R.string.email_has_already_been_taken), username.error.toString())
        assertNull(prefs.apiKey)
    }

    @Test
    fun registerWithFacebookAsksForTheMissingEmail() {
        val registration = open<RegistrationActivity>()
        answerFacebook(registration, R.id.signUpFaceBook, "fb-token-dan", "1000000000000002", null)
        // Waits for the input dialog whose layout holds an R.id.username field; it appears because
        // the Facebook answer carried no e-mail.
        assertTrue(idleUntil(15) { dialog()?.findViewById<EditText>(R.id.username) != null })
        dialog()!!.findViewById<EditText>(R.id.username).setText("dan@example.com")
        // Tapping confirm with a valid address dismisses the dialog and passes the e-mail on to
        // the sign-up.
        dialog()!!.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        val started = startedAfter(registration)
        assertEquals("dan@example.com", server.facebookUser("1000000000000002")!!.email)
        assertEquals(prefs.apiKey, server.apiKeysOf("dan@example.com").single())
        assertEquals(MusicActivity::class.java.name, started.single().component!!.className)

        // A Facebook id the server does not know: the validation_error details are shown.
        signedOut()
        val again = open<RegistrationActivity>()
        answerFacebook(again, R.id.signUpFaceBook, "fb-token-zed", "999", "zed@example.com")
        // The server's validation_error detail is shown after the localized field name.
        awaitMessage(again.getString(R.string.facebook_id) + ": is not a Facebook account")
        // No account is created for the e-mail of a refused sign-up.
        assertNull(server.account("zed@example.com"))
    }

    @Test
    fun requestPasswordResetEmail() {
        val reset = open<ResetPasswordActivity>()
        reset.findViewById<EditText>(R.id.username).setText("ana@example.com")
        reset.findViewById<View>(R.id.requestBtn).performClick()
        awaitMessage("Please, check your email")
        assertTrue(server.resetLinksOf("ana@example.com").single().contains("reset_password_token="))
        // Confirming the message starts the intent attached to it, which is the login screen.
        confirm()
        assertEquals(LoginActivity::class.java.name, shadowOf(reset).nextStartedActivity.component!!.className)
    }

    @Test
    fun changePasswordFromTheResetLink() {
        // The reset is requested through LoginService directly. The activity only supplies the
        // BaseActivity the service needs, and the reply is ignored.
        LoginService(open<LoginActivity>()).resetPassword("ana@example.com", "en") {}
        assertTrue(idleUntil(15) { server.resetTokensOf("ana@example.com").isNotEmpty() })
        val token = server.resetTokensOf("ana@example.com").single()
        val app = RuntimeEnvironment.getApplication()
        // setPackage limits resolution to this app, so the check below sees only the app's own
        // deep-link handler.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/reset-password?reset_password_token=$token"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(app.packageName)
        // The manifest's deep link leads to this screen.
        assertEquals(ChangePasswordActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)

        // The screen is built with the link itself, so it reads the token from the link's data.
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, link).setup().get()
        change.findViewById<EditText>(R.id.password1).setText("bachata9")
        change.findViewById<EditText>(R.id.password2).setText("bachata9")
        change.findViewById<View>(R.id.changePasswordBtn).performClick()
        awaitMessage(change.getString(R.string.password_changed_successfully))
        assertEquals("bachata9", server.account("ana@example.com")!!.password)
        confirm()
        assertEquals(LoginActivity::class.java.name, shadowOf(change).nextStartedActivity.component!!.className)

        val login = open<LoginActivity>()
        logIn(login, "ana@example.com", "bachata9")
        // Logging in with the new password must succeed and store a key.
        assertTrue(idleUntil(15) { prefs.apiKey != null })
    }

    // ---- helpers ----

    private inline fun <reified T : Activity> open(intent: Intent = Intent()): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun logIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.username).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<View>(R.id.login).performClick()
    }

    private fun signUp(registration: RegistrationActivity, email: String, password: String) {
        registration.findViewById<EditText>(R.id.username).setText(email)
        registration.findViewById<EditText>(R.id.password).setText(password)
        registration.findViewById<EditText>(R.id.confirm_password).setText(password)
        registration.findViewById<View>(R.id.create_account_btn).performClick()
    }

    /**
     * Taps the Facebook button and answers the Facebook login screen it starts.
     */
    private fun answerFacebook(activity: Activity, button: Int, token: String, id: String, email: String?) {
        activity.findViewById<View>(button).performClick()
        // This takes the pending request so its intent can be matched when the result is delivered
        // below.
        val request = shadowOf(activity).nextStartedActivityForResult
        // The Facebook button must ask for the com.facebook.LOGIN action.
        assertEquals("com.facebook.LOGIN", shadowOf(activity).nextStartedActivity.action)
        val answer = Intent().putExtra("token", token).putExtra("id", id)
        email?.let { answer.putExtra("email", it) }
        // The result goes back to the activity under the original request, as the Facebook screen
        // would return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /**
     * Every activity started once the first one is: they are all posted from one reply.
     */
    private fun startedAfter(activity: Activity): List<Intent> {
        // Fails the test if no activity starts within the wait.
        assertTrue(idleUntil(15) { shadowOf(activity).peekNextStartedActivity() != null })
        // Idles for the whole short wait (the condition is never true) so that any further starts
        // posted from the same reply are also recorded.
        idleUntil(1) { false }
        // Pops started intents until none is left, so the list holds every start in order and
        // leaves none behind.
        return generateSequence { shadowOf(activity).nextStartedActivity }.toList()
    }
}

/**
 * The showing SweetAlert message of the current test: its text, awaited, and its confirm button.
 */
internal object AccountUi {
    /**
     * Null when the newest dialog is not a SweetAlertDialog or there is none.
     */
    fun dialog(): SweetAlertDialog? = ShadowDialog.getLatestDialog() as? SweetAlertDialog

    /**
     * Null once the dialog is dismissed, so a closed message never matches.
     */
    fun messageText(): String? =
        dialog()?.takeIf { it.isShowing }?.findViewById<TextView>(cn.pedant.SweetAlert.R.id.content_text)?.text?.toString()

    fun awaitMessage(expected: String) {
        // The polling result is ignored; if the wait times out, the assertion below reports the
        // text actually shown.
        AppTestBase.idleUntil(15) { messageText() == expected }
        assertEquals(expected, messageText())
    }

    fun confirm() {
        // Gives a clear failure when no dialog exists, rather than a NullPointerException on the
        // next line.
        assertNotNull(dialog())
        dialog()!!.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
    }
}
