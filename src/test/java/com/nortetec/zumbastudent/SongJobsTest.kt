/*
 * Tests the song screens end to end: SongsActivity fed by the test server, BackgroundAudioService
 * running the commands, and the MediaPlayer, notification and database it changes. Robolectric
 * does not run started services, so the top-level deliver hands every started intent to one
 * BackgroundAudioService instance, and tap pairs a click with deliver and a short idle. openClass
 * signs in and walks from the classes list to the songs of the first class, calling resetPlayer
 * first; assertPlaying then checks player, row and buttons together. resetPlayer, setOnline and
 * mediaPlayer are also used by PlaybackRulesTest.
 */
package com.nortetec.zumbastudent

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.session.MediaButtonReceiver
import com.nortetec.zumbastudent.activity.MusicActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.adapter.SongAdapter
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.AudioWife
import com.nortetec.zumbastudent.manager.BackgroundAudioService
import com.nortetec.zumbastudent.manager.MusicManager
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.manager.SongServiceEvent
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

class SongJobsTest : AppTestBase() {

    /**
     * A getter, so each use reads the current DBEntityService instance.
     */
    private val db get() = DBEntityService.instanceOrFail
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * assertPlaying expects row n to play urls[n], so the server's five songs of class 1 are
     * served at these paths, in list order.
     */
    private val urls = (1..5).map { "${server.baseUrl}/files/song-10$it.wav" }

    @After
    fun online() = setOnline(true)

    @Test
    fun songsOfAClassComeFromTheServerAreSavedAndShowOfflineFromTheDb() {
        val songs = openClass()
        val list = songs.listView.adapter as SongAdapter
        assertEquals(listOf("Warm Up Groove", "Clap Your Hands", "Little Steps", "Spin Around", "Cool Down"), list.map { it.info.name })
        assertEquals("5 songs", songs.findViewById<TextView>(R.id.song_count).text.toString())
        // The songs came from the class's media endpoint, not from the database.
        assertTrue(server.requests.any { it.startsWith("GET /api/v1/class_types/1/media") })
        assertEquals(5, db.getSongsByClass(1).size)
        // the cover banner: fetched, drawn, and its api_cover kept in the stored class for offline use
        assertTrue(idleUntil { db.getClassBy(1)!!.json.contains("class-1-cover.png") })
        // A set color filter shows the fetched banner was drawn.
        assertNotNull(songs.findViewById<ImageView>(R.id.banner).colorFilter)

        // offline after a restart: only the downloaded songs, read from the database; a tapped one plays
        val files = listOf(103L, 105L).map { id ->
            File(songs.externalCacheDir, "$id").also { file ->
                file.writeText("wav")
                // Songs 103 and 105 get stored file paths, so they count as downloaded.
                db.saveEntity(db.getSongBy(id)!!.apply { setFilePathIfExist(file.path) })
            }
        }
        // resetPlayer turns the network on, so it must run before setOnline(false).
        resetPlayer()
        setOnline(false)
        // The same intent as the first screen, as after a restart.
        val offline = Robolectric.buildActivity(SongsActivity::class.java, songs.intent).setup().get()
        idleUntil { offline.listView.adapter.count > 0 }
        val rows = offline.listView.adapter as SongAdapter
        // Only the two downloaded songs are listed, the third and fifth of the class.
        assertEquals(listOf("Little Steps", "Cool Down"), rows.map { it.info.name })
        // The count still shows the class's five songs, though only two rows are listed.
        assertEquals("5 songs", offline.findViewById<TextView>(R.id.song_count).text.toString())
        // Row 1 is Cool Down, whose local file is files[1].
        tap(rows.getView(1, null, offline.listView).findViewById(R.id.play_btn))
        assertEquals(DataSource.toDataSource(files[1].path), shadowOf(mediaPlayer()).dataSource)
        assertTrue(rows.getItem(1).isPlaying)
    }

