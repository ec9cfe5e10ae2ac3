package com.nortetec.zumbastudent

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.nortetec.zumbastudent.AccountUi.messageText
import com.nortetec.zumbastudent.activity.LockSongsActivity
import com.nortetec.zumbastudent.activity.LoginActivity
import com.nortetec.zumbastudent.activity.MusicActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.activity.TVShowActivity
import com.nortetec.zumbastudent.activity.YouTubeVideoActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.service.LoginService
import com.nortetec.zumbastudent.service.ServiceResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Jobs 3, 4, 13, 19 and 20: the class list, opening a class, unlocking it with a code, the TV
 * shows and watching one.
 */
class ClassJobsTest : AppTestBase() {

    /**
     * A getter rather than a stored value, so each use looks the instance up again.
     */
    private val prefs get() = PreferencesManager.instanceOrFail

    /** A short screen, so that scrolling to the last class is a user's scroll that loads more. */
    @Test
    @Config(qualifiers = "w360dp-h320dp-xhdpi")
    fun classesListedCachedPerUserRefreshedAndShownOffline() {
        // Ana's account gives four classes: the first is unlocked and the second is locked.
        signIn("ana@example.com", "salsa123")
        val music = launchMusic(4)
        val list = music.listView
        assertEquals("Salsa Beats", row(list, 0).findViewById<TextView>(R.id.music_title).text.toString())
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.lock).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<View>(R.id.lock).visibility)
        assertEquals(4, music.dbEntityService.getClasses().size)
        // Picasso puts the class's wide (3:1) image of 600x200 into the row.
        val image = row(list, 0).findViewById<ImageView>(R.id.image_background)
        // Polls for up to 10 seconds because Picasso fills the row asynchronously; the 600-pixel
        // width shows the 600x200 image was chosen.
        assertTrue(idleUntil { image.drawable.intrinsicWidth == 600 })

        // Pull to refresh reloads page 1; load-more after that short page asks for nothing more.
        val requests = { server.requests.count { it.startsWith("GET /api/v1/class_types?") } }
        music.onRefresh()
        // A second page-1 request with still four rows means the refresh replaced the list rather
        // than appending to it.
        assertTrue(idleUntil { requests() == 2 && list.adapter.count == 4 })
        list.smoothScrollToPosition(3)
        // Idles the full 3 seconds unless a third request appears, giving a load-more every chance
        // to fire before the counts are checked.
        idleUntil(3) { requests() > 2 }
        assertEquals(2, requests())
        assertEquals(4, list.adapter.count)

        setOnline(false)
        // With the device set offline, a fresh screen still shows the first class from the cache.
        assertEquals("Salsa Beats", row(launchMusic(4).listView, 0).findViewById<TextView>(R.id.music_title).text.toString())
        // Switching the stored email to another user hides Ana's cached classes, so the list shows
        // its empty text.
        prefs.userEmail = "ben@example.com"
        val empty = Robolectric.buildActivity(MusicActivity::class.java).setup().get().findViewById<TextView>(R.id.empty_list)
        assertTrue(idleUntil { empty.visibility == View.VISIBLE })
        assertEquals("No classes yet", empty.text.toString())
    }

    @Test
    fun openClassLeadsToLoginSongsOrLockScreen() {
        // With no API key, opening a class leads to login and carries the class id so the login
        // can return to it.
        prefs.removeApiKey()
        var music = launchMusic(4)
        click(music, 0)
        val login = shadowOf(music).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(1L, login.getLongExtra("class_type_id", -1))

        signIn("ana@example.com", "salsa123")
        music = launchMusic(4)
        click(music, 0)
        assertEquals(SongsActivity::class.java.name, nextStarted(music).component!!.className)
        // Row 1 is the locked class, so it opens the lock screen with that class (id 2) as the
        // extra.
        click(music, 1)
        val lock = nextStarted(music)
        assertEquals(LockSongsActivity::class.java.name, lock.component!!.className)
        assertEquals(2L, lock.getParcelableExtra<ClassTypeInfo>("MUSIC_KEY")!!.id)
    }

    @Test
    fun unlockClassWithCodeFromItsBox() {
        signIn("ben@example.com", "merengue1")
        val intent = Intent(RuntimeEnvironment.getApplication(), LockSongsActivity::class.java)
            .putExtra("MUSIC_KEY", ClassTypeInfo(3, "Cumbia Kids") as Parcelable)
        val lock = Robolectric.buildActivity(LockSongsActivity::class.java, intent).setup().get()
        val code = lock.findViewById<EditText>(R.id.code)
        val unlock = lock.findViewById<Button>(R.id.unlock)
        // Seven digits get a dash after the fourth digit and leave the button in its disabled
        // background; the eighth digit gives 3333-3333 and the enabled background.
        code.setText("3333333")
        assertEquals("3333-333", code.text.toString())
        assertEquals(R.drawable.rounded_btn_disabled, shadowOf(unlock.background).createdFromResId)
        code.setText("33333333")
        assertEquals("3333-3333", code.text.toString())
        assertEquals(R.drawable.login_rounded_btn, shadowOf(unlock.background).createdFromResId)

        unlock.performClick()
        val songs = nextStarted(lock)
        assertEquals(SongsActivity::class.java.name, songs.component!!.className)
        songs.getParcelableExtra<ClassTypeInfo>("MUSIC_KEY")!!.let { assertEquals(3L, it.id); assertTrue(it.isRegistered) }
        // The server has recorded the registration, not only the app's screen change.
        assertEquals(setOf(3L), server.registeredClassIds("ben@example.com"))

        // A code that is already used keeps the user on the lock screen and shows the server's
        // message.
        code.setText("1111-1111")
        unlock.performClick()
        assertTrue(idleUntil { messageText() == "This code has already been used" })

        // This button starts a chooser that wraps a mail intent to the support address with the
        // subject "Lost code".
        lock.findViewById<View>(R.id.signUp).performClick()
        val chooser = shadowOf(lock).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("support@app.example", mail.data!!.schemeSpecificPart)
        assertEquals("Lost code", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun tvShowsTwoPerRowFromPageOne() {
        val tv = launchTv()
        val list = tv.listView
        // Two shows per row: row 0 holds shows 1 and 2, so its second half is episode 2.
        assertEquals("Episode 2: Colors", show(list, 0, R.id.section2).findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Episode 5: Music Box", show(list, 2, R.id.section1).findViewById<TextView>(R.id.title).text.toString())
        // Five shows fill 3 rows (5 / 2 rounded up); the last row's second half has no show and is
        // hidden but still takes its space.
        assertEquals(View.INVISIBLE, show(list, 2, R.id.section2).visibility)
        assertTrue(server.requests.any { it.startsWith("GET /api/v1/tv_shows?") && "page=1" in it && "per_page=100" in it })
        // Pull to refresh starts again from page 1 instead of adding the shows twice.
        tv.onRefresh()
        // After the refresh there are still exactly five shows in 3 rows, not ten.
        assertTrue(idleUntil { tv.videos.size == 5 })
        assertEquals(3, list.adapter.count)
    }

    @Test
    fun watchVideoOfTvShow() {
        val tv = launchTv()
        show(tv.listView, 0, R.id.section2).findViewById<View>(R.id.play_btn).performClick()
        val intent = shadowOf(tv).nextStartedActivity
        assertEquals(YouTubeVideoActivity::class.java.name, intent.component!!.className)
        val video = Robolectric.buildActivity(YouTubeVideoActivity::class.java, intent).setup().get()
        val player = video.findViewById<ViewGroup>(R.id.youtube_player_view)
        // The player view's first child shows the expected video id of that show.
        assertEquals("ZkTv0000002", (player.getChildAt(0) as TextView).text.toString())
    }

    /** Signs in through the app's LoginService and stores the session as the login screen does. */
    private fun signIn(email: String, password: String) {
        val host = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        var body: JSONObject? = null
        // The cast makes any answer other than Success fail the test.
        LoginService(host).login(email, password, "en") { body = (it as ServiceResponse.Success).result }
        assertTrue(idleUntil { body != null })
        // Stores the same fields the login screen keeps, so later screens treat the session as
        // signed in.
        prefs.apiKey = body!!.getString("api_key")
        prefs.userEmail = email
        prefs.userId = body!!.getJSONObject("user").getLong("id")
        prefs.currentLanguage = "en"
    }

    private fun launchMusic(count: Int): MusicActivity {
        val music = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        // Fails if the list never reaches count rows within the default 10 seconds.
        assertTrue(idleUntil { music.listView.adapter.count == count })
        return music
    }

    private fun launchTv(): TVShowActivity {
        // The TV shows load without signing in.
        prefs.removeApiKey()
        val tv = Robolectric.buildActivity(TVShowActivity::class.java).setup().get()
        assertTrue(idleUntil { tv.listView.adapter.count == 3 })
        return tv
    }

    /**
     * Builds a new row with no view to recycle, so it works whatever rows the list has laid out.
     */
    private fun row(list: ListView, position: Int): View = list.adapter.getView(position, null, list)

    private fun show(list: ListView, position: Int, section: Int): View = row(list, position).findViewById(section)

    private fun nextStarted(activity: android.app.Activity): Intent {
        // The screen may start only after an asynchronous response, so this waits for it and then
        // takes it off the shadow's queue.
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        return shadowOf(activity).nextStartedActivity
    }
}

/** A user's tap on the class in row [position] of the classes list. */
internal fun click(music: MusicActivity, position: Int) =
    music.listView.adapter.getView(position, null, music.listView).findViewById<View>(R.id.music_title).performClick()
