// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid.query

import com.activeandroid.Cache
import com.activeandroid.Model

/** Starts a SELECT of [columns] (SQL text, such as "*" or "table.*"). */
class Select(private val columns: String) {

    fun from(table: Class<out Model>): From =
        From(table, "SELECT $columns FROM ${Cache.getTableInfo(table).tableName}")
}
