/*
 * Models one TV-show entry that Moshi reads from the server's JSON and that Android moves between
 * components as a Parcel. The outer class writes name, videoId, durationSec and thumbnails in that
 * order, and its Parcel constructor reads them back in the same order. thumbnails nests a
 * Thumbnails, which nests one Thumbnail, and each level hands off to the next class's own
 * writeToParcel and CREATOR. getDurationInMinute turns durationSec into a minute label for the
 * list.
 */
package com.nortetec.zumbastudent.logic.tvshow

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

/**
 * A TV-show video as the server lists it; handed to YouTubeVideoActivity as a Parcelable extra.
 */
data class TVShowInfo(
    @Json(name = "name")
    var name: String? = null,
    @Json(name = "video_id")
    var videoId: String? = null,
    @Json(name = "duration_sec")
    var durationSec: Int = 0,
    @Json(name = "thumbnails")
    var thumbnails: Thumbnails? = null
) : Parcelable {

    /**
     * The video's images; the list shows image.
     */
    data class Thumbnails(
        @Json(name = "image")
        var image: Thumbnail? = null
    ) : Parcelable {
        /**
         * The Thumbnail class loader is passed so the nested image can be rebuilt. A null image is
         * written as a null marker and comes back as null.
         */
        constructor(parcel: Parcel) : this(parcel.readParcelable<Thumbnail>(Thumbnail::class.java.classLoader))

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(image, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The companion object is named CREATOR, so the class gets the static CREATOR field that
         * Android looks up to unparcel it.
         */
        companion object CREATOR : Parcelable.Creator<Thumbnails> {
            override fun createFromParcel(parcel: Parcel): Thumbnails {
                return Thumbnails(parcel)
            }

            override fun newArray(size: Int): Array<Thumbnails?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The length in whole minutes, rounded up: 125 s gives "3 min".
     */
    fun getDurationInMinute(): String {
        // Adding 59 before the integer division rounds partial minutes up: 60 s gives "1 min", 61
        // s gives "2 min", and 0 s gives "0 min".
        return "${(durationSec + 59) / 60} min"
    }

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readParcelable<Thumbnails>(Thumbnails::class.java.classLoader))

    /**
     * Write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(videoId)
        parcel.writeInt(durationSec)
        // The nested object writes its own image, including that image's imageSizeType.
        parcel.writeParcelable(thumbnails, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TVShowInfo> {
        override fun createFromParcel(parcel: Parcel): TVShowInfo {
            return TVShowInfo(parcel)
        }

        override fun newArray(size: Int): Array<TVShowInfo?> {
            return arrayOfNulls(size)
        }
    }
}
