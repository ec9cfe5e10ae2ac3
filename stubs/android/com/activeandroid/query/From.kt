// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid.query

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import com.activeandroid.ActiveAndroid
import com.activeandroid.Cache
import com.activeandroid.Model

/**
 * A query on one entity table. Each [where] adds a condition joined with AND; its values are
 * bound to the "?" placeholders as parameters, never put into the SQL text.
 */
class From internal constructor(
    private val table: Class<out Model>,
    private val head: String,
    private val isDelete: Boolean = false
) {
    private val conditions = ArrayList<String>()
    private val arguments = ArrayList<Any?>()

    fun where(clause: String, vararg args: Any?): From {
        conditions += "($clause)"
        arguments.addAll(args)
        return this
    }

    /** Runs the query and returns its rows; a delete returns an empty list. */
    fun <T : Model> execute(): List<T> {
        if (isDelete) {
            ActiveAndroid.database(table).execSQL(toSql(head), arguments.toTypedArray())
            return emptyList()
        }
        return query(toSql(head))
    }

    /** The first row, or null. */
    fun <T : Model> executeSingle(): T? = query<T>(toSql(head) + " LIMIT 1").firstOrNull()

    /** The number of rows matching the conditions. */
    fun count(): Int {
        val sql = toSql("SELECT COUNT(*) FROM ${Cache.getTableInfo(table).tableName}")
        return rawQuery(sql).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    private fun toSql(start: String) =
        if (conditions.isEmpty()) start else "$start WHERE ${conditions.joinToString(" AND ")}"

    /** Each row comes as its one object ([Cache]), refreshed from the database. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Model> query(sql: String): List<T> = rawQuery(sql).use { cursor ->
        val constructor = table.getDeclaredConstructor().apply { isAccessible = true }
        val idColumn = cursor.getColumnIndexOrThrow(Cache.getTableInfo(table).idName)
        val rows = ArrayList<T>()
        while (cursor.moveToNext()) {
            val id = cursor.getLong(idColumn)
            rows += (Cache.entity(table, id) { constructor.newInstance() } as T).also { it.loadFromCursor(cursor, id) }
        }
        rows
    }

    /** Binds each argument by its type (null, integer, real or text) when the cursor is made. */
    private fun rawQuery(sql: String) = ActiveAndroid.database(table).rawQueryWithFactory(
        { _: SQLiteDatabase?, driver, editTable, query ->
            arguments.forEachIndexed { i, value ->
                when (value) {
                    null -> query.bindNull(i + 1)
                    is Long, is Int, is Short, is Byte -> query.bindLong(i + 1, (value as Number).toLong())
                    is Boolean -> query.bindLong(i + 1, if (value) 1 else 0)
                    is Double, is Float -> query.bindDouble(i + 1, (value as Number).toDouble())
                    else -> query.bindString(i + 1, value.toString())
                }
            }
            SQLiteCursor(driver, editTable, query)
        },
        sql, null, Cache.getTableInfo(table).tableName
    )
}
