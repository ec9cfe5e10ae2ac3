// A small working replacement for the input mask library (com.redmadrobot.inputmask), written for this app.
package com.redmadrobot.inputmask

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy
import com.redmadrobot.inputmask.helper.Mask

/**
 * Formats an EditText's text by the primary mask or an affine one, whichever the strategy finds
 * closest, after each edit, and tells the [ValueListener]. Fixed characters are added after
 * typing, not after deleting.
 */
class MaskedTextChangedListener private constructor(
    primaryFormat: String,
    affineFormats: List<String>,
    private val affinityCalculationStrategy: AffinityCalculationStrategy,
    private val valueListener: ValueListener?
) : TextWatcher {

    interface ValueListener {
        fun onTextChanged(maskFilled: Boolean, extractedValue: String, formattedValue: String)
    }

    private val primaryMask = Mask(primaryFormat)
    private val masks = listOf(primaryMask) + affineFormats.map { Mask(it) }
    private var deleting = false
    private var formatting = false

    /** Length of the primary mask's text with its mandatory characters typed. */
    fun acceptableTextLength() = primaryMask.acceptableTextLength

    /** Length of the primary mask's text with all its characters typed. */
    fun totalTextLength() = primaryMask.totalTextLength

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        deleting = after < count
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {
        if (formatting) return
        val text = editable.toString()
        val mask = masks.maxByOrNull { affinityCalculationStrategy.affinity(it, text) }!!
        val result = mask.apply(text, autocomplete = !deleting)
        if (result.formatted != text) {
            formatting = true
            editable.replace(0, editable.length, result.formatted)
            formatting = false
        }
        valueListener?.onTextChanged(result.complete, result.extracted, result.formatted)
    }

    companion object {
        /** Makes a listener and sets it on [editText]. */
        @JvmStatic
        fun installOn(
            editText: EditText,
            primaryFormat: String,
            affineFormats: List<String>,
            affinityCalculationStrategy: AffinityCalculationStrategy,
            valueListener: ValueListener?
        ): MaskedTextChangedListener {
            val listener = MaskedTextChangedListener(primaryFormat, affineFormats, affinityCalculationStrategy, valueListener)
            editText.addTextChangedListener(listener)
            return listener
        }
    }
}
