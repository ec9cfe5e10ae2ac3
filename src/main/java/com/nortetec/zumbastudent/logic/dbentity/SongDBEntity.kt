/*
 * Maps one row of the ActiveAndroid "songs" table, which stores a song's raw JSON with its class,
 * user, order, language and local file path. The JSON is parsed into SongInfo only when asked for.
 * The stored path is returned only after checking that the file still exists.
 */
package com.nortetec.zumbastudent.logic.dbentity

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.manager.download.DownloadManager
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import java.io.File

@Table(id = "_id", name = "songs")
data class SongDBEntity @JvmOverloads constructor(
    @Column(name = "entity_id")
    var entityId: Long? = null,
    @Column(name = "class_id")
    var classId: Long? = null,
    @Column(name = "user_id")
    var userId: Long? = null,
    @Column(name = "json")
    var json: String = "",
    @Column(name = "filepath")
    private var filepath: String? = null,
    @Column(name = "manual_order")
    var manualOrder: Long? = null,
    @Column(name = "language")
    var language: String? = null
) : Model() {

    fun getSongInfo(): SongInfo? {
        // Blank JSON and any parse exception both yield null, so callers never get a half-read
        // SongInfo.
        val result = if (json.isNullOrWhiteSpace()) {
            null
        } else {
            try {
                WrapperManager.moshi.adapter(SongInfo::class.java)?.fromJson(json)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        return result
    }

    fun getFilePathIfExist() = pathChecked(filepath)
    fun setFilePathIfExist(path: String?) {
        filepath = path
    }

    fun isDownloaded() = getFilePathIfExist() != null
}

private fun pathChecked(path: String?) =
    if (path.isNullOrWhiteSpace() || File(path).exists() == false && DownloadManager.isFileExist(path!!) == false) {
        null
    } else {
        path
    }
