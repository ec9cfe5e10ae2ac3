/*
 * Tests playback rules directly on MusicManager, AudioWife, SongServiceEvent, IntentHandler and
 * the phone-state receiver, without the song screens. It shares helpers from SongJobsTest.kt in
 * the same package: resetPlayer clears the player singletons that outlive a test, setOnline
 * switches the network, and mediaPlayer reads the one MediaPlayer. Tests that play call
 * resetPlayer first. After each test the network is turned back on, because setOnline also changes
 * the connectivity of MusicManager's context, which later tests reuse.
 */
package com.nortetec.zumbastudent

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Parcel
import android.telephony.TelephonyManager
import android.view.KeyEvent
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.AudioWife
import com.nortetec.zumbastudent.manager.IntentHandler
import com.nortetec.zumbastudent.manager.IntentHandler.Command
import com.nortetec.zumbastudent.manager.MusicManager
import com.nortetec.zumbastudent.manager.SongServiceEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

class PlaybackRulesTest : AppTestBase() {

    /**
     * The application of the current test; Robolectric makes a new one per test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Restores the network after each test, so an offline test leaves nothing behind.
     */
    @After
    fun online() = setOnline(true)

    @Test
    fun nextAndPreviousSkipUnplayableSongsAndWrapAtTheEnds() {
        resetPlayer()
        val manager = MusicManager.instanceOrFail
        val db = DBEntityService.instanceOrFail
        val info = ClassTypeInfo(id = 9, name = "Rules")
        // Five songs with ids 901 to 905, whose URLs end in 1 to 5.
        val songs = (1..5).map { SongInfo("90$it", "Song $it", 60f, "http://127.0.0.1/$it") }
        songs.filter { it.id != "902" }.forEach { db.saveSong(it, "{}") } // 902 has no DB row
        // Hands the playlist to the manager; the DB rows saved above decide which songs are
        // playable.
        manager.initSongList(info, songs.toMutableList())
        // Checks the song now loaded in the player by its data source.
        fun playing(url: String) = assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).dataSource)

        // Index 1 is song 902, which has no DB row, so playback moves on to 903, URL 3.
        manager.playTrack(1, info)
        playing("http://127.0.0.1/3")
        // Back from 903 skips 902 and lands on 901.
        manager.playPrevTrack()
        playing("http://127.0.0.1/1")
        assertTrue(manager.isFirstTrack())
        // Back from the first song wraps to the last, 905.
        manager.playPrevTrack()
        playing("http://127.0.0.1/5")
        assertTrue(manager.isLastTrack())
        manager.playNextTrack()
        playing("http://127.0.0.1/1")
        // From 901, three skips forward give 903 (902 is skipped), 904, then 905.
        repeat(3) { manager.playNextTrack() }
        playing("http://127.0.0.1/5")
        assertTrue(manager.isLastTrack())

        // offline only a downloaded file plays; with none left, next and previous give up instead of looping
        val file = File(app.externalCacheDir, "901").apply { writeText("wav") }
        // Song 901 gets a stored file path, so offline it is the only one that can play.
        db.saveEntity(db.getSongBy(901)!!.apply { setFilePathIfExist(file.path) })
        setOnline(false)
        // Offline, going back from 905 passes 904, 903 and 902, none of which has a file, and
        // plays 901's local file.
        manager.playPrevTrack()
        playing(file.path)
        // With the file gone, no song can play.
        file.delete()
        // A daemon thread, so a call that never returns cannot keep the JVM alive; join waits at
        // most five seconds.
        val next = thread(isDaemon = true) { manager.playNextTrack(); manager.playPrevTrack() }
        next.join(5000)
        assertFalse("next or previous with nothing playable never returns", next.isAlive)
    }

    @Test
    fun songEventsKeepTheirTypeThroughAParcel() {
        // Every field is set, including isLast and error, so the round trip covers each of them.
        val event = SongServiceEvent(SongServiceEvent.EventType.Pause, 1, 2, 3000, isLast = true, error = "")
        val parcel = Parcel.obtain()
        event.writeToParcel(parcel, 0)
        // Rewinds the parcel so reading starts at the first written value.
        parcel.setDataPosition(0)
        assertEquals(event, SongServiceEvent.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun releasingThePlayerDropsItsQueuedProgressUpdate() {
        resetPlayer()
        AudioWife.instanceOrFail.play("http://127.0.0.1/1")
        // Idling the main looper runs the player's posted prepare and start work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AudioWife.instanceOrFail.isPlaying)
        // as on a device, a released player throws when asked whether it plays
        shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        try {
            AudioWife.instanceOrFail.release()
            // Idling for a second runs any progress update still queued; the test passes when none
            // of them throws against the released player.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        } finally {
            // Restored in finally so later tests meet the default silent behaviour even if release
            // threw.
            shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT)
        }
    }

    @Test
    fun intentHandlerMapsActionsAndMediaKeysToCommands() {
        // Each command's fullCode, sent as the intent action, maps back to that command.
        Command.values().forEach { assertEquals(it, IntentHandler.handle(Intent(it.fullCode))) }
        // Headphones unplugged count as pause.
        assertEquals(Command.PAUSE, IntentHandler.handle(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)))
        mapOf(
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to Command.SKIP_TO_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_NEXT to Command.SKIP_TO_NEXT,
            KeyEvent.KEYCODE_MEDIA_PLAY to Command.RESUME,
            KeyEvent.KEYCODE_MEDIA_PAUSE to Command.PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP to Command.STOP
        ).forEach { (key, command) ->
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key))
            // Media-button intents carry a key-down event; each key maps to its command.
            assertEquals(command, IntentHandler.handle(intent))
        }
        // An action that matches no command throws.
        assertThrows(IllegalStateException::class.java) { IntentHandler.handle(Intent("command.shuffle")) }
    }

    @Test
    fun phoneCallsResumeOnlyMusicTheyPaused() {
        resetPlayer()
        // Sends a phone-state broadcast, runs the receiver, and returns the action of the service
        // it started, or null if none.
        fun call(state: String): String? {
            app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService?.action
        }
        call(TelephonyManager.EXTRA_STATE_IDLE) // the receiver remembers the last state across tests
        AudioWife.instanceOrFail.play("http://127.0.0.1/1")
        val pause = Command.PAUSE.fullCode
        val resume = Command.RESUME.fullCode

        // an answered incoming call, then an outgoing one
        assertEquals(pause, call(TelephonyManager.EXTRA_STATE_RINGING))
        // The same state twice starts nothing the second time.
        assertNull(call(TelephonyManager.EXTRA_STATE_RINGING))
        // Answering the ringing call starts nothing more, since music is already paused.
        assertNull(call(TelephonyManager.EXTRA_STATE_OFFHOOK))
        // Back to idle resumes the music the call paused.
        assertEquals(resume, call(TelephonyManager.EXTRA_STATE_IDLE))
        // An outgoing call goes from idle straight to off-hook and pauses too.
        assertEquals(pause, call(TelephonyManager.EXTRA_STATE_OFFHOOK))
        assertEquals(resume, call(TelephonyManager.EXTRA_STATE_IDLE))

        // music the user paused stays paused after a missed call
        AudioWife.instanceOrFail.pause()
        // The result is ignored; the ringing only sets up the missed call.
        call(TelephonyManager.EXTRA_STATE_RINGING)
        assertNull(call(TelephonyManager.EXTRA_STATE_IDLE))
    }
}
