package com.nortetec.zumbastudent

import android.os.Looper
import com.nortetec.zumbastudent.stub.RestServer
import com.squareup.picasso.Picasso
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * Runs a test with ZumbaApplication under Robolectric, the app pointed at the REST stand-in of
 * stubs/server on 127.0.0.1, and a MediaPlayer that "plays" any song URL or file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTestBase {

    companion object {
        lateinit var server: RestServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            if (!::server.isInitialized) {
                server = RestServer.start()
                System.setProperty("zumba.base_host", server.baseUrl)
            }
        }

        /**
         * Idles the main looper (advancing its clock) until [done] holds or the time runs out.
         */
        fun idleUntil(seconds: Long = 10, done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(10)
            }
            return done()
        }

        /**
         * The host's part: every data source gets a two-minute media info, so the device plays it.
         */
        fun playAnyMedia() {
            ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(120_000, 0) }
        }
    }

    @Before
    fun resetHost() {
        server.reset()
        playAnyMedia()
    }

    /**
     * Picasso keeps its singleton across Robolectric's fresh Applications; ZumbaApplication sets a
     * new one each time.
     */
    @After
    fun clearPicasso() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }
}
