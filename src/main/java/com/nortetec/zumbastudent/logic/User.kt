/*
 * Holds a user account whose JSON keys are mapped by Moshi, while username and password have no
 * @Json names; it can be passed around through Java serialization.
 */
package com.nortetec.zumbastudent.logic

import com.squareup.moshi.Json
import java.io.Serializable

data class User(
    @Json(name = "id") var id: String? = null,
    @Json(name = "avatar") var avatar: String? = null,
    @Json(name = "last_name") var lastName: String? = null,
    @Json(name = "first_name") var firstName: String? = null,
    @Json(name = "api_key") var apiKey: String? = null,
    var username: String? = null,
    var password: String? = null
): Serializable
{
    // Null parts are dropped before joining, so firstName "X" with a null lastName gives "X", and
    // two null parts give an empty string.
    val fullName: String
        get() = listOfNotNull(firstName, lastName).joinToString(" ")
}
