/*
 * Checks the rules under the class screens without the full user flows: which image a class shows,
 * how the local database narrows classes and songs to the current user, language and existing
 * files, and what opening a class, the TV shows or an unlock does offline. Most tests seed
 * preferences and database rows directly, switch the device offline and then read messages,
 * started activities and the server's request log. Others cover adapter view recycling, sharing of
 * the network queue, a songs screen opened without a class, and Java serialization of an unlocked
 * code.
 */
package com.nortetec.zumbastudent

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.nortetec.zumbastudent.AccountUi.messageText
import com.nortetec.zumbastudent.activity.LockSongsActivity
import com.nortetec.zumbastudent.activity.MusicActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.activity.TVShowActivity
import com.nortetec.zumbastudent.adapter.MusicAdapter
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.dbentity.ClassDBEntity
import com.nortetec.zumbastudent.logic.dbentity.SongDBEntity
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.logic.enums.ImageSizeType
import com.nortetec.zumbastudent.logic.tvshow.Thumbnail
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.android.volley.NetworkDispatcher
import com.nortetec.zumbastudent.activity.MenuActivity
import com.nortetec.zumbastudent.logic.UpcCode
import com.nortetec.zumbastudent.service.ClassesService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.LinkedList

/**
 * The rules the class jobs rest on: image choice, the per-user cache, and what works offline.
 */
class ClassRulesTest : AppTestBase() {

    private val prefs get() = PreferencesManager.instanceOrFail
    private val db get() = DBEntityService.instanceOrFail
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun classImageChoiceAndFallBack() {
        // wide and bigWide are both 3:1, box is 4:3, square is 100x105 and tall is 1:2.
        val wide = Thumbnail("wide", 600, 200)
        val box = Thumbnail("box", 400, 300)
        val bigWide = Thumbnail("big-wide", 900, 300)
        val square = Thumbnail("square", 100, 105)
        val tall = Thumbnail("tall", 100, 200)
        fun info(vararg images: Thumbnail) = ClassTypeInfo(1, images = images.toList())

        val all = info(tall, box, wide, square, bigWide)
        // Of the two 3:1 images, big-wide is the one expected.
        assertEquals("big-wide", all.getThumbnail(ImageSizeType.WIDTH_GREAT_HEIGHT_IN2))
        // box, at 4:3, is the one expected for a wider-than-tall image that is not twice as wide.
        assertEquals("box", all.getThumbnail(ImageSizeType.WIDTH_GREAT_HEIGHT))
        // square, at 100x105, is the one expected for a square image.
        assertEquals("square", all.getThumbnail(ImageSizeType.SQUARE))
        assertEquals("tall", all.getThumbnail(ImageSizeType.WIDTH_LESS_HEIGHT))
        // Only one shape: every asked shape falls back to it, wrapping past the last type.
        assertEquals("box", info(box).getThumbnail(ImageSizeType.WIDTH_LESS_HEIGHT))
        assertEquals("tall", info(tall).getThumbnail(ImageSizeType.WIDTH_GREAT_HEIGHT_IN2))
        assertNull(info().getThumbnail(ImageSizeType.SQUARE))
        assertFalse(info().isThumbnailExist)
        // A plain thumbnail wins unless it is blank.
        assertEquals("plain", ClassTypeInfo(1, thumbnail = "plain", images = listOf(wide)).getThumbnail(ImageSizeType.SQUARE))
        // The plain thumbnail here is blank, so the choice falls through to the images, and the
        // only one there is wide.
        assertEquals("wide", ClassTypeInfo(1, thumbnail = " ", images = listOf(wide)).getThumbnail(ImageSizeType.SQUARE))
    }

    @Test
    fun cacheQueriesPerUserLanguageAndClass() {
        prefs.userEmail = "ana@example.com"
        prefs.userId = 1
        prefs.currentLanguage = "en"
        db.saveEntity(ClassDBEntity(1, "ana@example.com", "{}"))
        db.saveEntity(ClassDBEntity(2, "ben@example.com", "{}"))
        // getClasses returns only the rows stored under the current user's email.
        assertEquals(listOf(1L), db.getClasses().map { it.entityId })
        // Deletes only Ana's classes; Ben's row is still there after the switch.
        db.deleteAllClasses()
        assertTrue(db.getClasses().isEmpty())
        prefs.userEmail = "ben@example.com"
        assertEquals(listOf(2L), db.getClasses().map { it.entityId })

        val file = downloadedFile()
        db.saveEntity(SongDBEntity(101, 1, 1, "{}", file.path, language = "en"))
        db.saveEntity(SongDBEntity(102, 1, 1, "{}", language = "en"))
        db.saveEntity(SongDBEntity(103, 1, 1, "{}", file.path, language = "es"))
        db.saveEntity(SongDBEntity(201, 2, 1, "{}", File(file.parent, "gone.wav").path, language = "en"))
        // 103 is stored for another language, so only 101 and 102 come back; sorting makes the
        // check independent of query order.
        assertEquals(listOf(101L, 102L), db.getSongsByClass(1).map { it.entityId }.sortedBy { it })
        // 101 is counted because its file exists; 102 has no path.
        assertEquals(1L, db.getDownloadedSongByClassCount(1))
        // 201 points at a missing file, so class 2 counts as having no songs even though
        // getSongsByClass(2) still returns it.
        assertFalse(db.isClassSongsExist(2))
        db.deleteAllSongsByClass(1)
        assertTrue(db.getSongsByClass(1).isEmpty())
        assertEquals(1, db.getSongsByClass(2).size)
    }

