/*
 * Holds one playlist per class type and makes one of them active. It picks playable tracks from
 * the active list and plays them on a shared audio player. It also turns the player's callbacks
 * into state events for a single listener. The single instance is created from a Context through
 * the companion SingletonHolder. initSongList stores lists, and playTrack switches the active list
 * when the class type changes. The previous and next searches wrap around the list, skipping songs
 * with no database record. Every callback mutates the same SongServiceEvent object and passes it
 * on, so a listener that keeps a reference sees later changes.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.widget.ImageView

import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbentity.SongDBEntity
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.utils.SingletonHolder

import java.util.HashMap
import java.util.LinkedList

class MusicManager private constructor(val context: Context): ISongsService, IAudioPlayerListener {

    companion object : SingletonHolder<MusicManager, Context>(::MusicManager)

    private val dbEntityService: DBEntityService = DBEntityService.getInstance(context)

    /**
     * Playlists by class type; the active items list can be the very same object as one of these
     * entries.
     */
    private val plists = HashMap<ClassTypeInfo, List<SongInfo>>(5)
    private var items: MutableList<SongInfo> = LinkedList()
    private var currentTrackPosition: Int = 0
        /**
         * Wraps out-of-range values: with trackCount 5, setting 5 stores 0 and setting -1 stores
         * 4. The initial 0 does not go through this setter.
         */
        private set(value) {
            field = when {
                value < 0 -> trackCount - 1
                value >= trackCount -> 0
                else -> value
            }
        }

    fun isFirstTrack() = currentTrackPosition == 0
    fun isLastTrack() = currentTrackPosition == trackCount - 1

    fun isPlaying() = audioPlayerWrapper.isPlaying
    fun getPlayerProgress(): Int = audioPlayerWrapper.getCurrentPosition()

    var currentClassInfo: ClassTypeInfo? = null
        private set

    var currentSongDBEntity: SongDBEntity? = null
    /**
     * Set by PhonecallReceiver when a call pauses active playback, and read there to decide
     * whether to resume once the call ends.
     */
    var isStoppedByCall: Boolean = false

    /**
     * Walks backward from the track before the current one, wrapping, and never revisits the
     * current track. With trackCount 4 and current 0 it checks 3, 2, then 1. The first song with a
     * database record moves the position and currentSongDBEntity. If that record has no playable
     * URL, the search goes on.
     */
    private fun getPreviousUrl(): String? {
        if (trackCount == 0) return null
        var urlResult: String? = null
        val start = currentTrackPosition
        var i = (currentTrackPosition - 1 + trackCount) % trackCount
        while(i != start && urlResult == null) {
            // A null here means items is shorter than trackCount; the search then ends with no
            // URL.
            val song = items.getOrNull(i) ?: return null

            val dbEntity = song.idLong?.run {
                dbEntityService.getSongBy(this)
            }
            if(dbEntity != null) {
                urlResult = getPlayableUrl(song, dbEntity)
                this.currentTrackPosition = i
                currentSongDBEntity = dbEntity
            }
            i = (i - 1 + trackCount) % trackCount
        }

        return urlResult
    }

    private fun getNextUrl(): String? {
        if (trackCount == 0) return null
        var urlResult: String? = null
        val start = currentTrackPosition
        // Forward counterpart of getPreviousUrl: with trackCount 3 and current 2 it checks 0, then
        // 1.
        var i = (currentTrackPosition + 1) % trackCount
        while(i != start && urlResult == null) {
            val song = items.getOrNull(i) ?: return null

            val dbEntity = song.idLong?.run {
                dbEntityService.getSongBy(this)
            }
            if(dbEntity != null) {
                urlResult = getPlayableUrl(song, dbEntity)
                this.currentTrackPosition = i
                currentSongDBEntity = dbEntity
            }
            i = ++i % trackCount

        }
        return urlResult
    }

    /**
     * The list is always stored. It becomes active only while nothing plays, so a list arriving
     * mid-playback waits until playTrack switches to its class type.
     */
    override fun initSongList(classTypeInfo: ClassTypeInfo, items: MutableList<SongInfo>) {
        plists[classTypeInfo] = items
        if (!isPlaying()) {
            this.items = items
            currentClassInfo = classTypeInfo
            trackCount = items.size
        }
    }

    override fun resetSongs() {

    }

    override fun getPlayList(tinfo: ClassTypeInfo): List<SongInfo>? {
        return plists[tinfo]
    }

    private var listener: SongServiceStateChangedListener? = null
    override fun setChangeListener(listener: SongServiceStateChangedListener?) {
        this.listener = listener
    }

    /**
     * A local file path wins; the remote URL is used only while a network connection exists,
     * otherwise the result is null.
     */
    private fun getPlayableUrl(info: SongInfo, dbEntity: SongDBEntity) : String? {
        return dbEntity.getFilePathIfExist() ?: if(NetworkManager.hasConnection(context)) info.url
        else null
    }

    /**
     * Kept equal to items.size by initSongList, playTrack and stop; the wrap-around arithmetic
     * depends on it.
     */
    private var trackCount: Int = 0

    /**
    * A song may not be available at the time it is called.
    * For example, the song file may be off or the link to the song is missing from the database.
     */
    private fun getCurrentUrl(position: Int): String? {
        // Unlike the previous/next searches, this scan runs linearly to the end without wrapping.
        // With position 2, if song 2 has no record and song 3 has one with a URL, the position
        // becomes 3.
        val count = items.size
        var urlResult: String? = null
        var i = position

        while(i < count && urlResult == null) {
            val song = items.getOrNull(i) ?: return null

            val dbEntity = song.idLong?.run {
                dbEntityService.getSongBy(this)
            }
            if(dbEntity != null) {
                urlResult = getPlayableUrl(song, dbEntity)
                this.currentTrackPosition = i
                currentSongDBEntity = dbEntity
                i++
            }
            else i++
        }
        return urlResult
    }

    /**
     * One event object, reused for every callback.
     */
    private val event = SongServiceEvent()

    //region AudioPlayer
    private val audioPlayerWrapper = AudioWife.instanceOrFail.apply {
        // Registers this manager as the player's listener, so the callbacks below are invoked.
        setAudioListener(this@MusicManager)
    }

    override fun getSongsInfo(): List<SongInfo> {
        return items
    }

    override fun getClassInfo(): ClassTypeInfo? {
        return currentClassInfo
    }

    fun getBanner(): ImageView? {
        return null
    }

    //endregion

    fun playTrack(position: Int, info: ClassTypeInfo) {

        // A new class type resets the position to 0 and loads its stored list; an absent entry
        // gives an empty list.
        if(info != currentClassInfo) {
            currentTrackPosition = 0
            items = plists[info] as? MutableList<SongInfo> ?: LinkedList()
            trackCount = items.size
            currentClassInfo = info
            event.classTypeId = info.id
        }
        // The requested track is loaded when the position differs or nothing is playing.
        if( currentTrackPosition != position || !isPlaying() ) {
            val playableUrl = getCurrentUrl(position)

            // With no playable URL nothing starts, though getCurrentUrl may already have moved the
            // position.
            if (playableUrl != null) {
                audioPlayerWrapper.play(playableUrl)
            }
        }
    }

    fun playPrevTrack() {
        getPreviousUrl()?.also { url ->
            audioPlayerWrapper.play(url)
        }
    }

    fun playNextTrack() {
        getNextUrl()?.also { url ->
            audioPlayerWrapper.play(url)


        }
    }

    fun resume() = audioPlayerWrapper.resume()

    fun pause() = audioPlayerWrapper.pause()

    fun seekTo(msec: Long) {
        audioPlayerWrapper.seekTo(msec)
    }

    fun release() = audioPlayerWrapper.release()

    fun stop() {
        // The player is paused and then reset before the playlist state is cleared.
        audioPlayerWrapper.run {
            pause()
            reset()
        }
        // A new empty list, so the playlist held in plists (the same list) stays for a replay.
        items = LinkedList()
        trackCount = 0
        // With trackCount now 0, the setter stores 0.
        currentTrackPosition = 0
        currentClassInfo = null
        currentSongDBEntity = null
    }

    private fun onStateChange(newState: SongServiceEvent) {
        this.listener?.onChanged(newState)
    }

    //region AudioPlayeListener
    override fun onTrackPlay() {
        // Fills every field, clearing any earlier error, so the listener gets a complete snapshot
        // of the new track.
        event.apply {
            eventType = SongServiceEvent.EventType.Play
            classTypeId = currentClassInfo?.id
            progress = getPlayerProgress()
            error = ""
            trackPosition = currentTrackPosition
            isFirst = isFirstTrack()
            isLast = isLastTrack()
        }

        onStateChange(event)
    }

    override fun onTrackProgress(progress: Int) {
        // Only the type and the progress change; the other fields keep the values from the
        // previous event.
        event.apply {
            eventType = SongServiceEvent.EventType.Progress
            this.progress = getPlayerProgress()
        }

        onStateChange(event)
    }

    override fun onTrackPause() {
        event.apply {
            eventType = SongServiceEvent.EventType.Pause
            progress = getPlayerProgress()
        }

        onStateChange(event)

    }

    override fun onTrackPrepare() {
        event.apply {
            eventType = SongServiceEvent.EventType.Prepare
            classTypeId = currentClassInfo?.id
            progress = 0
            trackPosition = currentTrackPosition
            isFirst = isFirstTrack()
            isLast = isLastTrack()
        }

        onStateChange(event)

    }

    /**
     * Progress is zeroed, and the message travels in the error field with the current position
     * flags.
     */
    override fun onTrackError(message: String) {
        event.apply {
            eventType = SongServiceEvent.EventType.Error
            progress = 0
            error = message
            trackPosition = currentTrackPosition
            isFirst = isFirstTrack()
            isLast = isLastTrack()
        }

        onStateChange(event)
    }

    override fun onTrackComplete() {
        event.apply {
            eventType = SongServiceEvent.EventType.Complete
            progress++
        }

        onStateChange(event)

    }
    //endregion
}
