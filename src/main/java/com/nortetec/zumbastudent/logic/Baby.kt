/*
 * Serializable holder for a child's name, birthday, gender and relationship; all fields nullable.
 */
package com.nortetec.zumbastudent.logic

import java.io.Serializable

data class Baby(
        var firstName: String? = null,
        var lastName: String? = null,
        var birthday: String? = null,
        var gender: String? = null,
        var relationship: String? = null
) : Serializable
