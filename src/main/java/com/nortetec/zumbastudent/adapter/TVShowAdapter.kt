/*
 * Shows TV shows two per row in a list adapter, pairing consecutive items into rows that
 * initVideos builds at construction and can rebuild later. getView inflates or reuses a row layout
 * and fills its two sections, hiding any section whose slot is null. Tapping a thumbnail or its
 * play button sends a pause command through SongsActivity and opens YouTubeVideoActivity with that
 * show. videoOpenListenerEnabled is cleared on the first open and nothing here sets it back, so a
 * later open needs the public flag set to true again. The rows are also exposed as a read-only
 * collection.
 */
package com.nortetec.zumbastudent.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.activity.YouTubeVideoActivity
import com.nortetec.zumbastudent.logic.tvshow.TVShowInfo
import com.nortetec.zumbastudent.manager.IntentHandler
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import java.util.LinkedList

class TVShowAdapter(private val context: Context, items: List<TVShowInfo?>) :
        ZumbiniAdapter<Pair<TVShowInfo?, TVShowInfo?>>() {
    private val lInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Row list; getItem indexes it, which walks the linked list in linear time.
     */
    private val videos = LinkedList<Pair<TVShowInfo?, TVShowInfo?>>()
    /**
     * One transformation shared by every thumbnail: 15dp rounded corners, not an oval.
     */
    private val transformation: Transformation = RoundedTransformationBuilder()
            .cornerRadiusDp(15f)
            .oval(false)
            .build()
    var videoOpenListenerEnabled: Boolean = true

    init {
        initVideos(items)
    }

    // Groups the shows two per row; the second slot is null for an odd count.
    fun initVideos(items: List<TVShowInfo?>) {
        // Cleared first so a repeated call replaces the rows instead of appending to them.
        videos.clear()

        // Example: 5 items give i = 0, 2, 4 and rows (0,1), (2,3), (4,null); an empty list gives
        // the range 0..-1, so no rows.
        for (i in 0..items.size - 1 step 2) {
            val item1 = items[i]
            // getOrNull returns null past the end instead of throwing on the last odd item.
            val item2 = items.getOrNull(i + 1)
            videos.add(Pair(item1, item2))
        }
    }

    override fun getCount(): Int = videos.size

    override fun getItem(position: Int): Pair<TVShowInfo?, TVShowInfo?> {
        return videos[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is rebound fully, since visibility is set on both branches below.
        val view = convertView ?: lInflater.inflate(R.layout.tv_show_item, parent, false)
        val tvShows = getItem(position)
        setupTVShowInfo(tvShows.first, view, R.id.section1)
        setupTVShowInfo(tvShows.second, view, R.id.section2)
        return view
    }

    private fun setupTVShowInfo(tvShow: TVShowInfo?, view: View, sectionId: Int) {
        val section = view.findViewById<View>(sectionId)
        if (tvShow == null) {
            // INVISIBLE rather than GONE keeps the empty slot's layout space.
            section.visibility = View.INVISIBLE
        } else {
            section.visibility = View.VISIBLE
            val title = section.findViewById<TextView>(R.id.title)
            title.text = tvShow.name
            val desc = section.findViewById<TextView>(R.id.description)
            desc.text = tvShow.getDurationInMinute()
            val videoView =  section.findViewById<ImageView>(R.id.video)
            val buttonView =  section.findViewById<ImageView>(R.id.play_btn)
            initVideoView(tvShow, videoView, buttonView)
        }
    }

    private fun initVideoView(tvShow: TVShowInfo, videoView: ImageView, buttonView: ImageView) {
        // Thumbnail taps go through the play button, so both reach the same open guard.
        videoView.setOnClickListener { buttonView.performClick() }
        buttonView.setOnClickListener { gotoVideoActivity(tvShow) }
        // A missing thumbnail chain yields a null URL; the placeholder covers loading.
        Picasso.with(context).load(tvShow.thumbnails?.image?.url)
                .placeholder(R.drawable.video_bg).transform(transformation).into(videoView)
    }

    private fun gotoVideoActivity(tvShow: TVShowInfo) {
        if (videoOpenListenerEnabled) {
            SongsActivity.sendCommand(context, IntentHandler.Command.PAUSE)
            // Cleared before starting the activity so a second quick tap does nothing.
            videoOpenListenerEnabled = false
            val intent = Intent(context, YouTubeVideoActivity::class.java)
            intent.putExtra(BaseActivity.ASSET_MODEL_KEY, tvShow)
            context.startActivity(intent)
        }
    }

    /**
     * Row ids are just positions, so they change if rows are rebuilt.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override val size: Int get() {
        return videos.size
    }

    override fun contains(element: Pair<TVShowInfo?, TVShowInfo?>): Boolean {
        return videos.contains(element)
    }

    override fun containsAll(elements: Collection<Pair<TVShowInfo?, TVShowInfo?>>): Boolean {
        return videos.containsAll(elements)
    }

    override fun iterator(): Iterator<Pair<TVShowInfo?, TVShowInfo?>> {
        return videos.iterator()
    }
}
