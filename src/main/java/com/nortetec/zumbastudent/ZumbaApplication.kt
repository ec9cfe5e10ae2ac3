/*
 * Sets up process-wide services at startup and stops playback on termination. onCreate initializes
 * the app's singletons with the application context, then ActiveAndroid, then two separate
 * ViewPump pipelines. One gives inflated views a default font through Calligraphy, and the other
 * applies Restring's strings through Reword. Picasso is built last, on a context from
 * getWrappedContext, which reads PreferencesManager and so needs the singleton loop to have run
 * first.
 */
package com.nortetec.zumbastudent

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.multidex.MultiDex
import com.activeandroid.ActiveAndroid
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.AudioWife
import com.nortetec.zumbastudent.manager.BackgroundAudioService
import com.nortetec.zumbastudent.manager.IntentHandler
import com.nortetec.zumbastudent.manager.MusicManager
import com.nortetec.zumbastudent.manager.PreferencesManager
import com.nortetec.zumbastudent.manager.download.DownloadManager
import com.nortetec.zumbastudent.utils.initSingleton
import com.nortetec.zumbastudent.utils.wrapLocale
import com.squareup.picasso.OkHttpDownloader
import com.squareup.picasso.Picasso
import dev.b3nedikt.restring.Restring
import dev.b3nedikt.reword.RewordInterceptor
import dev.b3nedikt.viewpump.ViewPumpContextWrapper
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump

class ZumbaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        with(applicationContext) {
            arrayListOf(
                PreferencesManager,
                DBEntityService,
                AudioWife,
                DownloadManager,
                MusicManager,
            ).forEach { service ->
                initSingleton(service)
            }
            ActiveAndroid.initialize(this)
            ViewPump.init(
                ViewPump.builder()
                    .addInterceptor(
                        CalligraphyInterceptor(
                            CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/AvenirNext-Medium.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                        )
                    )
                    .build()
            )
            Restring.init(this@ZumbaApplication)
            // This ViewPump is the b3nedikt one, distinct from the inflationx one above; the
            // ViewPumpContextWrapper used in getWrappedContext belongs to it.
            dev.b3nedikt.viewpump.ViewPump.init(
                dev.b3nedikt.viewpump.ViewPump.builder()
                    .addInterceptor(RewordInterceptor)
                    .build()
            )
        }
        val wrappedContext = getWrappedContext(applicationContext)
        val picasso = Picasso.Builder(wrappedContext)
            .downloader(OkHttpDownloader(wrappedContext, Int.MAX_VALUE.toLong()))
            .build()
        picasso.isLoggingEnabled = true
        // Picasso accepts a singleton only once and only before its default instance exists, so
        // this has to stay ahead of any image load.
        Picasso.setSingletonInstance(picasso)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        try {
            MultiDex.install(this)
        } catch (re: RuntimeException) {
            re.printStackTrace()
        }

    }

    override fun onTerminate() {
        super.onTerminate()
        SongsActivity.sendCommand(this, IntentHandler.Command.STOP)
        stopService(Intent(this, BackgroundAudioService::class.java))
        // instance is nullable, so release is skipped when no music manager was created.
        MusicManager.instance?.release()
    }

    companion object {

        /**
         * Wraps from innermost to outermost: the locale from the saved language preference, then
         * Restring, then ViewPump.
         */
        fun getWrappedContext(context: Context): Context {
            return ViewPumpContextWrapper.wrap(
                Restring.wrapContext(
                    wrapLocale(
                        context,
                        PreferencesManager.instanceOrFail.languages
                    )
                )
            )
        }
    }
}
