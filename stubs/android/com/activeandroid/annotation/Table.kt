// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid.annotation

/**
 * Marks a [com.activeandroid.Model] class as stored in the table [name], whose row id column is
 * [id].
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Table(val name: String, val id: String = "Id")
