/*
 * Holds one class type read from JSON by Moshi, and can be passed between Android components as a
 * Parcel or through Java serialization. When getThumbnail finds no usable thumbnail string, it
 * falls back to the image list. It labels each image by aspect ratio on the first call only, sorts
 * the list widest first, and returns the first image of the requested shape. If none matches, it
 * walks the size type's nextType chain. Equality and hashing use only id.
 */
package com.nortetec.zumbastudent.logic

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.enums.ImageSizeType
import com.nortetec.zumbastudent.logic.tvshow.Thumbnail
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import com.squareup.moshi.Json
import java.io.Serializable

data class ClassTypeInfo(
    @Json(name = "id")
    var id: Long? = null,
    @Json(name = "name")
    var name: String? = null,
    @Json(name = "thumbnail")
    private var thumbnail: String? = null,
    @Json(name = "media_count")
    var songCount: Int = 0,
    @Json(name = "status")
    var status: String? = null,
    @Json(name = "is_registered")
    var isRegistered: Boolean = false,
    @Json(name = "is_auth_user")
    var isAuth: Boolean = false,
    @Json(name = "api_thumbnail")
    private var images: List<Thumbnail>? = null,
    @Json(name = "api_cover")
    private var coverImages: List<Thumbnail>? = null,
    private var imageTypeIsSet : Boolean = false
) : Parcelable, Serializable {
    /**
     * True when either a non-blank thumbnail string or a non-empty image list exists, which are
     * the two sources getThumbnail reads.
     */
    val isThumbnailExist: Boolean
        get() =
            !thumbnail.isNullOrWhiteSpace() || !images.isNullOrEmpty()

    fun songCountTitle(context: Context): String {
        return context.resources.getQuantityString(R.plurals._s_song_s_, songCount, songCount)
    }

    fun setThumbnail(thumbnail: String) {
        this.thumbnail = thumbnail
    }

    /**
     * Leaves images untouched when the cover list is null or empty. imageTypeIsSet is not reset
     * here, so cover images copied after the first getThumbnail call are never labelled or sorted
     * by sortImages.
     */
    fun copyCoverImages() {
        if (coverImages.isNullOrEmpty().not()) {
            images = coverImages
        }
    }

    fun getThumbnail(type: ImageSizeType) =
        if (!thumbnail.isNullOrWhiteSpace())
            thumbnail
        else {
            // Runs the labelling and sorting only once per object; the flag is also written to the
            // parcel.
            if (imageTypeIsSet.not()) {
                sortImages()
                imageTypeIsSet = true
            }
            getBestLikeImageByType(type)?.url
        }

    private fun sortImages() {
        images?.let { list ->
            for (image in list) {
                val width = image.width.toDouble()
                val height = image.height.toDouble()
                // For example, 1920x800 gives a ratio of 2.4 and becomes WIDTH_GREAT_HEIGHT_IN2,
                // while 1200x800 gives 1.5 and becomes WIDTH_GREAT_HEIGHT. An image with equal
                // sides matches neither branch and keeps its existing type.
                if (width > height) {
                    if (width / height > 2) {
                        image.imageSizeType = ImageSizeType.WIDTH_GREAT_HEIGHT_IN2
                    } else {
                        image.imageSizeType = ImageSizeType.WIDTH_GREAT_HEIGHT
                    }
                } else if (height > width) {
                    // k equals 0.9*height - width, so a portrait image counts as SQUARE when its
                    // width is at least 90% of its height. For example, 900x1000 gives k = 0 and
                    // is SQUARE, while 800x1000 gives k = 100 and is WIDTH_LESS_HEIGHT.
                    val k = (height - (width + 0.1 * height))
                    if (k <= 0) {
                        image.imageSizeType = ImageSizeType.SQUARE
                    } else {
                        image.imageSizeType = ImageSizeType.WIDTH_LESS_HEIGHT
                    }
                }
            }
            // Sorting after labelling makes firstOrNull in getBestLikeImageByType return the
            // widest image of each type.
            images = list.sortedByDescending { it.width }

        }
    }

    /**
     * Returns null only when the list is null or empty. Otherwise, when no image has the requested
     * type, it calls itself again with type.nextType.
     */
    private fun getBestLikeImageByType(type: ImageSizeType): Thumbnail? {
        return if (images.isNullOrEmpty())
            null
        else
            images?.firstOrNull { it.imageSizeType == type } ?: getBestLikeImageByType(type.nextType)
    }

    /**
     * Two objects whose ids are both null compare equal, whatever their other fields.
     */
    override fun equals(other: Any?): Boolean {
        (other as? ClassTypeInfo)?.let {
            return it.id == id
        }
        return false
    }

    override fun hashCode(): Int {
        // Long.toInt keeps only the low 32 bits. A null id hashes to -1, which stays consistent
        // with equals.
        return id?.toInt() ?: (-1)
    }

    /**
     * writeValue is used for id so that a null id survives the round trip. The write order must
     * match the read order in the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(thumbnail)
        parcel.writeInt(songCount)
        parcel.writeString(status)
        parcel.writeByte(if (isRegistered) 1 else 0)
        parcel.writeByte(if (isAuth) 1 else 0)
        parcel.writeTypedList(images)
        parcel.writeTypedList(coverImages)
        parcel.writeByte(if (imageTypeIsSet) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel: Parcel) : this(
        parcel.readValue(Long::class.java.classLoader) as? Long,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.createTypedArrayList(Thumbnail.CREATOR),
        parcel.createTypedArrayList(Thumbnail.CREATOR),
        parcel.readByte() != 0.toByte()) {
    }

    companion object CREATOR : Parcelable.Creator<ClassTypeInfo> {
        const val KEY_BUNDLE = "key_bundle_ClassTypeInfo"

        override fun createFromParcel(parcel: Parcel): ClassTypeInfo {
            return ClassTypeInfo(parcel)
        }

        override fun newArray(size: Int): Array<ClassTypeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
