/*
 * SongsActivity lists the songs of one class, drives playback through intents to
 * BackgroundAudioService, and downloads or deletes song files. Songs come from the MusicManager
 * playlist when it already holds the page. Otherwise they come from the server, or from the local
 * database when offline, and updateSongs posts them to the adapter on the main looper. Playback
 * state returns as local broadcasts that the receiver matches to adapter items by track position.
 * The requireInitialize flag is shared by the receiver, onPause and loading, and makes the next
 * Progress event refresh the title and the prev/next buttons.
 */
package com.nortetec.zumbastudent.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.numberprogressbar.NumberProgressBar
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.helper.BaseSongActivityHelper
import com.nortetec.zumbastudent.adapter.PullDownToRefreshAdapter
import com.nortetec.zumbastudent.adapter.SongAdapter
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.Page
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbentity.ClassDBEntity
import com.nortetec.zumbastudent.manager.BackgroundAudioService
import com.nortetec.zumbastudent.manager.IntentHandler
import com.nortetec.zumbastudent.manager.MusicManager
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.manager.SongServiceEvent
import com.nortetec.zumbastudent.manager.SongServiceEvent.EventType
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.manager.download.DownloadManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Constants
import com.nortetec.zumbastudent.utils.Utils
import com.nortetec.zumbastudent.utils.isNullOrWhiteSpace
import com.nortetec.zumbastudent.utils.setBackground

import java.io.File
import java.util.LinkedList

import org.json.JSONArray

/**
 *
 * Activity with songs list
 *
 */
