// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid

import android.content.ContentValues
import android.database.Cursor

/**
 * A row of the table named by the subclass's @Table. [id] is null until the first [save].
 * Subclasses need a constructor without arguments, used when rows are read back.
 */
abstract class Model {

    var id: Long? = null
        private set

    /** Inserts the row, or updates it once it has an id; returns the id. */
    fun save(): Long {
        val info = Cache.getTableInfo(javaClass)
        val db = ActiveAndroid.database(javaClass)
        val values = ContentValues()
        for ((name, field) in info.columns) {
            when (val value = field.get(this)) {
                null -> values.putNull(name)
                is Long -> values.put(name, value)
                is Int -> values.put(name, value)
                is Boolean -> values.put(name, value)
                is Double -> values.put(name, value)
                is Float -> values.put(name, value)
                is ByteArray -> values.put(name, value)
                else -> values.put(name, value.toString())
            }
        }
        val currentId = id
        if (currentId == null || db.update(info.tableName, values, "${info.idName} = ?", arrayOf(currentId.toString())) == 0) {
            if (currentId != null) values.put(info.idName, currentId)
            id = db.insertOrThrow(info.tableName, null, values)
            Cache.addEntity(this)
        }
        return id!!
    }

    /** Fills the id and the annotated fields from the current row of [cursor]. */
    internal fun loadFromCursor(cursor: Cursor, id: Long) {
        val info = Cache.getTableInfo(javaClass)
        this.id = id
        for ((name, field) in info.columns) {
            val index = cursor.getColumnIndex(name)
            if (index < 0) continue
            val type = field.type
            if (cursor.isNull(index)) {
                if (!type.isPrimitive) field.set(this, null)
                continue
            }
            field.set(this, when (type) {
                java.lang.Long::class.java, java.lang.Long.TYPE -> cursor.getLong(index)
                Integer::class.java, Integer.TYPE -> cursor.getInt(index)
                java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> cursor.getInt(index) != 0
                java.lang.Double::class.java, java.lang.Double.TYPE -> cursor.getDouble(index)
                java.lang.Float::class.java, java.lang.Float.TYPE -> cursor.getFloat(index)
                ByteArray::class.java -> cursor.getBlob(index)
                else -> cursor.getString(index)
            })
        }
    }
}
