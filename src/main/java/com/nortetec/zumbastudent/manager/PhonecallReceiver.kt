/*
 * Pauses music when a call starts and resumes it when the call ends, driven by phone-state
 * broadcasts. The extra's state string is mapped to a CALL_STATE constant and compared with the
 * last seen state. That state lives in the companion, so it outlives each receiver instance within
 * the process. Ringing, or going off-hook without ringing first, sends a pause command to
 * BackgroundAudioService. Any later return to idle resumes playback only if
 * MusicManager.isStoppedByCall was set.
 */
package com.nortetec.zumbastudent.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.nortetec.zumbastudent.utils.Utils

class PhonecallReceiver: BroadcastReceiver() {

    /**
     * Resolved on the first broadcast, so MusicManager must already hold an instance by then (a
     * host may create manifest receivers before Application.onCreate).
     */
    private val musicManager: MusicManager by lazy { MusicManager.instanceOrFail }

    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        if(intent.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val stateStr = intent.extras?.getString(TelephonyManager.EXTRA_STATE)
            // A missing or unknown state string counts as idle.
            val state = when (stateStr) {
                TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                else -> TelephonyManager.CALL_STATE_IDLE
            }
            onCallStateChanged(context, state)
        }
    }

    private fun onCallStateChanged(context: Context, state: Int) {
        // Repeated broadcasts of the same state do nothing.
        if(lastState == state)
            return

        when(state) {
            TelephonyManager.CALL_STATE_RINGING -> onIncomingCallStarted(context)
            // Answering a ringing call goes from ringing to off-hook; the pause was already sent
            // when it started ringing.
            TelephonyManager.CALL_STATE_OFFHOOK -> if(lastState != TelephonyManager.CALL_STATE_RINGING) onOutgoingCallStarted(context)
            // Idle after ringing is a missed call; idle after off-hook is an ended call. Both
            // resume playback.
            TelephonyManager.CALL_STATE_IDLE -> when(lastState) {
                TelephonyManager.CALL_STATE_RINGING -> onMissedCall(context)
                else -> onOutgoingCallEnded(context)
            }
        }
        lastState = state
    }

    //Event Handlers:
    //region Event Handlers
    private fun pauseMusic(context: Context) {
        // Pausing goes through the service as an intent command rather than a direct player call.
        Intent(context, BackgroundAudioService::class.java).apply {
            action = IntentHandler.Command.PAUSE.fullCode
        }.let { intent ->
            Utils.startService(context, intent)
        }
        // The flag is set only if isPlaying reports true here, so music that was not playing is
        // not resumed after the call.
        if (musicManager.isPlaying()) musicManager.isStoppedByCall = true
    }

    private fun resumeMusic(context: Context) {
        if(musicManager.isStoppedByCall) {
            Intent(context, BackgroundAudioService::class.java).apply {
                action = IntentHandler.Command.RESUME.fullCode
            }.let { intent ->
                Utils.startService(context, intent)
            }
        }
        // Cleared on every return to idle, so the next call starts fresh.
        musicManager.isStoppedByCall = false
    }

    private fun onIncomingCallStarted(context: Context) {
        pauseMusic(context)
    }

    private fun onOutgoingCallStarted(context: Context) {
        pauseMusic(context)
    }

    private fun onIncomingCallEnded(context: Context) {
        resumeMusic(context)
    }

    private fun onOutgoingCallEnded(context: Context) {
        resumeMusic(context)
    }

    private fun onMissedCall(context: Context) { resumeMusic(context) }
    //endregion

    companion object {
        /**
         * Starts at idle, so a first ringing or off-hook broadcast counts as a transition.
         */
        private var lastState = TelephonyManager.CALL_STATE_IDLE
    }
}
