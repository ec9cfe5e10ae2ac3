package com.nortetec.zumbastudent.logic

import com.squareup.moshi.Json
import java.io.Serializable

/**
 * For Java serialization to succeed, ClassTypeInfo (and its Thumbnail lists) are Serializable too.
 */
data class UpcCode(
    @Json(name = "upc_code") var code: String? = null,
    @Json(name = "class_type") var classType: ClassTypeInfo? = null,
): Serializable
