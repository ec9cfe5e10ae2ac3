// A small working replacement for ActiveAndroid (com.activeandroid), written for this app.
package com.activeandroid

import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import java.lang.reflect.Field

/** The table of an entity class: its name, id column and annotated fields by column name. */
class TableInfo internal constructor(modelClass: Class<out Model>) {
    val tableName: String
    internal val idName: String
    internal val columns: List<Pair<String, Field>>

    init {
        val table = requireNotNull(modelClass.getAnnotation(Table::class.java)) { "$modelClass has no @Table" }
        tableName = table.name
        idName = table.id
        columns = generateSequence<Class<*>>(modelClass) { it.superclass }
            .takeWhile { it != Model::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .mapNotNull { field ->
                field.getAnnotation(Column::class.java)?.let { column ->
                    field.isAccessible = true
                    column.name to field
                }
            }
            .toList()
    }
}

/**
 * Table descriptions, read once per entity class from its annotations, and the one object that
 * stands for each saved or read row, so every holder of a row sees what another saved to it.
 */
object Cache {
    private val tables = HashMap<Class<out Model>, TableInfo>()
    private val entities = HashMap<Pair<Class<out Model>, Long>, Model>()

    @JvmStatic
    @Synchronized
    fun getTableInfo(type: Class<out Model>): TableInfo = tables.getOrPut(type) { TableInfo(type) }

    /** The object of row [id] of [type]'s table, made by [create] the first time. */
    @Synchronized
    internal fun entity(type: Class<out Model>, id: Long, create: () -> Model): Model =
        entities.getOrPut(type to id, create)

    @Synchronized
    internal fun addEntity(model: Model) {
        entities[model.javaClass to model.id!!] = model
    }

    @Synchronized
    internal fun clearEntities() = entities.clear()
}