    @Test
    fun playPauseResumeSeekNextPreviousReachThePlayerAndUpdateTheScreen() {
        val songs = openClass()
        val list = songs.listView.adapter as SongAdapter
        val play = songs.findViewById<View>(R.id.buttonPlay)
        val pause = songs.findViewById<View>(R.id.buttonPause)
        val prev = songs.findViewById<ImageView>(R.id.prev_btn)
        val next = songs.findViewById<ImageView>(R.id.next_btn)

        tap(list.getView(0, null, songs.listView).findViewById(R.id.play_btn))
        assertPlaying(songs, 0)
        assertEquals("Warm Up Groove", songs.findViewById<TextView>(R.id.title).text.toString())
        // On the first song, previous is drawn disabled and next enabled.
        assertEquals(R.drawable.prev_disabled, shadowOf(prev.drawable).createdFromResId)
        assertEquals(R.drawable.next_btn_style, shadowOf(next.drawable).createdFromResId)
        // The notification shows the class name as title and the song as text.
        val shown = notification()
        assertEquals("Salsa Beats", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Warm Up Groove", shown.extras.getString(Notification.EXTRA_TEXT))

        tap(pause)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)
        assertTrue(list.getItem(0).isPaused && play.isShown && !pause.isShown)
        // The second notification action is the play/pause toggle, labelled Play while paused.
        assertEquals("Play", notification().actions[1].title)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // The focus request made by the first play, kept to compare after resuming.
        val given = audio.lastAudioFocusRequest

        tap(play)
        assertPlaying(songs, 0)
        // the pause gave audio focus up, so resuming asks for it again: losing it then pauses
        assertNotSame(given, audio.lastAudioFocusRequest)
        val focus = audio.lastAudioFocusRequest.listener
        // Losing focus pauses; gaining it back resumes the same song.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertPlaying(songs, 0)
        // seeking to 50% of the 182 s song, then letting it end: the next song plays
        shadowOf(songs.findViewById<SeekBar>(R.id.progress)).onSeekBarChangeListener.onProgressChanged(songs.findViewById(R.id.progress), 50, true)
        // The seek is sent to the service, so deliver runs it.
        deliver()
        assertEquals(91_000, mediaPlayer().currentPosition)
        // Advancing the main looper's clock lets the player finish the song, after which the next
        // row starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertPlaying(songs, 1)

        // Back from row 1 to row 0.
        tap(prev)
        assertPlaying(songs, 0)
        // Four skips forward from row 0 reach the last row, 4.
        repeat(4) { tap(next) }
        assertPlaying(songs, 4)
        // On the last song, next is drawn disabled and previous enabled.
        assertEquals(R.drawable.next_disabled, shadowOf(next.drawable).createdFromResId)
        assertEquals(R.drawable.prev_btn_style, shadowOf(prev.drawable).createdFromResId)
    }

    @Test
    fun mediaButtonsAndHeadsetUnplugControlPlayback() {
        val songs = openClass()
        // Starts row 1, so both previous and next have a song to go to.
        tap((songs.listView.adapter as SongAdapter).getView(1, null, songs.listView).findViewById(R.id.play_btn))
        assertPlaying(songs, 1)
        // the notification's buttons send media keys through MediaButtonReceiver
        notification().actions[1].actionIntent.send()
        // Each pending intent goes through MediaButtonReceiver to the service, which deliver runs:
        // the toggle pauses, then resumes, then next moves to row 2 and previous back to row 1.
        deliver()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)
        notification().actions[1].actionIntent.send()
        deliver()
        assertPlaying(songs, 1)
        notification().actions[2].actionIntent.send()
        deliver()
        assertPlaying(songs, 2)
        notification().actions[0].actionIntent.send()
        deliver()
        assertPlaying(songs, 1)

        // Headphones unplugged pause the music.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        deliver()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)

