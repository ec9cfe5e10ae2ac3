/*
 * Lets a user set a new password from a reset link, taking the token from the launching URI's
 * reset_password_token parameter. The button validates both fields locally, then sends the token,
 * the new password and the current language to LoginService. On success the callback clears the
 * fields and sends the user to login. On other errors it shows the server's message or a fallback,
 * and on a 401 it logs the user out.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Utils
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace

class ChangePasswordActivity : BaseActivity() {

    private val loginService = LoginService(this)
    private lateinit var password1: EditText
    private lateinit var password2: EditText

    private val key: String?
        get() = intent?.data?.getQueryParameter("reset_password_token")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_password)
        init()
    }

    private fun init() {
        password1 = findViewById(R.id.password1)
        password2 = findViewById(R.id.password2)
        addHintListener(password1)
        addHintListener(password2)
        findViewById<View>(R.id.changePasswordBtn).setOnClickListener { changePassword() }
        findViewById<View>(R.id.signIn).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        setKeyBoardOpenListener(R.id.login_layout)
    }

    /**
     * Does nothing when offline, and no message is shown in that case.
     */
    private fun changePassword() {
        if (NetworkManager.isConnected(this)) {
            val password1 = this.password1.text.toString()
            val password2 = this.password2.text.toString()
            if (!isFormValid(password1, password2)) return
            // Precondition: the activity was opened with a URI carrying the token, otherwise this
            // throws.
            val key = key!!
            val result = loginService.changePassword(
                key, password1, preferencesManager.currentLanguageOrDefault
            ) { response ->
                if (response is ServiceResponse.Success) {
                    // The field updates are posted to the main looper so the views are changed on
                    // the UI thread.
                    Handler(Looper.getMainLooper()).post {
                        this@ChangePasswordActivity.password1.setText("")
                        this@ChangePasswordActivity.password2.setText("")
                        this@ChangePasswordActivity.password1.clearFocus()
                        this@ChangePasswordActivity.password2.clearFocus()
                    }
                    // The stored API key is dropped, then the success message is shown together
                    // with a login intent carrying FLAG_ACTIVITY_CLEAR_TOP.
                    preferencesManager.removeApiKey()
                    val message = getString(R.string.password_changed_successfully)
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    showMessage(message, intent)
                } else if (response is ServiceResponse.Error<*> && response.statusCode != 401) {
                    var message = response.info.error
                    if (message == null) {
                        message = getString(R.string.can_t_change_password)
                    }
                    showMessage(message)
                } else if (response is ServiceResponse.Error<*>) {
                    showUnauthorizedErrorAndLogout()
                }
            }
            // A false return from the service gets the same fallback text as a server error
            // without a message.
            if (!result) {
                val message = getString(R.string.can_t_change_password)
                showMessage(message)
            }
        }
    }

    @Suppress("SameParameterValue")
    private fun isFormValid(password1: String, password2: String): Boolean {
        var valid = true
        // Errors of an earlier attempt go, so each check below sees only this attempt's.
        this.password1.error = null
        this.password2.error = null
        val minSizeError = String.format(
            getString(R.string.must_contain_at_least_s_characters),
            MIN_PASSWORD_LENGTH
        )
        if (password1.isNullOrWhiteSpace()) {
            this.password1.error = getString(R.string.password_is_required)
            valid = false
        } else if (password1.length < MIN_PASSWORD_LENGTH) {
            this.password1.error = minSizeError
            valid = false
        }
        if (password2.isNullOrWhiteSpace()) {
            this.password2.error = getString(R.string.password_confirm_is_required)
            valid = false
        } else if (password2.length < MIN_PASSWORD_LENGTH) {
            this.password2.error = minSizeError
            valid = false
        }
        // Only report a mismatch when the confirmation field has no other error yet
        if (this.password2.error.isNullOrWhiteSpace() &&
            Utils.replaceNull(password1, "") != Utils.replaceNull(password2, "")
        ) {
            this.password2.error = getString(R.string.passwords_don_t_match)
            valid = false
        }
        return valid
    }

    companion object {

        const val MIN_PASSWORD_LENGTH = 6
    }
}
