package com.nortetec.zumbastudent.logic.tvshow

import android.os.Parcel
import android.os.Parcelable
import com.nortetec.zumbastudent.logic.enums.ImageSizeType
import com.squareup.moshi.Json
import java.io.Serializable

/**
 * One image of a class or a TV show, as the server lists it.
 */
data class Thumbnail(
    @Json(name = "url")
    var url: String? = null,
    @Json(name = "width")
    var width: Int = 0,
    @Json(name = "height")
    var height: Int = 0
) : Parcelable, Serializable {
    /**
     * Set by ClassTypeInfo.sortImages; not read from JSON. An image with equal sides keeps SQUARE.
     */
    @Transient
    var imageSizeType: ImageSizeType = ImageSizeType.SQUARE

    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readInt(), parcel.readInt()) {
        imageSizeType = ImageSizeType.valueOf(parcel.readString() ?: ImageSizeType.SQUARE.name)
    }

    /**
     * Write order must match the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeString(imageSizeType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Thumbnail> {
        override fun createFromParcel(parcel: Parcel): Thumbnail {
            return Thumbnail(parcel)
        }

        override fun newArray(size: Int): Array<Thumbnail?> {
            return arrayOfNulls(size)
        }
    }
}
