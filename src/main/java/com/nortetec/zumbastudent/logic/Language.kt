/*
 * Turns a two-letter code into a flag emoji by mapping each letter to a regional indicator symbol,
 * and a small table replaces codes whose flag uses another code. Info is a parcelable language
 * record whose full name puts that flag in front of the name.
 */
package com.nortetec.zumbastudent.logic

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

object Language {
    // English is shown with the British flag
    private val flags: Map<String, String> = mapOf("en" to "gb")

    /**
     * Returns null when the code, or its replacement from the table, is not exactly two letters.
     */
    fun fixedFlag(code: String): String? {
        val flag = flags[code]
        return when {
                // builds the flag emoji from regional indicator symbols
                flag != null -> flag.emojiFlag()
                else -> code.emojiFlag()
        }
    }

    private fun String.emojiFlag(): String? {
        if (length == 2) {
            for (c in this) {
                if (!Character.isLetter(c)) {
                    return null
                }
            }
            // For example, "de" is uppercased to "DE": D maps to 0x1F1E9 and E to 0x1F1EA, and the
            // two symbols are joined into one flag.
            return uppercase()
                    .indices
                    .map { i ->
                        Character.toChars(uppercase().offsettedCodePoint(i))
                                .concatToString()
                    }
                    .reduce { acc, s -> acc + s }
        }
        return null
    }
    data class Info(
            @Json(name = "code")
            var code: String? = null,
            @Json(name = "name")
            var name: String? = null,
            @Json(name = "last_modified_date")
            var lastModifiedDate:Double? = null
    ) : Parcelable {
        constructor(parcel: Parcel) : this() {
            code = parcel.readString()
            name = parcel.readString()
            // A null date was written as 0.0, so after a round trip it reads back as 0.0 rather
            // than null.
            lastModifiedDate = parcel.readDouble()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(code)
            parcel.writeString(name)
            parcel.writeDouble(lastModifiedDate ?: 0.0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Info> {
            override fun createFromParcel(parcel: Parcel): Info {
                return Info(parcel)
            }

            override fun newArray(size: Int): Array<Info?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Uses the name, or the code when there is no name, and returns null when both are null.
         * For example, code "en" with name "English" gives the gb flag, a space, then "English".
         * When no flag can be built, the plain name is returned.
         */
        fun getFullName(): String? {
            var fullName = name ?: code
            if (fullName != null) {
                fullName = code?.let { fixedFlag(it) }?.let { "$it $fullName" } ?: fullName
            }
            return fullName
        }

    }

}

// Maps an uppercase Latin letter to its regional indicator symbol
fun String.offsettedCodePoint(index: Int): Int = codePointAt(index) - 'A'.code + 0x1F1E6
