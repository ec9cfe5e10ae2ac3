/*
 * Registers a new account either from an email and password form or through Facebook login, and
 * opens the songs screen once an API key has been saved. The form path runs from the create button
 * through isModelValid and signUp to loginResult, which reads any server error code before handing
 * the JSON to saveApiKeyResult. The Facebook path logs out, asks for the public_profile and email
 * permissions, and receives the result in the callback registered on callbackManager. That
 * callback fires only because onActivityResult forwards results to the same manager; it then
 * fetches the user's id and email and calls signUpFaceBook. Both sign-up methods do nothing unless
 * NetworkManager reports a connection.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.andreabaccega.widget.FormEditText
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.BaseModel
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.service.IObjectCallback
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Constants
import com.nortetec.zumbastudent.utils.Utils
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import com.nortetec.zumbastudent.utils.openBrowserOnClick
import com.nortetec.zumbastudent.utils.utilGetColor
import mehdi.sakout.fancybuttons.FancyButton
import org.json.JSONObject

class RegistrationActivity : BaseActivity() {
    private val loginService: LoginService = LoginService(this)
    private lateinit var confirmPassword: EditText
    private lateinit var password: EditText
    private lateinit var username: EditText
    /**
     * Created on first use, by registerCallback during initUI or by onActivityResult; registration
     * and forwarding must share this one instance for the login result to arrive.
     */
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.registration)
        initUI()
    }

    private fun initUI() {
        initPrivacyPolicyBtn()
        initUIButtons()
    }

    /**
     * Runs every check without returning early, so each failing field shows its error at once.
     * Example: password "abc" and confirmation "abcd" both get the length message, and the
     * mismatch check then replaces the confirmation's message with the mismatch text.
     */
    private fun isModelValid(): Boolean {
        // Fills the resource's placeholder with MIN_PASSWORD_LENGTH, so the shown minimum always
        // matches the length checks below.
        val message: String = String.format(
            getString(R.string.must_contain_at_least_s_characters),
            MIN_PASSWORD_LENGTH
        )

        // The cast requires the username view in the layout to be a FormEditText; its own
        // validators decide the starting result, and the password checks can only turn it false.
        var isValid: Boolean = (this.username as FormEditText).testValidity()

        val password: String = Utils.replaceNull(this.password.text.toString(), "")
        val confirmPassword: String = Utils.replaceNull(this.confirmPassword.text.toString(), "")

        // The length must be at least 6: "12345" fails here, while "123456" passes.
        if (password.length < MIN_PASSWORD_LENGTH) {
            this.password.error = message
            isValid = false
        }

        if (confirmPassword.length < MIN_PASSWORD_LENGTH) {
            this.confirmPassword.error = message
            isValid = false
        }

        // This comes after the length check so that, on the confirmation field, the mismatch
        // message wins over the length message.
        if (password != confirmPassword) {
            this.confirmPassword.error = getString(R.string.passwords_don_t_match)
            isValid = false
        }
        return isValid
    }

    private fun initUIButtons() {
        username = findViewById(R.id.username)
        password = findViewById(R.id.password)
        confirmPassword = findViewById(R.id.confirm_password)

        addHintListener(username)
        addHintListener(password)
        addHintListener(confirmPassword)

        // signUp is reached only when every field passes, so the server never sees a too-short or
        // mismatched password from this button.
        findViewById<View>(R.id.create_account_btn).setOnClickListener {
            if (this.isModelValid())
                signUp()
        }
        initFaceBookSignUpButton()
    }


    private fun initFaceBookSignUpButton() {
        val loginManager: LoginManager = LoginManager.getInstance()
        val facebookButton: FancyButton = findViewById(R.id.signUpFaceBook)
        facebookButton.setText(getString(R.string.sign_up_with_facebook))
        facebookButton.setBackgroundColor(utilGetColor(R.color.facebook_background))
        facebookButton.setFocusBackgroundColor(
            utilGetColor(
                R.color.facebook_focused_background
            )
        )
        facebookButton.setTextSize(20)
        facebookButton.setRadius(10)
        facebookButton.setIconResource("\uF082")
        facebookButton.setIconPosition(FancyButton.POSITION_LEFT)
        facebookButton.setFontIconSize(30)
        facebookButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Logging out first clears any current Facebook access token, so each click starts
                // a fresh login with the requested permissions.
                loginManager.logOut()
                loginManager.logInWithReadPermissions(
                    this@RegistrationActivity,
                    listOf("public_profile", "email")
                )
            }
        })

        // onSuccess, onCancel and onError are delivered through callbackManager, which gets the
        // login result from onActivityResult.
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                val request: GraphRequest = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { `object`: JSONObject, response: GraphResponse? ->
                    try {
                        // getString throws when the id is missing, which leads to the catch and
                        // its message, while optString gives an empty email when Facebook returns
                        // none.
                        val uid: String = `object`.getString("id")
                        val email: String = `object`.optString("email", "")
                        if (email.isNullOrWhiteSpace()) {
                            // No e-mail from Facebook: ask the user to enter one
                            runOnUiThread {
                                NotificationManager.showInputDialog(
                                    this@RegistrationActivity,
                                    getString(R.string.warning),
                                    R.layout.facebook_sign_up_dialog,
                                    object : IObjectCallback {
                                        override fun callback(`object`: Any) {
                                            signUpFaceBook(uid, `object` as String)
                                        }
                                    })
                            }
                        } else
                            signUpFaceBook(uid, email)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showMessage(getString(R.string.can_t_recieve_data_from_server))
                    }
                }

                val parameters: Bundle = Bundle()
                // Limits the fields the Graph request returns; the names are requested, but only
                // id and email are read in the callback above.
                parameters.putString("fields", "id, first_name, last_name, email")
                request.parameters = parameters
                request.executeAsync()
            }

            override fun onCancel() {
                showMessage(getString(R.string.operation_cancelled))
            }

            override fun onError(exception: FacebookException) {
                // An exception without a message shows an empty string.
                showMessage(exception.message ?: "")
            }
        })
    }

    private fun initPrivacyPolicyBtn() {
        val privacyPolicyBtn: View = findViewById(R.id.privacy_policy)
        privacyPolicyBtn.openBrowserOnClick(this, Constants.AppEndpoint.PRIVACY_POLICY_URI)
    }

    /**
     * Uses the raw field text that isModelValid has already checked. res false means the service
     * did not start the request, which is reported at once, and the result callback handles the
     * server's answer.
     */
    private fun signUp() {
        if (NetworkManager.isConnected(this)) {
            val email: String = username.text.toString()
            val password: String = this.password.text.toString()
            val res: Boolean = loginService.signUp(
                email,
                password,
                preferencesManager.currentLanguageOrDefault,
                { response ->
                    val isSuccess = loginResult(response, email)
                    if (isSuccess) {
                        // Even after the key is saved, the user stays here with an error message
                        // if the songs screen cannot be opened for the class type passed in the
                        // intent.
                        if (!openSongsActivity(classTypeIdFromIntent)) {
                            showMessage(getString(R.string.can_t_recieve_data_from_server))
                        }
                    }
                }
            )
            if (!res)
                showMessage(getString(R.string.can_t_recieve_data_from_server))
        }
    }

    /**
     * A Success response can still carry an error code in its JSON. When no code key is present,
     * optString yields an empty string that matches neither branch, so the result goes on to
     * saveApiKeyResult. Only a saved key makes this return true.
     */
    private fun loginResult(response: ServiceResponse<JSONObject>, email: String): Boolean {
        var success = false
        when (response) {
            is ServiceResponse.Success -> {
                val result: JSONObject = response.result
                try {
                    val code: String? = result.optString("code")
                    if (code != null) {
                        when (code) {
                            "validation_error" -> {
                                // Maps the server's field keys to localized labels, so
                                // convertErrorsToString can name each field in its message.
                                val fields: HashMap<String, String> = hashMapOf(
                                    "email" to getString(R.string.email),
                                    "password" to getString(R.string.password),
                                    "password_confirmation" to getString(R.string.confirm_password)
                                )
                                val errors: HashMap<String, List<String>>? =
                                    BaseModel.getErrors(result)
                                val errorsMessage: String =
                                    BaseModel.convertErrorsToString(errors, fields)
                                val defaultMessage: String =
                                    getString(R.string.can_t_recieve_data_from_server)
                                // defaultMessage is passed as the fallback for when the converted
                                // errors give no text.
                                showMessage(Utils.replaceNullAndEmpty(errorsMessage, defaultMessage))
                                return false
                            }

                            "user_exists" -> {
                                // Posting to the main looper makes the view update run on the UI
                                // thread, whatever thread delivers the response.
                                Handler(Looper.getMainLooper())
                                    .post {
                                        username.error =
                                            getString(R.string.email_has_already_been_taken)
                                    }
                                return false
                            }
                        }
                    }
                    // Any exception while reading the code or saving the key shows the generic
                    // message and leaves success false.
                    success = saveApiKeyResult(result, email)
                } catch (e: Exception) {
                    showMessage(getString(R.string.can_t_recieve_data_from_server))
                }

            }

            is ServiceResponse.Error -> defaultErrorResponseHandle(response, false)
        }

        // Error responses go to defaultErrorResponseHandle and also leave this false.
        return success
    }


    /**
     * Unlike loginResult, Success responses are not checked for a code here; error codes are read
     * from the Error's parsedDescription instead. A validation error lists the email and uid
     * fields, any other code shows info.error or the generic text, and an Error without a parsed
     * code shows the incorrect email or password message.
     */
    fun signUpFaceBook(uid: String, email: String) {
        if (NetworkManager.isConnected(this)) {
            val res: Boolean = loginService.signUpFaceBook(
                email, uid,
                preferencesManager.currentLanguageOrDefault,
                { response ->
                    when (response) {
                        is ServiceResponse.Success -> {
                            val result: JSONObject = response.result
                            val success = saveApiKeyResult(result, email)
                            if (success) {
                                // As in signUp, a saved key still needs the songs screen to open
                                // for the class type from the intent, or an error is shown.
                                if (!openSongsActivity(classTypeIdFromIntent)) {
                                    showMessage(getString(R.string.can_t_recieve_data_from_server))
                                }
                            }
                        }

                        is ServiceResponse.Error -> {
                            val parsedDescription: JSONObject? = response.parsedDescription
                            if (parsedDescription != null && parsedDescription.has("code"))
                            {
                                try {
                                    val code: String = parsedDescription.getString("code")
                                    if ("validation_error" == code) {
                                        val fields: HashMap<String, String> = hashMapOf(
                                            "email" to getString(R.string.email),
                                            "uid" to getString(R.string.facebook_id)
                                        )

                                        val errors: HashMap<String, List<String>>? =
                                            BaseModel.getErrors(parsedDescription)
                                        val errorsMessage: String = BaseModel.convertErrorsToString(errors, fields)

                                        val defaultMessage: String =
                                            getString(R.string.can_t_recieve_data_from_server)
                                        showMessage(Utils.replaceNullAndEmpty(errorsMessage, defaultMessage))
                                    } else showMessage(response.info.error ?: getString(R.string.can_t_recieve_data_from_server))
                                }
                                catch (e: Exception) {

                                }
                            }
                            else
                                showMessage(getString(R.string.incorrect_email_or_password))
                        }
                    }
                }
            )
            // A request the service could not start is reported with the same message as a
            // rejected login.
            if (!res)
                showMessage(getString(R.string.incorrect_email_or_password))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this call the Facebook login result never reaches the callback registered in
        // initFaceBookSignUpButton.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Used for both password fields and shown in their length error message.
         */
        const val MIN_PASSWORD_LENGTH = 6
    }

}
