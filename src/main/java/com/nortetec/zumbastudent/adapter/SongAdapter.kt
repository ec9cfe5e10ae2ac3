/*
 * Shows songs as rows, each with a name, a duration, a play/pause button, a download state and a
 * highlight when selected. setItems wraps each SongInfo in a SongItem keyed by its index in the
 * given list and reuses the earlier item's flags for the same index. When offline it drops songs
 * that are not downloaded, then rebuilds a lookup by track position. onPlay, onResume and onStop
 * rewrite the selection and playback flags of every item and redraw the list. Row clicks go to the
 * listener, and each clicked view carries its list position in its tag.
 */
package com.nortetec.zumbastudent.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.utils.setBackground
import com.nortetec.zumbastudent.utils.utilGetColor

class SongAdapter(private val activity: SongsActivity, private val itemClickListener: SongAdapter.OnItemClickListener) : ZumbiniAdapter<SongAdapter.SongItem>() {

    /**
     * Receives the clicked view, whose tag holds the row's list position.
     */
    interface OnItemClickListener {
        fun onClickPlay(v: View)

        fun onClickDownload(v: View)
    }

    private val lInflater: LayoutInflater
    private val playClickListener: View.OnClickListener

    private val downloadListener: View.OnClickListener

    /**
     * In display order; after offline filtering, a row's position can differ from its item's
     * trackPosition.
     */
    private var items = listOf<SongItem>()

    val selectedPosition: Int get() = items.indexOfFirst { it.isSelected }

    /**
     * Keyed by trackPosition, so lookups still work after filtering has removed rows.
     */
    private var itemsMap = mapOf<Int, SongItem>()

    /**
     * trackPosition is the song's index in the list passed to setItems, not its row in the view.
     */
    data class SongItem(
            val trackPosition: Int,
            val info: SongInfo,
            private val dbEntityService: DBEntityService,
            var isSelected: Boolean = false,
            var isPlaying: Boolean = false,
            var isPaused: Boolean = false,
            var isDownloaded: Boolean = false
    ) {

        // Runs on construction and on every copy, so each new item reads its download state from
        // the database.
        init {
            updateDownloaded()
        }

        // Has only two values: 100 when the song is downloaded and 0 otherwise.
        val progress get() = if (isDownloaded) 100 else 0

        fun updateDownloaded() {
            val songIdLong = info.idLong
            // A song without a numeric id counts as not downloaded.
            isDownloaded =
                    if (songIdLong != null)
                        dbEntityService.getSongBy(songIdLong)?.isDownloaded() ?: false
                    else false
        }
    }

    init {
        this.lInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        this.playClickListener = View.OnClickListener { v -> itemClickListener.onClickPlay(v) }
        this.downloadListener = View.OnClickListener { v -> itemClickListener.onClickDownload(v) }
    }

    /**
     * Example: onPlay(2) marks track 2 as selected and playing and clears both flags on every
     * other item; no item is left paused.
     */
    fun onPlay(trackPosition: Int) {
        items.forEach { item ->
            item.isSelected = trackPosition == item.trackPosition
            item.isPlaying = trackPosition == item.trackPosition
            item.isPaused = false
        }
        notifyDataSetChanged()
    }

    fun onResume(trackPosition: Int) {
        items.forEach { item ->
            item.isSelected = trackPosition == item.trackPosition
            item.isPlaying = trackPosition == item.trackPosition
            item.isPaused = false
        }
        notifyDataSetChanged()
    }

    /**
     * Example: onStop(2) keeps track 2 selected and marks it paused instead of playing; every
     * other item ends with all three flags false.
     */
    fun onStop(trackPosition: Int) {
        items.forEach { item ->
            item.isSelected = trackPosition == item.trackPosition
            item.isPlaying = false
            item.isPaused = trackPosition == item.trackPosition
        }
        notifyDataSetChanged()
    }

    fun setItems(items: List<SongInfo>) {
        val dbEntityService = activity.dbEntityService

        this.items = items.mapIndexed { index, song ->
            val oldItem = itemsMap[index]

            // Reusing the item at the same index keeps its selection and playback flags when the
            // list is refreshed.
            oldItem?.copy(info = song, dbEntityService = dbEntityService)
                    ?: SongItem(index, song, dbEntityService)
        }

        // When offline only downloaded songs remain, so row positions can skip track numbers.
        if (!NetworkManager.hasConnection(activity))
            this.items = this.items.filter { it.isDownloaded }

        itemsMap = this.items.map { it.trackPosition to it }.toMap()

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): SongItem {
        return items[position]
    }

    /**
     * Returns null when that track was filtered out or no item has that position.
     */
    fun getItemWithTrackPosition(trackPosition: Int): SongItem? {
        return itemsMap[trackPosition]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override val size: Int
        get() = items.size

    override fun contains(element: SongItem): Boolean {
        return items.contains(element)
    }

    override fun containsAll(elements: Collection<SongItem>): Boolean {
        return items.containsAll(elements)
    }

    override fun iterator(): Iterator<SongItem> {
        return items.iterator()
    }

    override fun getView(position: Int, viewToReuse: View?, parent: ViewGroup): View {
        // A reused row is rebound in full, so each attribute must be set for every item and not
        // only when it changes.
        val view = viewToReuse ?: lInflater.inflate(R.layout.song_item, parent, false)!!

        val item = getItem(position)

        val nameTitle = view.findViewById<TextView>(R.id.name_title)
        nameTitle.text = item.info.name

        val duration = view.findViewById<TextView>(R.id.duration)
        duration.text = item.info.durationString(activity)

        val playButton = view.findViewById<View>(R.id.play_btn)
        playButton.setBackgroundResource(if (item.isPlaying) R.drawable.song_pause_btn else R.drawable.song_play_btn)

        view.setBackgroundColor(
                activity.utilGetColor(if (item.isSelected) R.color.light_pink else R.color.white)
        )

        // Queries the database again on each bind, so a finished download shows up without calling
        // setItems again.
        updateDownloadButton(view, item)
        val downloadButton = view.findViewById<View>(R.id.download_btn)

        // The name, duration, play button and the row itself start playback, while the download
        // button starts a download; all five get the list position as their tag.
        arrayListOf(nameTitle, duration, playButton, view, downloadButton).forEach { v ->
            v.setOnClickListener(if (v == downloadButton) downloadListener else playClickListener)
            v.tag = position
        }

        return view
    }

    private fun updateDownloadButton(view: View, item: SongItem) {
        item.updateDownloaded()

        val downloadButton = view.findViewById<View>(R.id.download_btn)
        val downloadButtonResource = if (item.isDownloaded) R.drawable.download_green else R.drawable.download_grey
        activity.setBackground(downloadButton, downloadButtonResource)

        val progressBar = view.findViewById<NumberProgressBar>(R.id.progress_bar)

        progressBar.progress = item.progress
    }
}
