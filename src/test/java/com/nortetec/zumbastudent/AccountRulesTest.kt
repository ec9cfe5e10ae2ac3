/*
 * Checks that the login, registration and change-password screens reject bad input with field
 * errors before anything is sent. It also checks that they show the server's own refusal text once
 * a request does go out, and that an unknown API key signs the user out. Each test fills the
 * fields through fill and taps the form's button. It then asserts field errors straight away,
 * because the checks run in the click itself. Finally it idles and asserts that server.requests
 * holds no call to the screen's endpoint.
 */
package com.nortetec.zumbastudent

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.nortetec.zumbastudent.AccountUi.awaitMessage
import com.nortetec.zumbastudent.AccountUi.confirm
import com.nortetec.zumbastudent.activity.ChangePasswordActivity
import com.nortetec.zumbastudent.activity.LoginActivity
import com.nortetec.zumbastudent.activity.MusicActivity
import com.nortetec.zumbastudent.activity.RegistrationActivity
import com.nortetec.zumbastudent.manager.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The form checks of the login, registration and change-password screens, the server's refusals
 * they show, and the 401 logout path.
 */
class AccountRulesTest : AppTestBase() {

    /**
     * The getter reads the current singleton again on each use.
     */
    private val prefs get() = PreferencesManager.instance!!

    /**
     * Unlike AccountJobsTest, this does not clear userEmail; only the key and the language are
     * reset.
     */
    @Before
    fun signedOut() {
        prefs.removeApiKey()
        prefs.currentLanguage = "en"
    }

    @Test
    fun loginChecksTheFormAndShowsWrongPassword() {
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent()).setup().get()
        val username = login.findViewById<EditText>(R.id.username)
        val password = login.findViewById<EditText>(R.id.password)
        // An empty e-mail and an e-mail with no domain suffix must both set an error on the
        // username field.
        fill(login, R.id.login, R.id.username to "", R.id.password to "salsa123")
        assertNotNull(username.error)
        fill(login, R.id.login, R.id.username to "ana@example", R.id.password to "salsa123")
        assertNotNull(username.error)
        fill(login, R.id.login, R.id.username to "ana@example.com", R.id.password to "")
        assertEquals(login.getString(R.string.password_is_required), password.error.toString())
        // Idles so that any request a check wrongly let through would reach server.requests before
        // the next line looks.
        idleUntil(1) { false }
        assertTrue(server.requests.none { it.contains("/users/login") })

        // The form passes this time, so the request is sent and the server refuses the password.
        fill(login, R.id.login, R.id.username to "ana@example.com", R.id.password to "salsa999")
        awaitMessage(login.getString(R.string.incorrect_email_or_password))
        assertNull(prefs.apiKey)
    }

    @Test
    fun registrationChecksEmailPasswordLengthAndConfirmation() {
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java, Intent()).setup().get()
        val username = registration.findViewById<EditText>(R.id.username)
        val password = registration.findViewById<EditText>(R.id.password)
        val confirmation = registration.findViewById<EditText>(R.id.confirm_password)
        // The "6" fills the minimum-length placeholder of the message.
        val tooShort = registration.getString(R.string.must_contain_at_least_s_characters, "6")
        val button = R.id.create_account_btn

        fill(registration, button, R.id.username to "dora@example.com", R.id.password to "tango123", R.id.confirm_password to "tango124")
        assertEquals(registration.getString(R.string.passwords_don_t_match), confirmation.error.toString())
        // A too-short password marks both fields with the same length error.
        fill(registration, button, R.id.username to "dora@example.com", R.id.password to "abc", R.id.confirm_password to "abc")
        assertEquals(tooShort, password.error.toString())
        assertEquals(tooShort, confirmation.error.toString())
        // The e-mail is checked even when both passwords are valid and match.
        fill(registration, button, R.id.username to "dora@", R.id.password to "tango123", R.id.confirm_password to "tango123")
        assertNotNull(username.error)
        idleUntil(1) { false }
        assertTrue(server.requests.none { it.contains("/users/sign_up") })
    }

    @Test
    fun changePasswordChecksTheFormAndShowsABadLink() {
        // The token in this link is not one the server holds, so the final submit is refused.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/reset-password?reset_password_token=used"))
        val change = Robolectric.buildActivity(ChangePasswordActivity::class.java, link).setup().get()
        val first = change.findViewById<EditText>(R.id.password1)
        val second = change.findViewById<EditText>(R.id.password2)
        val button = R.id.changePasswordBtn

        fill(change, button, R.id.password1 to "bachata9", R.id.password2 to "bachata8")
        assertEquals(change.getString(R.string.passwords_don_t_match), second.error.toString())
        fill(change, button, R.id.password1 to "abc", R.id.password2 to "abc")
        assertEquals(change.getString(R.string.must_contain_at_least_s_characters, "6"), first.error.toString())
        assertEquals(change.getString(R.string.must_contain_at_least_s_characters, "6"), second.error.toString())
        // A lone space counts as a missing password, and an empty confirmation gets its own
        // required message.
        fill(change, button, R.id.password1 to " ", R.id.password2 to "")
        assertEquals(change.getString(R.string.password_is_required), first.error.toString())
        assertEquals(change.getString(R.string.password_confirm_is_required), second.error.toString())
        // the confirmation's mismatch error of an earlier try does not let a new mismatch through
        fill(change, button, R.id.password1 to "bachata9", R.id.password2 to "bachata8")
        // Only the first field changes; the confirmation still holds "bachata8", so the pair must
        // be compared again.
        fill(change, button, R.id.password1 to "bachata7")
        assertEquals(change.getString(R.string.passwords_don_t_match), second.error.toString())
        idleUntil(1) { false }
        assertTrue(server.requests.none { it.contains("/users/change_password") })

        // A token the server does not hold: its own text is shown.
        fill(change, button, R.id.password1 to "bachata9", R.id.password2 to "bachata9")
        awaitMessage("This reset link is invalid or has already been used")
    }

    @Test
    fun unknownApiKeyLogsOutAndLeadsToLogin() {
        // Stores a key the server does not know, so the first authorized call is rejected.
        prefs.apiKey = "stale-key"
        prefs.userEmail = "ana@example.com"
        val music = Robolectric.buildActivity(MusicActivity::class.java, Intent()).setup().get()
        awaitMessage(music.getString(R.string.token_expired))
        // The key is dropped before the user confirms the message.
        assertNull(prefs.apiKey)
        // The class-types request is the call that brought the rejection.
        assertTrue(server.requests.any { it.startsWith("GET /api/v1/class_types") })
        confirm()
        val next = shadowOf(music).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Masking checks that FLAG_ACTIVITY_CLEAR_TOP is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    /**
     * Types the values into their fields, as a user would, and taps the button.
     */
    private fun fill(activity: android.app.Activity, button: Int, vararg values: Pair<Int, String>) {
        // setText also replaces text left from an earlier call; fields not named keep their
        // previous value.
        values.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<View>(button).performClick()
    }
}
