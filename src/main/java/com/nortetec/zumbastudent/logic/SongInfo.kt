/*
 * Models one song parsed from JSON and kept with Java serialization, plus a classId with no @Json
 * name; the derived getters all read through duration, so a null durationSec counts as 0 seconds.
 */
package com.nortetec.zumbastudent.logic

import android.content.Context
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.utils.VTMDate
import com.squareup.moshi.Json
import java.io.Serializable

data class SongInfo(
    @Json(name = "id") var id: String? = null,
    @Json(name = "name") var name: String? = null,
    @Json(name = "duration_sec") var durationSec: Float? = null,
    @Json(name = "url") var url: String? = null,

    var classId: Long? = null
): Serializable
{
    val duration: Float
        get() = durationSec ?: 0.0f

    fun durationString(context: Context): String {
        // The seconds are truncated to a whole number before formatting, so 90.7 is formatted as
        // 90.
        return String.format(context.getString(R.string.duration_s_min), VTMDate.getDurationString(duration.toInt()))
    }

    val durationShortString: String
        get() = VTMDate.getDurationString(duration.toInt())

    val idLong: Long?
        get() = id?.toLong()
}
