/*
 * Runs music playback in the background as a media browser service. Commands arrive as intents in
 * onStartCommand, and IntentHandler turns each one into a Command that drives MusicManager. These
 * intents come from the app, from the media-button pending intents on the notification, or from
 * the headphone-unplug receiver. Play, pause, resume and skip commands then update the
 * MediaSession playback state and rebuild the media notification under one shared ID. The service
 * owns audio focus: it requests focus before play or resume and abandons it on a user pause, on
 * stop and on destroy. MusicManager reports events back through onChanged, which advances to the
 * next track on completion and rebroadcasts every event locally.
 */
package com.nortetec.zumbastudent.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.SongInfo

import kotlin.random.Random

/**
 * Receives system focus changes as the focus listener and MusicManager events as its change
 * listener; it registers for MusicManager events in onCreate and clears that registration in
 * onDestroy.
 */
class BackgroundAudioService : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener, SongServiceStateChangedListener {

    /**
     * Tracks whether audio focus is held. requestAudioFocus and the focus callbacks set it, and it
     * lets repeated gain or loss callbacks be ignored.
     */
    private var hasFocus = false
    /**
     * Assigned in initMediaSession during onCreate, and used by every notification and
     * playback-state update, so none of those may run before onCreate.
     */
    private lateinit var mMediaSessionCompat: MediaSessionCompat
    /**
     * Shared player state; every command and notification reads the current class, song and
     * progress from it.
     */
    private val musicManager = MusicManager.instanceOrFail
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Feeds the broadcast intent straight into the command path, so it is handled exactly
            // like a start-command intent.
            onStartCommand(intent, 0, 0)
        }
    }

    private fun getCurrentSongInfo(): SongInfo? = musicManager.currentSongDBEntity?.getSongInfo()
    private fun getCurrentClassInfo(): ClassTypeInfo? = musicManager.currentClassInfo
    /**
     * The large notification icon comes from the manager's banner; it is null when there is no
     * banner or its drawable is not a BitmapDrawable.
     */
    private fun getIcon(): Bitmap? {
        return (musicManager.getBanner()?.drawable as? BitmapDrawable)?.bitmap
    }

    override fun onBind(intent: Intent?): IBinder? {
        // On API 26 and later, binding also creates the notification channel and puts the service
        // in the foreground, as onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceOreoCondition()
        }

        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        initMediaSession()
        initMediaSessionMetadata()
        musicManager.setChangeListener(this)
        // Unplugged headphones come as a broadcast; IntentHandler maps it to PAUSE.
        registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startServiceOreoCondition()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or action, as on a sticky restart, skips all handling. For any other
        // intent, IntentHandler throws if it cannot map the action.
        if (intent == null || intent.action == null) return super.onStartCommand(intent, flags, startId)

        val command = IntentHandler.handle(intent)
        Log.d(TAG, "onStartCommand, action: ${intent.action}, handled action: $command")
        when (command) {
            IntentHandler.Command.PLAY -> {
                val position = intent.getIntExtra(EXTRA_POSITION, -1)
                val classTypeInfo = intent.getParcelableExtra<ClassTypeInfo>(ClassTypeInfo.KEY_BUNDLE)

                // Both extras use -1 or null as the missing marker; check throws
                // IllegalStateException if either is absent.
                check(position != -1 && classTypeInfo != null) { "position should not be: -1" }

                // When focus is refused nothing plays, and the notification is cancelled instead.
                if (requestAudioFocus()) {
                    musicManager.playTrack(position, classTypeInfo)
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    showNotification(true)
                }
                else getNotificationManager().cancel(SERVICE_NOTIFICATION_ID)
            }
            IntentHandler.Command.PAUSE -> {
                // Acts only while playing, so a second pause, or a noisy broadcast while paused,
                // changes nothing. The user pause abandons focus but keeps the notification, now
                // showing a play button.
                if (musicManager.isPlaying()) {
                    pause(true)
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
                    showNotification(false)
                }
            }
            IntentHandler.Command.RESUME -> {
                // A user pause gave up audio focus, so it is asked for again before playing.
                if (requestAudioFocus()) {
                    musicManager.resume()
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                    showNotification(true)
                }
            }
            IntentHandler.Command.SKIP_TO_NEXT -> {
                // Skips do not request audio focus and always report STATE_PLAYING.
                musicManager.playNextTrack()
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                showNotification(true)
            }
            IntentHandler.Command.SKIP_TO_PREVIOUS ->{
                musicManager.playPrevTrack()
                setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
                showNotification(true)
            }
            IntentHandler.Command.STOP -> {
                // Order: stop playback, abandon focus and cancel the notification, leave the
                // foreground, then end the service.
                musicManager.stop()
                stop(true)
                stopForeground(true)
                stopSelf()
            }
            IntentHandler.Command.SEEK_TO -> {
                val offset = intent.getLongExtra(EXTRA_MSEC, -1L)
                // -1 marks a missing extra, and error throws IllegalStateException instead of
                // seeking. No playback state or notification update follows a seek.
                if (offset == -1L) error("offset parameter wasn't provided")
                musicManager.seekTo(offset)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Undoes onCreate. The receiver must be unregistered or it leaks, and the listener is
        // cleared so MusicManager stops calling in. Then focus is abandoned, the notification is
        // cancelled and the session is released.
        super.onDestroy()
        unregisterReceiver(noisyReceiver)
        musicManager.setChangeListener(null)
        stop(true)
        mMediaSessionCompat.release()
    }

    /**
     * Abandoning focus also unregisters this listener, so no later focus gain resumes playback;
     * the notification is cancelled only when asked.
     */
    private fun stop(cancelNotification: Boolean) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.abandonAudioFocus(this)

        if (cancelNotification) getNotificationManager().cancel(SERVICE_NOTIFICATION_ID)
    }

    /**
     * byUser true gives up focus through stop(false) and keeps the notification. False, used on
     * focus loss, keeps the listener registered so a later AUDIOFOCUS_GAIN can resume.
     */
    private fun pause(byUser: Boolean) {
        if (byUser) stop(false)
        musicManager.pause()
    }

    /**
     * play picks the middle action: pause while playing, play while paused. Returns without
     * posting anything if MusicManager has no current class or song.
     */
    private fun showNotification(play: Boolean) {
        val classTypeInfo = getCurrentClassInfo() ?: return
        val songInfo = getCurrentSongInfo() ?: return

        val builder = makeNotificationBuilder()
        builder.apply {
            setContentTitle(classTypeInfo.name)
            setContentText(songInfo.name)
            setSubText(songInfo.durationShortString)
            setProgress(100, (musicManager.getPlayerProgress() / songInfo.duration / 10).toInt(), false)
            // Each action fires a media-button broadcast whose key code IntentHandler maps back:
            // previous, pause and next directly, and play to RESUME.
            addAction(NotificationCompat.Action(android.R.drawable.ic_media_previous, getString(R.string.previous), MediaButtonReceiver.buildMediaButtonPendingIntent(this@BackgroundAudioService, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
            if (play) addAction(NotificationCompat.Action(android.R.drawable.ic_media_pause, getString(R.string.pause), MediaButtonReceiver.buildMediaButtonPendingIntent(this@BackgroundAudioService, PlaybackStateCompat.ACTION_PAUSE)))
            else addAction(NotificationCompat.Action(android.R.drawable.ic_media_play, getString(R.string.play), MediaButtonReceiver.buildMediaButtonPendingIntent(this@BackgroundAudioService, PlaybackStateCompat.ACTION_PLAY)))
            addAction(NotificationCompat.Action(android.R.drawable.ic_media_next, getString(R.string.next), MediaButtonReceiver.buildMediaButtonPendingIntent(this@BackgroundAudioService, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))

            // Exactly three actions are added above, so compact view shows indexes 0, 1 and 2:
            // previous, play or pause, next.
            val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(*(0 until 3).toList().toIntArray())
                .setMediaSession(mMediaSessionCompat.sessionToken)
            setStyle(mediaStyle)
        }

        // Uses the same ID as the foreground notification, so this replaces it; any failure is
        // logged and not rethrown.
        try {
            getNotificationManager().notify(SERVICE_NOTIFICATION_ID, builder.build())
        } catch (e: Throwable) {
            Log.e("!@#", "$e")
        }
    }

    private fun initMediaSession() {
        // The session claims media-button and transport-control handling. Button presses go to
        // MediaButtonReceiver, which hands them to this service as ACTION_MEDIA_BUTTON intents for
        // onStartCommand.
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mMediaSessionCompat = MediaSessionCompat(applicationContext, "Tag", mediaButtonReceiver, null)

        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(this, MediaButtonReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0)
        mMediaSessionCompat.setMediaButtonReceiver(pendingIntent)

        // Publishing the token lets MediaBrowser clients connect to this session.
        sessionToken = mMediaSessionCompat.sessionToken
    }

    private fun setMediaPlaybackState(state: Int) {
        // Both branches offer the same actions; only the speed differs, 1 while playing and 0
        // otherwise, so controllers advance the position only during playback. The position is the
        // player progress at the moment of the call.
        val playbackstateBuilder = PlaybackStateCompat.Builder()
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_SEEK_TO)
            playbackstateBuilder.setState(state, musicManager.getPlayerProgress().toLong(), 1f)
        }
        else {
            playbackstateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        or PlaybackStateCompat.ACTION_SEEK_TO)
            playbackstateBuilder.setState(state, musicManager.getPlayerProgress().toLong(), 0f)
        }
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build())
    }

    private fun makeNotificationBuilder(): NotificationCompat.Builder {

        // The channel ID must match the channel created in startServiceOreoCondition.
        // PRIORITY_HIGH matters only before API 26; from then on the channel's IMPORTANCE_LOW
        // governs.
        val builder: NotificationCompat.Builder = MediaStyleHelper.from(this, mMediaSessionCompat, channelId)
        builder.setSmallIcon(R.drawable.notification_icon)
        builder.setLargeIcon(getIcon())
        builder.priority = NotificationCompat.PRIORITY_HIGH
        return builder
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Only this app's own package gets a root; any other caller receives null, and its
        // connection is refused.
        return if (TextUtils.equals(clientPackageName, packageName)) BrowserRoot(getString(R.string.app_name), null) else null
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaBrowserCompat.MediaItem>>) {
        // Offers no browsable children for any parent ID.
        result.sendResult(null)
    }

    private fun requestAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Asks for permanent focus on the music stream. Any nonzero result, such as
        // AUDIOFOCUS_REQUEST_GRANTED, counts as held, while 0 (AUDIOFOCUS_REQUEST_FAILED) does
        // not.
        hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != 0

        return hasFocus
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Permanent or exclusive transient gain resumes playback, but only if focus was not
        // already held. Permanent loss pauses without giving up focus, transient and duck changes
        // are ignored, and any other value pauses.
        when(focusChange) {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> {
                if (hasFocus) return
                hasFocus = true
                if (!musicManager.isPlaying()) musicManager.resume()
            }
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> { }
            AudioManager.AUDIOFOCUS_LOSS -> {
                if (!hasFocus) return
                hasFocus = false
                if (musicManager.isPlaying()) pause(false)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { }
            else -> pause(false)
        }
    }

    private fun initMediaSessionMetadata() {
        // Sets fixed launcher-icon artwork and placeholder text once at creation; nothing in this
        // service replaces it per track.
        val metadataBuilder = MediaMetadataCompat.Builder()
        val res = resources

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Title")
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Description")
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1L)
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1L)
        mMediaSessionCompat.setMetadata(metadataBuilder.build())
    }

    /**
     * On completion the next track starts, and the notification shows it, before the event is
     * forwarded.
     */
    override fun onChanged(state: SongServiceEvent) {
        if (state.eventType == SongServiceEvent.EventType.Complete) {
            musicManager.playNextTrack()
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
            showNotification(true)
        }

        sendChanges(state)
    }

    private fun sendChanges(state: SongServiceEvent) {
        // Sent through LocalBroadcastManager, so only receivers in this process get
        // SONG_SERVICE_CHANGED, carrying the event under EXTRA_STATE.
        val intent = Intent(SONG_SERVICE_CHANGED)
        intent.putExtra(EXTRA_STATE, state)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun getNotificationManager(): NotificationManagerCompat {
        return NotificationManagerCompat.from(this)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun startServiceOreoCondition() {
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        manager.createNotificationChannel(chan)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        val notification = notificationBuilder.build()

        startForeground(SERVICE_NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "stef"
        /**
         * Chosen at random once per process; 0 is replaced with 1 because startForeground does not
         * accept ID 0.
         */
        private val SERVICE_NOTIFICATION_ID = Random.nextInt().takeIf { it != 0 } ?: 1

        // javaClass here is the companion object's class
        private val channelId = javaClass.simpleName + "_service"
        /**
         * With the companion's simple name, the channel ID above is "Companion_service" and this
         * name is "Companion Service".
         */
        private val channelName = javaClass.simpleName + " Service"


        /**
         * Action and extra key of the local broadcast sent by sendChanges.
         */
        const val SONG_SERVICE_CHANGED = "SONG_SERVICE_CHANGED"
        const val EXTRA_STATE = "state"
        /**
         * Extra keys read by the PLAY and SEEK_TO commands; a missing value defaults to -1, which
         * those commands reject.
         */
        const val EXTRA_POSITION = "position"
        const val EXTRA_MSEC = "msec"
    }
}
