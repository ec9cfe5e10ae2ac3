/*
 * Reads and writes class and song rows through ActiveAndroid queries, scoped to the current user's
 * email, id and language from PreferencesManager. Song lookups share one query builder,
 * makeAllSongsQuery, whose flags add filters; counting and file cleanup then walk the loaded rows
 * in memory. Every write runs inside a begin/setSuccessful/end transaction, so a thrown exception
 * rolls the batch back. Instances come from the companion, which hands the private constructor to
 * SingletonHolder.
 */
package com.nortetec.zumbastudent.logic.dbservice

import android.content.Context
import com.activeandroid.ActiveAndroid
import com.activeandroid.Cache
import com.activeandroid.Model
import com.activeandroid.query.Delete
import com.activeandroid.query.From
import com.activeandroid.query.Select
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbentity.ClassDBEntity
import com.nortetec.zumbastudent.logic.dbentity.SongDBEntity
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.utils.SingletonHolder
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import java.io.File

class DBEntityService private constructor(context: Context) {

    private val preferencesManager = PreferencesManager.getInstance(context)

    /**
     * Selects _id alongside all columns, matching the "_id" id name declared on both entity
     * tables.
     */
    private fun getSelect() = Select("_id, *")

    /**
     * Classes are per user: a row is visible only when its email equals the stored user email.
     */
    private fun getSelectClassesOfCurrentUser() = getSelect().from(ClassDBEntity::class.java)
            .where("email = ?", preferencesManager.userEmail)

    fun getClasses(): List<ClassDBEntity> = getSelectClassesOfCurrentUser().execute<ClassDBEntity>()

    fun getClassesCount() = getSelectClassesOfCurrentUser().count()

    fun getClassBy(id: Long) = getSelect()
            .from(ClassDBEntity::class.java)
            .where("entity_id = ?", id)
            .executeSingle<ClassDBEntity>()

    fun getSongBy(id: Long) = getSelect()
            .from(SongDBEntity::class.java)
            .where("entity_id = ?", id)
            .executeSingle<SongDBEntity>()

    /**
     * Matches a song by substring search in its stored JSON. For example, "a/b.mp3?x=1" becomes
     * "a\/b.mp3" and is searched as %a\/b.mp3%. The first matching row, or null, is returned.
     */
    fun getSongByUrl(url: String): SongDBEntity? {
        // Slashes are escaped in the stored JSON
        val urlWithoutParams =
            url.replace("/", "\\/").let { url ->
                val paramsIndex = url.indexOf("?")
                if (paramsIndex < 0) url else url.substring(0, paramsIndex)
            }

        return getSelect()
            .from(SongDBEntity::class.java)
            .where("json like ?", "%$urlWithoutParams%")
            .executeSingle()
    }

    private inline fun <reified T : Model> tableName(): String {
        val tableInfo = Cache.getTableInfo(T::class.java)

        return tableInfo.tableName
    }

    /**
     * Each flag stacks another where clause: a non-null filepath, or rows owned by another user or
     * by nobody. The current-language filter applies only when notCurrentUser is false, so other
     * users' songs are matched in every language.
     */
    private fun makeAllSongsQuery(
        filterByFilepath: Boolean,
        notCurrentUser: Boolean,
        classId: Long? = null
    ): From {
        val tableName = tableName<SongDBEntity>()

        var qbSong = Select("$tableName.*").from(SongDBEntity::class.java)
        if (filterByFilepath == true) {
            qbSong = qbSong.where("filepath is not null")
        }
        if (notCurrentUser == true) {
            qbSong = qbSong.where(
                "($tableName.user_id != ? OR $tableName.user_id is null)",
                preferencesManager.userId
            )
        }
        if (notCurrentUser != true) {
            qbSong = qbSong.where(
                "language = ?",
                preferencesManager.currentLanguageOrDefault
            )
        }
        if (classId != null) {
            qbSong = qbSong.where("class_id = ?", classId)
        }

        return qbSong
    }

