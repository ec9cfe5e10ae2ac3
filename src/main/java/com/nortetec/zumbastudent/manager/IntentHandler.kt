/*
 * Translates service intents into playback commands. Headphone-unplug broadcasts become PAUSE, and
 * media-button intents are decided by key code; any other action must equal one Command's full
 * code. handle never returns null, because an unmappable intent throws IllegalStateException.
 */
package com.nortetec.zumbastudent.manager

import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

object IntentHandler {

    fun handle(intent: Intent): Command {
        return when(intent.action) {
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> Command.PAUSE
            Intent.ACTION_MEDIA_BUTTON -> {
                // A media-button intent without a KeyEvent extra fails in checkNotNull. The play
                // key yields RESUME rather than PLAY, which needs position and class extras, and
                // any other key yields STOP.
                when (checkNotNull(intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)).keyCode) {
                    PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) -> Command.SKIP_TO_PREVIOUS
                    PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_SKIP_TO_NEXT) -> Command.SKIP_TO_NEXT
                    PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_PLAY) -> Command.RESUME
                    PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_PAUSE) -> Command.PAUSE
                    else -> Command.STOP
                }
            }
            else -> intent.action?.let { Command.codeMap[it] }
        } ?: error("can not handle action: ${intent.action}")
    }

    enum class Command(code: String) {
        PLAY("play"),
        STOP("stop"),
        PAUSE("pause"),
        RESUME("resume"),
        SKIP_TO_NEXT("skip.to.next"),
        SKIP_TO_PREVIOUS("skip.to.prev"),
        SEEK_TO("seek.to");

        /**
         * Action strings carry a prefix, for example SEEK_TO matches "command.seek.to"; the code
         * itself is not kept as a property.
         */
        val fullCode = "command.$code"

        companion object {
            /**
             * Built once from all values. An action missing from it maps to null, which handle
             * turns into an error.
             */
            val codeMap = values().map { it.fullCode to it }.toMap()
        }
    }
}
