/*
 * Wraps one MediaPlayer that plays a track from a URL and reports its lifecycle to a single
 * IAudioPlayerListener. play() resets the player and prepares the new source; the prepared
 * callback calls resume(), which starts playback and schedules mUpdateProgress. That runnable
 * posts itself again every 200 ms only while the player is playing, so progress reports stop on
 * pause or completion and start again with the next resume(). The instance comes from the
 * companion SingletonHolder, built from a Context. After release() the shared player is released
 * and the progress handler is gone.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.util.Log
import com.nortetec.zumbastudent.utils.SingletonHolder

class AudioWife private constructor(context: Context) {

    /**
     * A single player is reused for every track; play() and reset() return it to the idle state
     * instead of creating a new one.
     */
    private val mMediaPlayer = MediaPlayer()

    private var audioListener: IAudioPlayerListener? = null
    /**
     * Handler() binds to the looper of the thread that creates the instance, so progress callbacks
     * run on that thread.
     */
    private var mProgressUpdateHandler: Handler? = Handler()
    companion object
        : SingletonHolder<AudioWife, Context>(::AudioWife) {

        private const val TAG = "stef"
        // Progress interval in milliseconds; a 3-minute track gives about 900 progress reports.
        private const val AUDIO_PROGRESS_UPDATE_TIME = 200L
    }

    init {

        // setAudioAttributes exists from API 21; older versions set the legacy stream type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build()
            )
        }else{
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        }
        mMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
        mMediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer?) {
                // Playback starts as soon as preparation finishes, with no separate call needed.
                resume()
            }
        })
        mMediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener{
            override fun onCompletion(player: MediaPlayer?) {
                audioListener?.onTrackComplete()
            }

        })
    }

    /**
     * Resume playing the song that was paused (or prepared).
     */
    fun resume() {
        mMediaPlayer.start()

        // The first progress report comes 200 ms after playback starts.
        mProgressUpdateHandler?.postDelayed(mUpdateProgress, AUDIO_PROGRESS_UPDATE_TIME)
        audioListener?.onTrackPlay()
    }
    /**
     * Prepare a song given its url; playback starts once it is prepared.
     */
    fun play(url: String){
        // A used player must be reset to idle before setDataSource accepts a new source.
        if (mMediaPlayer.isPlaying) mMediaPlayer.stop()
        mMediaPlayer.reset()

        // Set data source
        try {
            Log.d(TAG, "audioWife play url: $url")
            mMediaPlayer.setDataSource(url)
            // prepare() blocks the calling thread until the source is ready; a bad URL lands in
            // the catch and is reported to the listener instead of thrown.
            mMediaPlayer.prepare()
            audioListener?.onTrackPrepare()
        } catch (e: Exception) {
            e.printStackTrace()
            audioListener?.onTrackError("Could not handle song url")
        }
    }

    fun pause() {
        // Calling this when nothing is playing does nothing, so the listener hears onTrackPause
        // only for real pauses.
        if(!this.mMediaPlayer.isPlaying){
            return
        }
        mMediaPlayer.pause()
        audioListener?.onTrackPause()
    }

    val isPlaying: Boolean
        get() = mMediaPlayer.isPlaying

    fun seekTo(msec: Long){
        // From API 26, SEEK_CLOSEST seeks to the nearest frame; older versions take the position
        // as Int milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mMediaPlayer.seekTo(msec, MediaPlayer.SEEK_CLOSEST)
        } else {
            mMediaPlayer.seekTo(msec.toInt())
        }
    }

    fun getCurrentPosition(): Int{
        return mMediaPlayer.currentPosition
    }

    fun release(){
        // Each step has its own try, so a failing stop() still lets reset() and release() run.
        try {
            mMediaPlayer.stop()

        }catch (e: Exception){
            e.printStackTrace()
        }
        try {
            mMediaPlayer.reset()
        }catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            mMediaPlayer.release()
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // With the handler null, later resume() calls post no more progress updates; a queued one
        // is dropped so it does not read the released player.
        mProgressUpdateHandler?.removeCallbacks(mUpdateProgress)
        mProgressUpdateHandler = null
    }

    fun setAudioListener(audioListener: IAudioPlayerListener){
        this.audioListener = audioListener
    }

    /**
     * Unlike play() and pause(), this sends no listener callback.
     */
    fun reset(){
        if(mMediaPlayer.isPlaying) mMediaPlayer.stop()
        mMediaPlayer.reset()
    }

    private val mUpdateProgress: Runnable = object : Runnable {
        override fun run() {
            // Checking isPlaying ends the loop on pause, stop or completion without removing
            // callbacks.
            if (mMediaPlayer.isPlaying){
                mProgressUpdateHandler?.postDelayed(this, AUDIO_PROGRESS_UPDATE_TIME)
                audioListener?.onTrackProgress(mMediaPlayer.currentPosition)
            }
        }
    }
}