    /**
     * Offline, a registered class opens only with downloaded songs; everything else says why not.
     */
    @Test
    fun offlineOpenClassRules() {
        prefs.apiKey = "offline-key"
        prefs.userEmail = "ana@example.com"
        prefs.userId = 1
        prefs.currentLanguage = "en"
        // Classes 1 and 2 are registered and class 3 is not; only class 1 gets a song file on
        // disk.
        db.saveEntity(ClassDBEntity(1, "ana@example.com", """{"id":1,"name":"Salsa Beats","is_registered":true}"""))
        db.saveEntity(ClassDBEntity(2, "ana@example.com", """{"id":2,"name":"Merengue Party","is_registered":true}"""))
        db.saveEntity(ClassDBEntity(3, "ana@example.com", """{"id":3,"name":"Cumbia Kids"}"""))
        db.saveEntity(SongDBEntity(101, 1, 1, "{}", downloadedFile().path, language = "en"))
        setOnline(false)
        val music = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        // The three rows come from the cache, since no class request is made.
        assertTrue(idleUntil { music.listView.adapter.count == 3 })

        click(music, 0)
        assertEquals(SongsActivity::class.java.name, shadowOf(music).nextStartedActivity.component!!.className)
        // Class 2 is registered but has nothing downloaded, and class 3 is locked; both give the
        // disconnected message.
        for (position in 1..2) {
            click(music, position)
            assertEquals("Your device appears to be disconnected from the Internet", messageText())
        }
        prefs.removeApiKey()
        // Without an API key even the downloaded class is refused and no screen starts.
        click(music, 0)
        assertEquals("You are not authorized", messageText())
        assertNull(shadowOf(music).nextStartedActivity)
        assertTrue(server.requests.none { "/class_types" in it })
    }

    @Test
    fun offlineTvShowsAndUnlockSayDisconnected() {
        prefs.apiKey = "offline-key"
        setOnline(false)
        val tv = Robolectric.buildActivity(TVShowActivity::class.java).setup().get()
        // The disconnected message appears as the screen is set up, before any request.
        assertEquals("Your device appears to be disconnected from the Internet", messageText())
        assertEquals(View.VISIBLE, tv.findViewById<TextView>(R.id.empty_list).visibility)

        val intent = Intent(app, LockSongsActivity::class.java).putExtra("MUSIC_KEY", ClassTypeInfo(3, "Cumbia Kids") as Parcelable)
        val lock = Robolectric.buildActivity(LockSongsActivity::class.java, intent).setup().get()
        lock.findViewById<EditText>(R.id.code).setText("33333333")
        lock.findViewById<View>(R.id.unlock).performClick()
        // Idles the full 2 seconds so that any request the unlock would send has time to reach the
        // server log.
        idleUntil(2) { false }
        assertEquals("Your device appears to be disconnected from the Internet", messageText())
        assertTrue(server.requests.none { "/upc_codes" in it })
        assertNull(shadowOf(lock).nextStartedActivity)
    }

    /**
     * The list hands a row it recycles back to getView for another position; the rows already
     * built keep their own class, and more screens' requests start no more dispatcher threads.
     */
    @Test
    fun classRowsKeepTheirClassAndRequestsShareOneQueue() {
        prefs.removeApiKey()
        prefs.currentLanguage = "en"
        val music = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        assertTrue(idleUntil { music.listView.adapter.count == 4 })
        // A separate adapter over two classes, so recycling can be checked on a known list.
        val adapter = MusicAdapter(music, LinkedList(listOf(ClassTypeInfo(1, "Salsa Beats"), ClassTypeInfo(2, "Merengue Party"))))
        val first = adapter.getView(0, null, music.listView)
        // Hands the row built for position 0 back as the recycled view for position 1.
        adapter.getView(1, first, music.listView)
        assertEquals("Salsa Beats", adapter.getView(0, null, music.listView).findViewById<TextView>(R.id.music_title).text.toString())

        // Counts the live Volley dispatcher threads in the process.
        fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }
        // Counted after the screen has loaded, so the queue it uses already exists.
        val before = dispatchers()
        var answers = 0
        repeat(3) { ClassesService(music).getClassesTypes("en") { answers++ } }
        assertTrue(idleUntil { answers == 3 })
        // An unchanged count after three new services shows they share the existing queue.
        assertEquals(before, dispatchers())
    }

    @Test
    fun songsScreenWithoutAClassGoesBackToTheMenu() {
        // Only create() is run, because the activity leaves during create.
        val songs = Robolectric.buildActivity(SongsActivity::class.java, Intent(app, SongsActivity::class.java)).create().get()
        assertEquals(MenuActivity::class.java.name, shadowOf(songs).nextStartedActivity.component!!.className)
        assertTrue(songs.isFinishing)
    }

    @Test
    fun anUnlockedCodeWithItsClassSurvivesJavaSerialization() {
        val code = UpcCode("3333-3333", ClassTypeInfo(3, "Cumbia Kids", images = listOf(Thumbnail("box", 400, 300))))
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).use { out -> out.writeObject(code) } }.toByteArray()
        val copy = ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() } as UpcCode
        // Equality after the round trip shows every nested field, including the image list, is
        // serialized.
        assertEquals(code, copy)
        // The thumbnail choice still works on the copy, so the images came back along with the
        // rest of the code.
        assertEquals("box", copy.classType!!.getThumbnail(ImageSizeType.SQUARE))
    }

    /**
     * A real file with content, because the cache counts a song as downloaded only when its file
     * exists.
     */
    private fun downloadedFile() = File(app.externalCacheDir, "song-101.wav").apply { writeText("tone") }
}