    private fun getAllSongs(filterByFilepath: Boolean, notCurrentUser: Boolean = false): List<SongDBEntity> =
        makeAllSongsQuery(filterByFilepath, notCurrentUser).execute<SongDBEntity>()

    private fun makeSongsByClassQuery(classId: Long, filterByFilepath: Boolean) =
        makeAllSongsQuery(filterByFilepath, false, classId)

    /**
     * Only songs in the current language are returned, because this reuses makeAllSongsQuery with
     * notCurrentUser false.
     */
    fun getSongsByClass(classId: Long): List<SongDBEntity> =
        makeSongsByClassQuery(classId, false).execute<SongDBEntity>()

    /**
     * Counted in memory because pathChecked also tests that the file exists, so a row with a stale
     * path is not counted.
     */
    fun getDownloadedSongByClassCount(classId: Long) =
            getSongsByClass(classId).filter { it.getFilePathIfExist() != null }.size.toLong()

    fun isClassSongsExist(classId: Long) = getDownloadedSongByClassCount(classId) > 0L

    fun saveEntity(model: Model) {
        ActiveAndroid.beginTransaction()
        try {
            model.save()
            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    /**
     * Upserts by entity id. An existing row keeps its filepath and manualOrder but is reassigned
     * to the current user and language.
     */
    fun saveSong(info: SongInfo, json: String) {
        var songEntity = getSelect()
                .from(SongDBEntity::class.java)
                .where("entity_id = ?", info.id)
                .executeSingle<SongDBEntity>()
        val userId = preferencesManager.userId
        val currentLanguage = preferencesManager.currentLanguageOrDefault

        if (songEntity == null) {
            songEntity = SongDBEntity(info.idLong, info.classId, userId, json, language = currentLanguage)
        } else {
            songEntity.classId = info.classId
            songEntity.userId = userId
            songEntity.language = currentLanguage
            songEntity.json = json
        }

        saveEntity(songEntity)
    }

    fun deleteAllClasses() {
        // Does nothing when no user email is stored.
        preferencesManager.userEmail?.let { email ->
            ActiveAndroid.beginTransaction()
            try {
                Delete().from(ClassDBEntity::class.java)
                        .where("email = ?", email)
                        .execute<ClassDBEntity>()
                ActiveAndroid.setTransactionSuccessful()
            } finally {
                ActiveAndroid.endTransaction()
            }
        }
    }

    fun deleteAllSongsByClass(classId: Long) {
        ActiveAndroid.beginTransaction()
        try {
            Delete().from(SongDBEntity::class.java)
                    ?.where("class_id = ?", classId)
                    ?.execute<SongDBEntity>()

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    /**
     * Clears every song path in the class (current language only), deletes the files that still
     * exist, and saves each row, all in one transaction.
     */
    fun deleteAllSongFilesByClass(classId: Long) {
        ActiveAndroid.beginTransaction()
        try {
            getSongsByClass(classId).forEach {
                it.getFilePathIfExist()
                        ?.let { filepath -> if (!filepath.isNullOrWhiteSpace()) File(filepath).delete() }
                it.setFilePathIfExist(null)
                it.save()
            }

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    /**
     * With notCurrentUser true, this targets rows of other users or no user and then assigns them
     * to the current user; otherwise it targets current-language rows with a stored path.
     */
    fun deleteAllSongFiles(notCurrentUser: Boolean) {
        ActiveAndroid.beginTransaction()
        try {
            getAllSongs(true, notCurrentUser).forEach {
                it.getFilePathIfExist()
                        ?.let { filepath -> if (!filepath.isNullOrWhiteSpace()) File(filepath).delete() }
                it.setFilePathIfExist(null)
                it.userId = preferencesManager.userId
                it.save()
            }

            ActiveAndroid.setTransactionSuccessful()
        } finally {
            ActiveAndroid.endTransaction()
        }
    }

    companion object : SingletonHolder<DBEntityService, Context>(::DBEntityService)
}
