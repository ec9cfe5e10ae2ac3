// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Opens the app's SQLite database ("Application.db") and runs its transactions. A table is
 * created, from its entity's @Table and @Column annotations, the first time a query or save
 * touches that entity class.
 */
object ActiveAndroid {

    private var helper: SQLiteOpenHelper? = null
    private val createdTables = HashSet<Class<*>>()

    /** Opens the database of [context]'s application; calling it again reopens it there. */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context) {
        helper?.close()
        createdTables.clear()
        Cache.clearEntities()
        helper = object : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {}
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    @JvmStatic
    fun beginTransaction() = database().beginTransaction()

    @JvmStatic
    fun setTransactionSuccessful() = database().setTransactionSuccessful()

    @JvmStatic
    fun endTransaction() = database().endTransaction()

    /** The open database, with the table of [modelClass] created when it is missing. */
    @Synchronized
    internal fun database(modelClass: Class<out Model>? = null): SQLiteDatabase {
        val db = checkNotNull(helper) { "ActiveAndroid.initialize was not called" }.writableDatabase
        if (modelClass != null && createdTables.add(modelClass)) {
            val info = Cache.getTableInfo(modelClass)
            val columns = info.columns.joinToString("") { (name, field) -> ", $name ${sqlType(field.type)}" }
            db.execSQL("CREATE TABLE IF NOT EXISTS ${info.tableName} (${info.idName} INTEGER PRIMARY KEY AUTOINCREMENT$columns)")
        }
        return db
    }

    private fun sqlType(type: Class<*>) = when (type) {
        java.lang.Long::class.java, java.lang.Long.TYPE, Integer::class.java, Integer.TYPE,
        java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> "INTEGER"
        java.lang.Double::class.java, java.lang.Double.TYPE, java.lang.Float::class.java, java.lang.Float.TYPE -> "REAL"
        ByteArray::class.java -> "BLOB"
        else -> "TEXT"
    }

    private const val DATABASE_NAME = "Application.db"
}
