package com.nortetec.zumbastudent.manager

import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo

/**
 * Holds the current class and its song list and reports changes to a single listener.
 */
interface ISongsService {

    val classInfo: ClassTypeInfo?
    val songsInfo: List<SongInfo>

    fun initSongList(classTypeInfo: ClassTypeInfo, items: List<SongInfo>)

    fun resetSongs()

    fun setChangeListener(listener: SongServiceStateChangedListener)

    fun getPlayList(tinfo: ClassTypeInfo): List<SongInfo>
}
