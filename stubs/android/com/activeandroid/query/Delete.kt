// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid.query

import com.activeandroid.Cache
import com.activeandroid.Model

/** Starts a DELETE; rows go when the [From] is executed. */
class Delete {

    fun from(table: Class<out Model>): From =
        From(table, "DELETE FROM ${Cache.getTableInfo(table).tableName}", isDelete = true)
}
