/*
 * Mutable page counter; ++ increments the value in place and returns the same object.
 */
package com.nortetec.zumbastudent.logic

import java.io.Serializable

data class Page(var value:Int) : Serializable {
    operator fun inc(): Page {
        ++value
        return this
    }
}
