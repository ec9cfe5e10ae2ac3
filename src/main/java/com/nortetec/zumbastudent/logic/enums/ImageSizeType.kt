package com.nortetec.zumbastudent.logic.enums

/**
 * Image shapes from widest to tallest, as ClassTypeInfo.sortImages classifies them.
 */
enum class ImageSizeType {
    WIDTH_GREAT_HEIGHT_IN2,
    WIDTH_GREAT_HEIGHT,
    SQUARE,
    WIDTH_LESS_HEIGHT;

    /**
     * The shape to try when no image has this one. The order wraps around, so following nextType
     * visits every type and the fall-back finds an image whenever the list holds one.
     */
    val nextType: ImageSizeType
        get() = entries[(ordinal + 1) % entries.size]
}
