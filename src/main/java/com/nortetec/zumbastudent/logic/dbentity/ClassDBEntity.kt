/*
 * Maps one row of the ActiveAndroid "classes" table, keyed by "_id", holding a class's entity id,
 * owner email, raw JSON and a song count.
 */
package com.nortetec.zumbastudent.logic.dbentity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

@Table(id = "_id", name = "classes")
data class ClassDBEntity @JvmOverloads constructor(
    @Column(name = "entity_id")
    var entityId: Long? = null,
    @Column(name = "email")
    var email: String? = null,
    @Column(name = "json")
    var json: String = "",
    @Column(name = "song_count")
    var songCount: Int = 0
) : Model()