        // the stop key ends the service and its notification; the class then plays again
        val stopped = service!!
        // Sent explicitly to MediaButtonReceiver, as a hardware stop key would be.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver::class.java)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)))
        deliver()
        // The service stopped itself and left the foreground, which removes its notification.
        assertTrue(shadowOf(stopped).isStoppedBySelf && shadowOf(stopped).isForegroundStopped)
        // The next tap starts a fresh service through deliver.
        tap((songs.listView.adapter as SongAdapter).getView(2, null, songs.listView).findViewById(R.id.play_btn))
        assertPlaying(songs, 2)
    }

    @Test
    fun loadMoreFetchesTheNextPageAndAPausedScreenIgnoresPlayerEvents() {
        val songs = openClass()
        // a class whose first page of 100 songs the player holds: scrolling to its end asks for page 2
        val info = songs.intent.getParcelableExtra<ClassTypeInfo>("MUSIC_KEY")!!
        // Gives the player a full first page of 100 songs for the class, so the new screen lists
        // 100 rows.
        MusicManager.instanceOrFail.initSongList(info, (1..100).map { SongInfo("${1000 + it}", "Song $it", 60f, urls[0]) }.toMutableList())
        val controller = Robolectric.buildActivity(SongsActivity::class.java, songs.intent).setup()
        val more = controller.get()
        assertTrue(idleUntil { more.listView.adapter.count == 100 })
        shadowOf(more.listView).onScrollListener.run {
            onScrollStateChanged(more.listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
            // With 95 as first visible row and 5 rows shown, the last visible row is the 100th of
            // 100, the end of the list.
            onScroll(more.listView, 95, 5, 100)
        }
        assertTrue(idleUntil { server.requests.any { it.startsWith("GET /api/v1/class_types/1/media") && "page=2" in it } })

        // once paused, the screen no longer follows the player's broadcasts
        idleUntil(1) { false }
        controller.pause()
        val pause = more.findViewById<View>(R.id.buttonPause)
        // The pause button's visibility before the broadcast, compared after it.
        val shown = pause.visibility
        // A Play event would switch the buttons if the paused screen still listened.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(BackgroundAudioService.SONG_SERVICE_CHANGED)
            .putExtra(BackgroundAudioService.EXTRA_STATE, SongServiceEvent(SongServiceEvent.EventType.Play, 1) as Parcelable))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, pause.visibility)
    }

    @Test
    fun aPhoneCallPausesAndThenResumesPlayback() {
        val songs = openClass()
        call(TelephonyManager.EXTRA_STATE_IDLE) // the receiver remembers the last state across tests
        tap((songs.listView.adapter as SongAdapter).getView(0, null, songs.listView).findViewById(R.id.play_btn))
        assertPlaying(songs, 0)
        // Ringing pauses the playing song.
        call(TelephonyManager.EXTRA_STATE_RINGING)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)
        call(TelephonyManager.EXTRA_STATE_OFFHOOK)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer()).state)
        // Back to idle resumes it, because the call paused it.
        call(TelephonyManager.EXTRA_STATE_IDLE)
        assertPlaying(songs, 0)
    }

    @Test
    fun downloadASongDeleteItDownloadAllAndRemoveAll() {
        val songs = openClass()
        val list = songs.listView.adapter as SongAdapter
        val download = list.getView(0, null, songs.listView).findViewById<View>(R.id.download_btn)
        // The first click downloads row 0, song 101.
        download.performClick()
        assertTrue(idleUntil(15) { list.getItem(0).isDownloaded })
        val path = db.getSongBy(101)!!.getFilePathIfExist()!!
        // The file is named by the MD5 of the song URL inside a cache directory, and is not empty.
        assertTrue(path.endsWith("cache/" + Utils.md5(urls[0])) && File(path).length() > 0)
        // Delete all appears once any song is downloaded.
        assertTrue(songs.findViewById<View>(R.id.delete_all_wrapper).isShown)

        // A second click on the same button deletes the file and clears the stored path.
        download.performClick()
        assertFalse(File(path).exists())
        assertNull(db.getSongBy(101)!!.getFilePathIfExist())
        assertFalse(list.getItem(0).isDownloaded)

        songs.findViewById<View>(R.id.download_all_btn).performClick()
        // All five songs of class 1 are downloaded.
        assertTrue(idleUntil(15) { db.getDownloadedSongByClassCount(1) == 5L })
        // Download all hides once nothing is left to download.
        assertTrue(idleUntil { !songs.findViewById<View>(R.id.download_all_wrapper).isShown })
        // The file paths are taken before remove all clears them.
        val files = db.getSongsByClass(1).map { File(it.getFilePathIfExist()!!) }

        songs.findViewById<View>(R.id.remove_all_btn).performClick()
        assertTrue(files.none { it.exists() })
        assertEquals(0L, db.getDownloadedSongByClassCount(1))
        // After removal the two wrappers swap back.
        assertTrue(songs.findViewById<View>(R.id.download_all_wrapper).isShown)
        assertFalse(songs.findViewById<View>(R.id.delete_all_wrapper).isShown)
    }

    // ---- helpers ----

    /** The player plays the row's song, and the service's broadcast marked the row and showed pause. */
    private fun assertPlaying(songs: SongsActivity, row: Int) {
        // The service's broadcast reaches the screen within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer()).state)
        assertEquals(DataSource.toDataSource(urls[row]), shadowOf(mediaPlayer()).dataSource)
        assertTrue((songs.listView.adapter as SongAdapter).getItem(row).isPlaying)
        assertTrue(songs.findViewById<View>(R.id.buttonPause).isShown && !songs.findViewById<View>(R.id.buttonPlay).isShown)
    }

    private fun call(state: String) {
        // Unlike the helper in PlaybackRulesTest, deliver runs whatever command the receiver sent,
        // so the player changes.
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state))
        deliver()
    }

    /**
     * The last notification that has a title; ones without EXTRA_TITLE are skipped.
     */
    private fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        .allNotifications.last { it.extras.getString(Notification.EXTRA_TITLE) != null }
}

