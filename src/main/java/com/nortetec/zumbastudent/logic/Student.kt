/*
 * Holds one student's contact, shipping and payment details together with a SongInfo and a Baby
 * list; every field has a default, so Student() builds an empty record.
 */
package com.nortetec.zumbastudent.logic

import java.io.Serializable

data class Student(
    var classInfo: SongInfo? = null,
    var babies: List<Baby> = arrayListOf(),
    var email: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var username: String? = null,
    var shippingAddress: String? = null,
    var unit: String? = null,
    var state: String? = null,
    var city: String? = null,
    var zipCode: String? = null,
    var phone: String? = null,
    var paymentMethod: String? = null
): Serializable