class SongsActivity :
    BaseAdapterActivity<SongAdapter, SongAdapter.SongItem>(),
        SwipeRefreshLayout.OnRefreshListener,
        PullDownToRefreshAdapter.IAdapterLoad,
        SongAdapter.OnItemClickListener {

    companion object {
        private const val TAG = "stef"

        /**
         * Builds an intent whose action is the command's full code, with no extras, and starts the
         * audio service with it; play and seek use their own builders because they need extras.
         */
        internal fun sendCommand(context: Context, command: IntentHandler.Command) {
            val i = Intent(context, BackgroundAudioService::class.java)
            i.action = command.fullCode
            Utils.startService(context, i)
        }
    }

    /**
     * These three are obtained once, when the activity object is constructed, before onCreate
     * runs.
     */
    private val classesService = ClassesService(this)
    private val musicManager = MusicManager.instanceOrFail
    private val downloadManager = DownloadManager.instanceOrFail

    /**
     * Set in onCreate from the MUSIC_KEY extra; every later method reads it, so it must be set
     * before any of them runs.
     */
    private lateinit var classInfo: ClassTypeInfo
    private lateinit var prevButton: ImageView
    private lateinit var nextButton: ImageView
    private lateinit var playButton: View
    private lateinit var pauseButton: View
    private lateinit var seekBar: SeekBar

    /**
     * Null when the class has no id or no stored row; it is only used to persist the total song
     * count from the server.
     */
    private var classDBEntity: ClassDBEntity? = null
    private var songChangeReceiver: BroadcastReceiver? = null
    /**
     * When true, the next Progress event also updates the title, the play/pause buttons, the row
     * state and the prev/next images; Play, Pause, Prepare, Error, onPause and a playlist reset
     * set it back to true.
     */
    private var requireInitialize = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the class extra there is nothing to list, so the user is sent to the menu
        // instead.
        if (intent == null || intent.getParcelableExtra<ClassTypeInfo>(MUSIC_KEY) == null) {
            startActivity(Intent(this, MenuActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.songs)

        val classInfo = intent.getParcelableExtra<ClassTypeInfo>(MUSIC_KEY)
        if (classInfo != null) {
            this.classInfo = classInfo
        } else {
            finish()
        }

        classDBEntity = this.classInfo.id?.let {
            dbEntityService.getClassBy(it)
        }

        // The adapter is built before the header and player buttons are wired, and building it
        // already starts a data load.
        initAdapter()

        BaseSongActivityHelper.initClassInfo(this, this.classInfo, true)

        val textView = findViewById<TextView>(R.id.headerTitle)
        val postfix = this.classInfo.name
        // With no class name, the header is left empty instead of showing the postfix string.
        textView.text = if (postfix != null) getString(R.string.songs_postfix, postfix) else null

        initPlayerButtons()

        findViewById<View>(R.id.remove_all_btn).setOnClickListener { onClickRemoveAll() }
        findViewById<View>(R.id.download_all_btn).setOnClickListener { onClickDownloadAll() }
        updateDownloadAllButton()
    }

    /**
     * Returns to MusicActivity with CLEAR_TOP, so activities above an existing instance are
     * cleared instead of a new screen being stacked.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MusicActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * Change download button invisible or visible
     */
    fun updateDownloadAllButton() {
        val downloadBtn = findViewById<View>(R.id.download_all_btn)
        val wrapperDownloadAllView = findViewById<View>(R.id.download_all_wrapper)
        val wrapperDeleteAllView = findViewById<View>(R.id.delete_all_wrapper)
        // A class without an id counts as having no downloads.
        val downloadedCount = classInfo.id?.let { dbEntityService.getDownloadedSongByClassCount(it) } ?: 0L
        // For example, 10 listed and 10 downloaded hides Download All and shows Delete All; 3 of
        // 10 shows both; 0 downloaded hides Delete All, even for an empty list.
        val hiddenDownload = downloadedCount > 0 && downloadedCount == adapter.count.toLong()
        wrapperDownloadAllView.visibility = if (hiddenDownload) View.GONE else View.VISIBLE
        wrapperDeleteAllView.visibility = if (downloadedCount > 0) View.VISIBLE else View.GONE
        // When the button stays visible, its grey icon and label are reset, because download
        // progress may have changed them.
        if (!hiddenDownload) {
            setBackground(downloadBtn, R.drawable.download_grey)
            val textView = findViewById<TextView>(R.id.download_all_text)
            textView.text = getString(R.string.download_all_songs_text)
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloads the current page on every resume, which also registers the broadcast receiver
        // again once the songs are posted.
        loadAdapterData(page)
    }


    private fun registerSongStateReceiver() {
        // Each load registers anew, so the previous receiver goes first.
        songChangeReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        val receiver = createReceiver()
        songChangeReceiver = receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter(BackgroundAudioService.SONG_SERVICE_CHANGED))
    }

    /**
     * Broadcast receiver that handle
     * service events
     */
    private fun createReceiver(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Events without a state, for another class, on an empty list, for a track
                // position not in the adapter, or with no event type are dropped.
                val state = intent.getParcelableExtra<SongServiceEvent>(BackgroundAudioService.EXTRA_STATE)
                if (state != null) {
                    val classTypeId = state.classTypeId
                    if (classTypeId != classInfo.id) {
                        return
                    }
                    if (adapter.isEmpty()) {
                        return
                    }
                    val trackPosition = state.trackPosition
                    val item = adapter.getItemWithTrackPosition(trackPosition)
                    if (item != null) {
                        val eventType = state.eventType
                        if (eventType != null) {
                            when (eventType) {
                                EventType.Play -> {
                                    playButton.visibility = View.INVISIBLE
                                    pauseButton.visibility = View.VISIBLE
                                    // A paused row is only resumed; a fresh play also arms
                                    // requireInitialize so that the next Progress event fills in
                                    // the title and prev/next.
                                    if (item.isPaused) {
                                        adapter.onResume(trackPosition)
                                    } else {
                                        adapter.onPlay(trackPosition)
                                        requireInitialize = true
                                    }
                                }
                                EventType.Pause -> {
                                    pauseButton.visibility = View.INVISIBLE
                                    playButton.visibility = View.VISIBLE
                                    playButton.isEnabled = true
                                    adapter.onStop(trackPosition)
                                    requireInitialize = true
                                }
                                // While the service prepares, Play stays visible but disabled, so
                                // it cannot be tapped again before playback starts.
                                EventType.Prepare -> {
                                    pauseButton.visibility = View.INVISIBLE
                                    playButton.visibility = View.VISIBLE
                                    playButton.isEnabled = false
                                    adapter.onPlay(trackPosition)
                                    requireInitialize = true
                                }
                                EventType.Progress -> {
                                    // Only the first Progress after a state change updates the
                                    // header and buttons; later ones just move the seek bar.
                                    if (requireInitialize) {
                                        requireInitialize = false
                                        playButton.visibility = View.INVISIBLE
                                        pauseButton.visibility = View.VISIBLE
                                        playButton.isEnabled = true
                                        val textView = findViewById<TextView>(R.id.title)
                                        textView.text = item.info.name
                                        adapter.onPlay(trackPosition)
                                        refreshPrevNext(state)
                                    }
                                    // Gives a 0–100 position, assuming progress in milliseconds
                                    // and duration in seconds: 50000 ms into a 200 s song gives
                                    // 50000 / 200 / 10 = 25.
                                    seekBar.progress = (state.progress / item.info.duration / 10.0).toInt()
                                }
                                EventType.Error -> {
                                    Toast.makeText(application, state.error, Toast.LENGTH_SHORT).show()
                                    pauseButton.visibility = View.INVISIBLE
                                    playButton.visibility = View.VISIBLE
                                    playButton.isEnabled = true
                                    // The row is marked stopped directly as well, since the
                                    // service reported an error and will not send a Pause.
                                    item.isPlaying = false
                                    adapter.onStop(trackPosition)
                                    requireInitialize = true
                                }
                                else -> {
                                    // do nothing
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        //remove broadcast service status receiver
        requireInitialize = true
        val receiver = songChangeReceiver
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this@SongsActivity).unregisterReceiver(receiver)
        }
        songChangeReceiver = null
    }

    override fun onDestroy() {
        // Downloads still in progress are cancelled when the screen is destroyed; a failure there
        // is only printed so that super.onDestroy still runs.
        try {
            DownloadManager.cancelAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    private fun onClickRemoveAll() {
        // Removes the stored files for the whole class and redraws the rows, then cancels any
        // downloads still in progress.
        classInfo.id?.let { dbEntityService.deleteAllSongFilesByClass(it) }
        adapter.notifyDataSetChanged()
        NotificationManager.showMessage(this, getString(R.string.all_songs_removed_successfully))
        DownloadManager.cancelAll()
        updateDownloadAllButton()
    }

    private fun onClickDownloadAll() {
        val songCount = adapter.count
        val classTypeId = classInfo.id
        if (classTypeId != null) {
            val downloadedCount = dbEntityService.getDownloadedSongByClassCount(classTypeId)
            // Compares against the server's total count for the class, not the adapter size, so it
            // does nothing once every song of the class is stored.
            if (downloadedCount == classInfo.songCount.toLong()) {
                return
            }
        }

        if (!NetworkManager.hasConnection(this)) {
            NotificationManager.showNoConnectionToast(this)
            return
        }
        // Dismissing the loading dialog cancels the batch; if requests are still counted
        // afterwards, a progress indicator is shown in its place.
        NotificationManager.showLoading(this, getString(R.string.wait_while_songs_are_downloaded), object : DialogInterface.OnDismissListener {
            override fun onDismiss(di: DialogInterface) {
                DownloadManager.cancelAll()
                if (DownloadManager.requestCount > 0) {
                    NotificationManager.showProgress(this@SongsActivity)
                }
            }
        })
        // The shared counters are reset before the loop, so the per-song downloads started by the
        // button clicks are counted from zero as one batch.
        DownloadManager.requestCount = 0
        DownloadManager.progressDisable = true
        var i = 0
        while (i < songCount) {
            val songInfo = adapter.getItem(i).info
            val songId = songInfo.idLong
            val songDb = songId?.let{ dbEntityService.getSongBy(songId) }
            // Only songs with no record or no stored file path are queued, by simulating a tap on
            // the row's download button so that onClickDownload does the work.
            if (songDb == null || songDb.getFilePathIfExist().isNullOrWhiteSpace()) {
                getViewByPositionFromListView(i, listView).findViewById<View>(R.id.download_btn).performClick()
            }
            ++i
        }
    }

    /**
     * Returns the live row view when the position is on screen, otherwise a fresh view from the
     * adapter. For example, if the first visible row is 5 with 4 children, rows 5–8 are visible:
     * position 7 is child 2 and position 10 is built anew.
     */
    private fun getViewByPositionFromListView(pos: Int, listView: ListView): View {
        val firstListItemPosition = listView.firstVisiblePosition
        val lastListItemPosition = firstListItemPosition + listView.childCount - 1

        return if (pos < firstListItemPosition || pos > lastListItemPosition) {
            listView.adapter.getView(pos, null, listView)
        } else {
            val childIndex = pos - firstListItemPosition
            listView.getChildAt(childIndex)
        }
    }

    override fun buildAdapter(): SongAdapter {
        // The load is started before the adapter exists; updateSongs posts its adapter work to the
        // main looper, so it runs after this method has returned.
        loadAdapterData(page)
        return SongAdapter(this, this)
    }

    override fun loadAdapterData(page: Page) {
        // Going back to the first page re-enables paging, which a short page or an offline load
        // may have turned off.
        if (page.value == Constants.FIRST_PAGE) {
            existNewItems = true
        }
        if (!existNewItems) {
            return
        }
        val songInfoList =  musicManager.getPlayList(classInfo)
        // A playlist already held by the music manager is reused when it reaches this page.
        // Otherwise the page is fetched.
        if (songInfoList != null && songInfoList.size > (page.value - 1) * Constants.SONGS_ITEMS_PER_PAGE) {
            updateSongs(songInfoList)
        } else {
            // The cached playlist is dropped and the UI is armed for a fresh first Progress event
            // before loading.
            musicManager.resetSongs()
            requireInitialize = true
            loadNew()
        }
    }

    private fun loadNew() {
        if (NetworkManager.hasConnection(this)) {
            // Offline, songs come from the database copies saved by earlier server loads.
            initSongsFromServer(page)
        } else {
            initSongsFromDb()
        }
    }

    private fun initSongsFromServer(page: Page) {
        val languageId = preferencesManager.currentLanguageOrDefault

        val success = classesService.getClassTypeMusicList(classInfo, languageId, page.value) { responseFromServer ->
            if (responseFromServer is ServiceResponse.Success) {
                try {
                    val jsonObj = responseFromServer.result
                    // The server total is copied to the class and persisted, so that later
                    // Download All checks and the count label use it.
                    val songCount = jsonObj.getInt("total_count")
                    classInfo.songCount = songCount
                    classDBEntity?.let {
                        it.songCount = songCount
                        dbEntityService.saveEntity(it)
                    }
                    val jsonArray = jsonObj.optJSONArray("media") ?: JSONArray()
                    // A page shorter than the page size is taken as the last one, which stops
                    // further paging.
                    if (jsonArray.length() < Constants.SONGS_ITEMS_PER_PAGE) {
                        existNewItems = false
                    }

                    // A later page adds to the pages before it.
                    val songInfoList = LinkedList<SongInfo>(musicManager.getPlayList(classInfo).orEmpty()
                        .take((page.value - 1) * Constants.SONGS_ITEMS_PER_PAGE))
                    for (i in 0 until jsonArray.length()) {
                        val song = jsonArray.getJSONObject(i)
                        val songJson = song.toString()
                        // Songs that fail to parse are skipped; each parsed song is stored with
                        // its raw JSON so that initSongsFromDb can rebuild it without a network.
                        val songInfo = WrapperManager.wrap<SongInfo>(songJson)
                        if (songInfo != null) {
                            songInfo.classId = classInfo.id
                            songInfoList.add(songInfo)
                            dbEntityService.saveSong(songInfo, songJson)
                        }
                    }
                    // The merged list replaces the cached playlist, so the next call to
                    // loadAdapterData for an earlier page reuses it instead of fetching.
                    musicManager.initSongList(classInfo, songInfoList)
                    updateSongs(songInfoList)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showServerError()
                }
            } else if (responseFromServer is ServiceResponse.Error) {
                defaultErrorResponseHandle(responseFromServer, true)
            }
        }
        // A false return means the request was not sent, and the user gets the same server error
        // message.
        if (!success) {
            showServerError()
        }
    }

    private fun initSongsFromDb() {
        val songDbEntityList =  classInfo.id?.let { dbEntityService.getSongsByClass(it) } ?: emptyList()
        val songInfoList = LinkedList<SongInfo>()
        for (entity in songDbEntityList) {
            val songInfo = WrapperManager.wrap<SongInfo>(entity.json)
            if (songInfo != null) {
                songInfo.classId = classInfo.id
                songInfoList.add(songInfo)
            }
        }
        // The database holds everything stored for the class at once, so no further pages are
        // requested.
        existNewItems = false
        musicManager.initSongList(classInfo, songInfoList)
        updateSongs(songInfoList)
    }

    /**
     * Initialize songs to song list view.
     *
     * @param songInfoList - songs to show
     */
    private fun updateSongs(songInfoList: List<SongInfo>) {
        // Posting moves the view work to the main looper whichever thread delivered the songs, and
        // runs it after the current message finishes.
        Handler(Looper.getMainLooper()).post(object: Runnable {
            override fun run() {
                val songCountView = findViewById<TextView>(R.id.song_count)
                songCountView.text = classInfo.songCountTitle(this@SongsActivity)
                adapter.setItems(songInfoList)
                updateItemsContainer(songInfoList.isEmpty())
                // The receiver is registered only after the items are set, so incoming events can
                // be matched to rows.
                registerSongStateReceiver()
                updateDownloadAllButton()
            }
        })
    }

    /**
     * Setup bottom control panel for control player
     */
    private fun initPlayerButtons() {
        playButton = findViewById(R.id.buttonPlay)
        pauseButton = findViewById(R.id.buttonPause)
        prevButton = findViewById(R.id.prev_btn)
        nextButton = findViewById(R.id.next_btn)
        seekBar = findViewById(R.id.progress)

        prevButton.setOnClickListener { sendCommand(IntentHandler.Command.SKIP_TO_PREVIOUS) }
        nextButton.setOnClickListener { sendCommand(IntentHandler.Command.SKIP_TO_NEXT) }
        playButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // With no row selected, Play starts at the first song; an empty list does nothing.
                val currentPosition = if (adapter.selectedPosition == -1) {
                    if (adapter.isEmpty()) {
                        return//list is empty, cancel play
                    } else {
                        0
                    }
                } else {
                    adapter.selectedPosition
                }
                // A paused song is resumed where it stopped instead of being played from the
                // start.
                if (adapter.getItem(currentPosition).isPaused) {
                    sendResumeCommand()
                } else {
                    sendPlayCommand(currentPosition)
                }
            }
        })
        pauseButton.setOnClickListener { sendCommand(IntentHandler.Command.PAUSE) }
        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made by the Progress handler in the receiver come through with fromUser
                // false and are ignored here.
                if (!fromUser) {
                    return// ignore system seek
                }
                val currentPosition = getCurrentPosition() ?: return
                val songItem = adapter.getItem(currentPosition)
                // Dragging on a stopped song starts it before the seek is sent.
                if (!songItem.isPlaying && !songItem.isPaused) {
                    sendPlayCommand(currentPosition)
                }
                // calculate play position by progress bar
                val duration = songItem.info.duration  // seconds
                // This inverts the Progress mapping: 25 on a 200 s song gives 200 × 25 × 10 =
                // 50000 ms.
                val newPosition = duration.toLong() * progress * 10L  // milliseconds
                sendSeekToCommand(newPosition)
            }

            private fun getCurrentPosition(): Int? {
                return if (adapter.isEmpty()) {
                    null// list is empty; null position
                } else {
                    if (adapter.selectedPosition == -1) 0 else adapter.selectedPosition
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                getCurrentPosition()
                // Releasing the seek bar resumes playback at the new position.
                sendResumeCommand()
            }
        })
    }

    /**
     * Enable or disable next/prev buttons
     *
     * @param state - state from service
     */
    private fun refreshPrevNext(state: SongServiceEvent) {
        // The service reports whether the current track is first or last, and the matching button
        // shows its disabled image.
        prevButton.setImageResource(if (state.isFirst) R.drawable.prev_disabled else R.drawable.prev_btn_style)
        nextButton.setImageResource(if (state.isLast) R.drawable.next_disabled else R.drawable.next_btn_style)
    }

    override fun onClickPlay(v: View) {
        // The row's button tag holds its list position, and the click toggles among pause, resume
        // and play from the item's state.
        val position = v.tag as Int
        val item = adapter.getItem(position)
        if (item.isPlaying) {
            adapter.onStop(position)
            sendCommand(IntentHandler.Command.PAUSE)
        } else if (item.isPaused) {
            adapter.onResume(position)
            sendResumeCommand()
        } else {
            adapter.onPlay(position)
            sendPlayCommand(position)
        }
    }

    override fun onClickDownload(v: View) {
        // The parent of the download button is taken as the row view that contains the progress
        // bar.
        val position = v.tag as Int
        val item = adapter.getItem(position)
        val convertView = v.parent as View
        val songInfo = item.info
        val songId = songInfo.idLong
        val songDb = songId?.let { dbEntityService.getSongBy(songId) }
        // A stored record for the song is required; a null record throws here.
        songDb!!
        val progressBarView = convertView.findViewById<NumberProgressBar>(R.id.progress_bar)
        val filePath = songDb.getFilePathIfExist()
        // A path can be recorded while the file itself is gone; in that case the stale path is
        // cleared and the song is downloaded again.
        val fileExist = if(filePath != null) DownloadManager.isFileExist(filePath) else false
        if (filePath.isNullOrWhiteSpace() || !fileExist) {
            if(!fileExist) {
                songDb.setFilePathIfExist(null)
                dbEntityService.saveEntity(songDb)
            }
            // Setting the bar to 1 shows that the download has started before any bytes arrive.
            progressBarView.progress = 1
            downloadManager.download(this, songInfo, songDb, progressBarView, object : DownloadManager.IDownload {
                override fun onCompleteDownload(success: Boolean) {
                    // The completion callback may arrive off the main thread, so the row, record
                    // and buttons are updated through the main looper.
                    Handler(Looper.getMainLooper()).post(object : Runnable {//run in main thread
                        override fun run() {
                            item.isDownloaded = success
                            dbEntityService.saveEntity(songDb)
                            updateDownloadAllButton()
                            adapter.notifyDataSetChanged()
                            progressBarView.progress = 0
                        }
                    })
                }
            })
        } else {
            // A playing song is paused before its file is deleted, then play is sent again for the
            // same row, with no local file now recorded.
            val isPlaying = item.isPlaying
            if (isPlaying) {
                sendCommand(IntentHandler.Command.PAUSE)
            }
            File(filePath).delete()
            progressBarView.progress = 0
            songDb.setFilePathIfExist(null)
            dbEntityService.saveEntity(songDb)
            item.isDownloaded = false
            if (isPlaying) {
                sendPlayCommand(position)
            }
            updateDownloadAllButton()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Send command to Music Service
     */
    private fun sendCommand(command: IntentHandler.Command) {
        sendCommand(this, command)
    }

    /**
     * Send play command to Music Service
     *
     * @param position - position in songs list
     */
    private fun sendPlayCommand(position: Int) {
        val i = Intent(this, BackgroundAudioService::class.java)
        // The service receives the item's track position, not the list index, and playback
        // broadcasts report that same value, which the receiver maps back to a row.
        i.putExtra(BackgroundAudioService.EXTRA_POSITION, adapter.getItem(position).trackPosition)//song position
        // The class is sent along so the service knows which playlist to play.
        i.putExtra(ClassTypeInfo.KEY_BUNDLE, classInfo as? Parcelable)
        i.action = IntentHandler.Command.PLAY.fullCode
        Utils.startService(this, i)
    }

    /**
     * Send resume (unpause) command to Music Service
     */
    private fun sendResumeCommand() {
        sendCommand(IntentHandler.Command.RESUME)
    }

    /**
     * Send seek command to Music Service
     *
     * @param mSec - target play position
     */
    private fun sendSeekToCommand(mSec: Long) {
        // The target position in milliseconds goes in EXTRA_MSEC, and the action selects the seek
        // command.
        val intent = Intent(this, BackgroundAudioService::class.java)
        intent.putExtra(BackgroundAudioService.EXTRA_MSEC, mSec)
        intent.action = IntentHandler.Command.SEEK_TO.fullCode
        Utils.startService(this, intent)
    }

}
