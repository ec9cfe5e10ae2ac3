// A small working replacement for the input mask library (com.redmadrobot.inputmask), written for this app.
package com.redmadrobot.inputmask.helper

/** How well a mask suits the text; the mask with the highest affinity formats it. */
enum class AffinityCalculationStrategy {
    /** The text fits the mask whose total length is the smallest that holds it. */
    CAPACITY;

    internal fun affinity(mask: Mask, text: String) =
        if (text.length > mask.totalTextLength) Int.MIN_VALUE else text.length - mask.totalTextLength
}
