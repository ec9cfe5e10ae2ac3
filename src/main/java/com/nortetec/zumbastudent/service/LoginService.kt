package com.nortetec.zumbastudent.service

import com.nortetec.zumbastudent.activity.BaseActivity
import org.json.JSONObject

/**
 * Sign-in, sign-up (e-mail or Facebook), sign-out and password reset. A good login or sign-up body
 * holds user and api_key; each call returns false when the request was not sent.
 */
class LoginService(activity: BaseActivity) : BaseService(activity) {
    companion object {
        private const val CONTROLLER = "users"
        private const val LANGUAGE_PARAM = "language"
    }

    fun login(email: String, password: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("login", language, JSONObject().put("email", email).put("password", password)
            .put("device_token", getDeviceToken()), callback)

    /**
     * A token no account is linked to fails with code auth_social_error and an error text.
     */
    fun loginFaceBook(token: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("login_facebook", language, JSONObject().put("token", token).put("device_token", getDeviceToken()), callback)

    /**
     * A refused sign-up still succeeds, with code validation_error (and details) or user_exists.
     */
    fun signUp(email: String, password: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("sign_up", language, JSONObject().put("email", email).put("password", password)
            .put("device_token", getDeviceToken()), callback)

    /**
     * Links the Facebook account uid to the user with this e-mail; a validation_error comes as an
     * error body.
     */
    fun signUpFaceBook(email: String, uid: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("sign_up_facebook", language, JSONObject().put("email", email).put("uid", uid)
            .put("device_token", getDeviceToken()), callback)

    /**
     * Drops the stored API key on the server.
     */
    fun logout(language: String, onResponse: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("logout", language, JSONObject(), onResponse)

    /**
     * Has the server mail a link carrying reset_password_token.
     */
    fun resetPassword(email: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("reset_password", language, JSONObject().put("email", email), callback)

    fun changePassword(token: String, password: String, language: String, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        post("change_password", language, JSONObject().put("reset_password_token", token).put("password", password), callback)

    private fun post(action: String, language: String, body: JSONObject, callback: (ServiceResponse<JSONObject>) -> Unit): Boolean =
        send { makePostJSONRequest(getUrl(CONTROLLER, action, hashMapOf(LANGUAGE_PARAM to language)), body, callback = callback) }
}
