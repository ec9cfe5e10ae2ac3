// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid.annotation

/**
 * Stores the annotated field in the column [name]. On a constructor property it lands on the
 * backing field.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String)
