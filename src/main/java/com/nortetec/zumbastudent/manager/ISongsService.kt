/*
 * Contract for a song source grouped by class type: current class and song list, initialising and
 * resetting them, per-class playlists, and a nullable change listener.
 */
package com.nortetec.zumbastudent.manager

import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo

interface ISongsService {

    fun getClassInfo(): ClassTypeInfo?
    fun getSongsInfo(): List<SongInfo>

    fun initSongList(classTypeInfo: ClassTypeInfo, items: MutableList<SongInfo>)

    fun resetSongs()

    fun setChangeListener(listener: SongServiceStateChangedListener?)

    fun getPlayList(tinfo: ClassTypeInfo): List<SongInfo>?
}
