/*
 * Signs a user in with either a username and password or a Facebook login, and sends both replies
 * to one shared handler. The email path validates the fields and calls LoginService with them. The
 * Facebook path gets a token from the SDK, asks the Graph API for the profile, and then calls
 * LoginService with that token. loginInApp handles both replies: it opens the songs screen on
 * success or shows an error.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.andreabaccega.widget.FormEditText
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.helper.FindClassHelper
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private val loginService: LoginService = LoginService(this)

    /**
     * Both the callback registered in init and onActivityResult use this one instance, so the
     * Facebook login result reaches that callback.
     */
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    private lateinit var username: EditText

    private lateinit var password: EditText

    /**
     * Returns false at the first field that is missing from the layout or fails FormEditText
     * validation, so the password is not checked once the username fails.
     */
    private fun isModelValid(): Boolean {
        arrayOf(R.id.username, R.id.password).forEach {
            val field = findViewById<FormEditText>(it)
            if (field == null || !field.testValidity()) {
                return false
            }
        }
        return true
    }

    /**
     * Opens MusicActivity instead of finishing. FLAG_ACTIVITY_CLEAR_TOP clears the activities
     * above MusicActivity, this one included, when it is already in the back stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this@LoginActivity, MusicActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        init()
    }

    private fun init() {
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        addHintListener(username)
        addHintListener(password)

        FindClassHelper.initFindClassBtn(this)

        findViewById<View>(R.id.login).setOnClickListener {
            if (isModelValid()) {
                login()
            }
        }

        val loginManager = LoginManager.getInstance();
        findViewById<View>(R.id.facebook_login).setOnClickListener {
            // Logging out first drops any current Facebook session, so each tap starts a fresh
            // login that asks for the public profile and email permissions.
            loginManager.logOut()
            loginManager.logInWithReadPermissions(
                this, listOf<String>("public_profile", "email")
            )
        }
        findViewById<View>(R.id.forgot).setOnClickListener {
            val intent = Intent(this, ResetPasswordActivity::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.create_account).setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            intent.putExtra(CLASS_TYPE_ID_KEY, classTypeIdFromIntent)
            startActivity(intent)
        }

        setKeyBoardOpenListener(R.id.login_layout)


        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val accessToken = loginResult.accessToken

                val request = GraphRequest.newMeRequest(
                    accessToken
                ) { jsonObject, response ->
                    try {
                        // Fails when the profile has no id
                        jsonObject.getString("id")

                        // A missing email becomes an empty string, and that string is passed on as
                        // the user name for loginInApp.
                        val email = jsonObject.optString("email", "")
                        loginFaceBook(accessToken.token, email);

                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        showMessage(getString(R.string.can_t_recieve_data_from_server))
                    }
                }
                val parameters = Bundle()
                // Limits the fields the Graph request returns. The callback above reads only id
                // and email.
                parameters.putString("fields", "id, first_name, last_name, email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                showMessage(getString(R.string.operation_cancelled))
            }

            override fun onError(error: FacebookException) {
                showMessage(error.message ?: "")
            }
        })

    }

    /**
     * Does nothing, and shows no message, when there is no connection. The reply arrives later
     * through the lambda. A false return from LoginService.login shows the server error at once.
     */
    fun login() {
        if (NetworkManager.isConnected(this)) {
            val username = username.text.toString()
            val password = password.text.toString()

            if (!loginService.login(
                    username,
                    password,
                    preferencesManager.currentLanguageOrDefault
                ) {
                    loginInApp(it, username)
                })

                showMessage(getString(R.string.can_t_recieve_data_from_server))

        }
    }

    private fun loginInApp(response: ServiceResponse<JSONObject>, userName: String) {
        try {
            when (response) {
                is ServiceResponse.Success -> {
                    // && short-circuits, so openSongsActivity runs only if loginApiKeyResult
                    // returns true. Song files are deleted only when both return true, and a false
                    // from either shows the server error.
                    if (loginApiKeyResult(response, userName) && openSongsActivity(classTypeIdFromIntent)) {
                        dbEntityService.deleteAllSongFiles(true)

                    } else {
                        showMessage(getString(R.string.can_t_recieve_data_from_server))
                    }
                }
                is ServiceResponse.Error -> {
                    // Only auth_social_error shows the server's own error text, with the generic
                    // message as the fallback when that text is null. Every other code is reported
                    // as wrong credentials.
                    if (response.info.code == "auth_social_error") {
                        showMessage(
                            response.info.error
                                ?: getString(R.string.can_t_recieve_data_from_server)
                        )
                    } else {
                        showMessage(getString(R.string.incorrect_email_or_password))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showMessage(getString(R.string.can_t_recieve_data_from_server))
        }
    }

    /**
     * Follows the same flow as login, with the Facebook token in place of credentials. Here a
     * false return shows the wrong-credentials message, not the server error.
     */
    fun loginFaceBook(tokenSocial: String, email : String) {
        if (NetworkManager.isConnected(this)) {
            if (!loginService.loginFaceBook(tokenSocial, preferencesManager.currentLanguageOrDefault) {
                    loginInApp(it, email)
                } ) {

                showMessage(getString(R.string.incorrect_email_or_password))
            }
        }
    }



    /**
     * Forwards every activity result to the Facebook CallbackManager, which is how the callbacks
     * registered in init receive the login outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }


}
