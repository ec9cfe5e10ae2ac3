/*
 * Sends a password-reset request for the typed email and reacts to the result. A success clears
 * the field and shows a confirmation carrying an intent back to LoginActivity. A 401 error starts
 * the logout flow, and any other error shows an incorrect-email message.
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

class ResetPasswordActivity : BaseActivity() {

    private val loginService = LoginService(this)

    private lateinit var username: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.request_reset)
        init()
    }

    private fun init() {
        username = findViewById(R.id.username)
        addHintListener(username)
        findViewById<View>(R.id.requestBtn).setOnClickListener { resetPassword() }
        findViewById<View>(R.id.signIn).setOnClickListener { finish() }
        setKeyBoardOpenListener(R.id.login_layout)
    }

    private fun resetPassword() {
        // With no connection nothing is sent and no message is shown.
        if (NetworkManager.isConnected(this)) {
            val email = username.text.toString()

            // The Boolean only reports whether the request was issued. The outcome arrives later
            // in the callback, where Success and Error are the only response kinds handled.
            val success = loginService.resetPassword(email, preferencesManager.currentLanguageOrDefault) { response ->
                if (response is ServiceResponse.Success<*>) {
                    // The field changes are posted to the main looper so they run on the UI
                    // thread, whichever thread delivers the response.
                    Handler(Looper.getMainLooper()).post {
                        username.setText("")
                        username.clearFocus()
                    }
                    val intent = Intent(this, LoginActivity::class.java)
                    // With CLEAR_TOP, an existing LoginActivity in the task is brought forward and
                    // the activities above it are removed.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    showMessage("Please, check your email", intent)
                } else if (response is ServiceResponse.Error) {
                    if (response.statusCode == 401) {
                        showUnauthorizedErrorAndLogout()
                    } else {
                        showMessage(getString(R.string.incorrect_email))
                    }
                }
            }

            if (!success) {
                showMessage(getString(R.string.can_t_recieve_data_from_server))
            }
        }
    }
}
