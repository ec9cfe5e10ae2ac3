/*
 * Part of the small working stand-in for the app's REST server (RestServer), used by the tests and
 * the start: JSON through Moshi (the app's own JSON library). Objects read as LinkedHashMap, arrays
 * as ArrayList, whole numbers as Long and others as Double; nulls are written.
 */
package com.nortetec.zumbastudent.stub

import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi
import okio.Buffer

object Json {

    private val writer = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    fun parse(text: String): Any? = JsonReader.of(Buffer().writeUtf8(text)).use { reader ->
        read(reader).also { require(reader.peek() == JsonReader.Token.END_DOCUMENT) { "JSON: trailing text" } }
    }

    fun write(value: Any?): String = writer.toJson(value)

    /**
     * As Moshi's readJsonValue, but whole numbers stay Long, so ids are written back as 1, not 1.0.
     */
    private fun read(reader: JsonReader): Any? = when (reader.peek()) {
        JsonReader.Token.BEGIN_OBJECT -> LinkedHashMap<String, Any?>().apply {
            reader.beginObject()
            while (reader.hasNext()) put(reader.nextName(), read(reader))
            reader.endObject()
        }
        JsonReader.Token.BEGIN_ARRAY -> ArrayList<Any?>().apply {
            reader.beginArray()
            while (reader.hasNext()) add(read(reader))
            reader.endArray()
        }
        JsonReader.Token.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDouble() }
        else -> reader.readJsonValue()
    }
}
