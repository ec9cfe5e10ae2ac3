/*
 * Part of the small working stand-in for the app's REST server (RestServer), used by the tests and
 * the start: a tiny JSON reader and writer so the server needs nothing but the JDK. Objects read as
 * LinkedHashMap, arrays as ArrayList, numbers as Long or Double.
 */
package com.nortetec.zumbastudent.stub

import kotlin.math.abs

object Json {

    fun parse(text: String): Any? = Reader(text).run {
        val value = value()
        skipSpace()
        require(pos == text.length) { "JSON: trailing text at $pos" }
        value
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            // Whole doubles keep a plain form: 1764547200.0, not 1.7645472E9.
            is Double -> out.append(if (value % 1 == 0.0 && abs(value) < 1e15) "${value.toLong()}.0" else value.toString())
            is Number, is Boolean -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(v, out)
                }
                out.append(']')
            }
            else -> quote(value.toString(), out)
        }
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            skipSpace()
            require(pos < text.length) { "JSON: unexpected end" }
            return when (text[pos]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun expect(c: Char) {
            skipSpace()
            require(pos < text.length && text[pos] == c) { "JSON: '$c' expected at $pos" }
            pos++
        }

        /**
         * True (and consumed) when the next non-space char is c.
         */
        private fun next(c: Char): Boolean {
            skipSpace()
            return (pos < text.length && text[pos] == c).also { if (it) pos++ }
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            expect('{')
            if (next('}')) return map
            do {
                skipSpace()
                val key = string()
                expect(':')
                map[key] = value()
            } while (next(','))
            expect('}')
            return map
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            expect('[')
            if (next(']')) return list
            do list.add(value()) while (next(','))
            expect(']')
            return list
        }

        private fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                require(pos < text.length) { "JSON: unterminated string" }
                val c = text[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        val e = text[pos++]
                        when (e) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            'u' -> {
                                sb.append(text.substring(pos, pos + 4).toInt(16).toChar())
                                pos += 4
                            }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun literal(word: String, value: Any?): Any? {
            require(text.startsWith(word, pos)) { "JSON: bad literal at $pos" }
            pos += word.length
            return value
        }

        private fun number(): Number {
            val start = pos
            while (pos < text.length && text[pos] in "+-0123456789.eE") pos++
            val s = text.substring(start, pos)
            require(s.isNotEmpty()) { "JSON: unexpected '${text[start]}' at $start" }
            return if (s.any { it in ".eE" }) s.toDouble() else s.toLong()
        }
    }
}
