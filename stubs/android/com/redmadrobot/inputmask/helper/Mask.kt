// A small working replacement for the input mask library (com.redmadrobot.inputmask), written for this app.
package com.redmadrobot.inputmask.helper

/**
 * A mask format: inside [] the user's characters (0 digit, 9 optional digit, A letter,
 * a optional letter, _ letter or digit, - optional letter or digit); inside {} fixed characters
 * kept in the extracted value; elsewhere fixed separators shown only in the formatted text.
 */
internal class Mask(format: String) {

    class Result(val formatted: String, val extracted: String, val complete: Boolean)

    private class Slot(val symbol: Char, val fixed: Boolean, val valuable: Boolean) {
        val optional get() = !fixed && symbol in "9a-"

        fun accepts(c: Char) = when (symbol) {
            '0', '9' -> c.isDigit()
            'A', 'a' -> c.isLetter()
            else -> c.isLetterOrDigit()
        }
    }

    private val slots = ArrayList<Slot>()

    init {
        var block = ' '
        for (c in format) {
            when {
                c == '[' || c == '{' -> block = c
                c == ']' || c == '}' -> block = ' '
                block == '[' -> {
                    require(c in "09Aa_-") { "bad symbol '$c' in mask $format" }
                    slots += Slot(c, fixed = false, valuable = true)
                }
                else -> slots += Slot(c, fixed = true, valuable = block == '{')
            }
        }
    }

    /** Length of the formatted text when every mandatory character is typed. */
    val acceptableTextLength get() = slots.count { !it.optional }

    /** Length of the formatted text when every character is typed. */
    val totalTextLength get() = slots.size

    /**
     * Formats [text]: typed characters fill the slots in turn, those that fit no slot are
     * dropped. With [autocomplete], fixed characters after the last typed one are added.
     */
    fun apply(text: String, autocomplete: Boolean): Result {
        val formatted = StringBuilder()
        val extracted = StringBuilder()
        var i = 0
        var s = 0
        while (i < text.length && s < slots.size) {
            val slot = slots[s]
            val c = text[i]
            when {
                slot.fixed -> {
                    formatted.append(slot.symbol)
                    if (slot.valuable) extracted.append(slot.symbol)
                    if (c == slot.symbol) i++
                    s++
                }
                slot.accepts(c) -> {
                    formatted.append(c)
                    extracted.append(c)
                    i++
                    s++
                }
                slot.optional -> s++
                else -> i++
            }
        }
        while (autocomplete && text.isNotEmpty() && s < slots.size && slots[s].fixed) {
            formatted.append(slots[s].symbol)
            if (slots[s].valuable) extracted.append(slots[s].symbol)
            s++
        }
        val complete = slots.subList(s, slots.size).all { it.fixed || it.optional }
        return Result(formatted.toString(), extracted.toString(), complete)
    }
}