/** A user's tap, then the service runs what it was sent and reports back. */
private fun tap(view: View) {
    view.performClick()
    // The click may start the service; deliver runs it and idles until its broadcasts are handled.
    deliver()
    // Gives the screen time to apply the service's broadcasts.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
}

/** The one MediaPlayer the app plays through. */
internal fun mediaPlayer() = field(AudioWife::class.java, "mMediaPlayer").get(AudioWife.instanceOrFail) as MediaPlayer

/**
 * The one running service, shared by deliver and the stop test; reset to null when it stops
 * itself.
 */
private var service: BackgroundAudioService? = null

/** Robolectric does not run started services: hands each intent the app started to one service. */
private fun deliver() {
    // Idling first runs posted work that may still start services.
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
        // nextStartedService removes the intent from the queue; the loop ends when it is empty.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
        // A service from an earlier test belongs to another Application and is replaced by a new
        // one.
        val running = service?.takeIf { it.application === RuntimeEnvironment.getApplication() }
            ?: Robolectric.buildService(BackgroundAudioService::class.java, intent).create().get().also { service = it }
        // Flags 0 and start id 1 for every intent.
        running.onStartCommand(intent, 0, 1)
        // a service that stopped itself is destroyed, and the next intent starts a new one
        if (shadowOf(running).isStoppedBySelf) {
            running.onDestroy()
            service = null
        }
        // Handling this intent may start more services, which the loop then picks up.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Signs in as Ana (class 1 registered), opens the classes list and taps Salsa Beats, as a user does. */
private fun openClass(): SongsActivity {
    // Fresh player state before the test starts playing.
    resetPlayer()
    val prefs = PreferencesManager.instanceOrFail
    prefs.removeApiKey()
    // English, so the names and labels asserted in the tests match.
    prefs.currentLanguage = "en"
    // (signed in from the classes list: the menu's language spinner would recreate screens while languages load)
    val signedOut = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
    var signedIn = false
    // The signed-out screen only serves as the Context for the login.
    LoginService(signedOut).login("ana@example.com", "salsa123", "en") {
        val body = (it as ServiceResponse.Success).result
        prefs.userEmail = "ana@example.com"
        // The user id comes from the response's user object.
        prefs.userId = body.getJSONObject("user").getLong("id")
        prefs.apiKey = body.getString("api_key")
        signedIn = true
    }
    assertTrue(AppTestBase.idleUntil { signedIn })
    // A second classes screen, built after login, loads the list for the signed-in user.
    val music = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
    assertTrue(AppTestBase.idleUntil(15) { music.listView.adapter.count > 0 })
    // Taps the first class row, which opens its songs.
    click(music, 0)
    // peekNextStartedActivity leaves the intent queued, so the next line can take it.
    assertTrue(AppTestBase.idleUntil(15) { shadowOf(music).peekNextStartedActivity() != null })
    val songs = Robolectric.buildActivity(SongsActivity::class.java, shadowOf(music).nextStartedActivity).setup().get()
    assertTrue(AppTestBase.idleUntil(15) { songs.listView.adapter.count > 0 })
    return songs
}

/**
 * The player, its playlists and the local broadcasts outlive a test (and Robolectric's onTerminate
 * releases the player): start them afresh, as a new process would.
 */
internal fun resetPlayer() {
    // Network on first, so a previous offline test cannot affect the reset.
    setOnline(true)
    val manager = MusicManager.instanceOrFail
    manager.stop()
    // Clears the flag, so a call from an earlier test cannot cause a resume.
    manager.isStoppedByCall = false
    // Empties the manager's stored playlists.
    field(MusicManager::class.java, "plists").let { (it.get(manager) as MutableMap<*, *>).clear() }
    // AudioWife gets a new progress Handler bound to the current main looper.
    field(AudioWife::class.java, "mProgressUpdateHandler").set(AudioWife.instanceOrFail, Handler(Looper.getMainLooper()))
    // Clearing the static instance makes the next getInstance build a new manager with no
    // receivers from earlier tests.
    field(LocalBroadcastManager::class.java, "mInstance").set(null, null)
}

/**
 * Makes a private field readable and writable by reflection.
 */
private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

/** Network on or off, for the app and for the MusicManager (whose context is the first test's). */
internal fun setOnline(on: Boolean) {
    // Both contexts are switched, since MusicManager may still hold an earlier test's application.
    listOf(RuntimeEnvironment.getApplication(), MusicManager.instanceOrFail.context).forEach {
        val cm = it.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network when on; no active network at all when off.
        shadowOf(cm).setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }
}
