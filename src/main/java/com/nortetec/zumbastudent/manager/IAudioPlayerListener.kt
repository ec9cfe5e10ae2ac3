/*
 * Callbacks for an audio player's track lifecycle: prepare, play, pause, progress, completion and
 * error.
 */
package com.nortetec.zumbastudent.manager

interface IAudioPlayerListener {
    fun onTrackPrepare()
    fun onTrackPlay()
    fun onTrackPause()
    fun onTrackProgress(progress: Int)
    fun onTrackComplete()
    fun onTrackError(message: String)
}
