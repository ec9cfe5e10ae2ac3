package com.nortetec.zumbastudent.service

/**
 * Hands a result (e.g. the e-mail typed in an input dialog) back to the caller.
 */
interface IObjectCallback {
    fun callback(`object`: Any)
}
