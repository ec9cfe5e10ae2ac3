/*
 * Plays one YouTube video in a YouTubePlayerView. The player is initialized with the API key from
 * resources and with this activity as listener, then some nested views of the player layout are
 * hidden. On a fresh initialization the video id comes from the TVShowInfo extra under
 * BaseActivity.ASSET_MODEL_KEY. A failed initialization shows a dialog that closes the activity
 * when clicked.
 */
package com.nortetec.zumbastudent.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.tvshow.TVShowInfo
import com.nortetec.zumbastudent.manager.NotificationManager

class YouTubeVideoActivity: YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {

    private lateinit var youTubePlayerView: YouTubePlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video)
        initPlayer()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun initPlayer() {
        try {
            youTubePlayerView = findViewById(R.id.youtube_player_view)
            youTubePlayerView.initialize(getString(R.string.youtube_api_key), this)
            // Its own failures are caught inside and never reach the error dialog below.
            removeFromYoutubePlayer(youTubePlayerView)
        } catch (e: Exception) {
            showErrorMessage()
        }
    }

    /**
     * Walks down the view tree by child index, casting each step to ViewGroup, and hides the view
     * reached at the last index. An out-of-range index or a non-ViewGroup child throws, which ends
     * that walk.
     */
    @Suppress("SameParameterValue")
    private fun removeFromYoutubePlayer(youtubePlayer: ViewGroup) {
        var root: ViewGroup = youtubePlayer

        // Hide the view at a fixed child path inside the player layout
        try {
            val from = intArrayOf(0, 0, 5, 0, 1)
            for (i in from.indices) {
                root = root.getChildAt(from[i]) as ViewGroup
                if (i == from.size - 1) {
                    root.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Continue from the view reached above and hide another nested view
        try {
            // If the first walk stopped early, root is the last view it reached, so this path
            // starts from there instead.
            val from = intArrayOf(0, 0, 4, 0, 0, 3, 0, 1)
            for (i in from.indices) {
                root = root.getChildAt(from[i]) as ViewGroup
                if (i == from.size - 1) {
                    root.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showErrorMessage() {
        NotificationManager.showMessage(this, getString(R.string.notification),
                getString(R.string.unable_to_load_video), SweetAlertDialog.OnSweetClickListener { finish() })
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, result: YouTubeInitializationResult) {
        showErrorMessage()
    }

    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer?, wasRestored: Boolean) {
        if (player == null) return

        // A player restored from saved state is left as is, so the video loads only on a first
        // initialization. A missing extra leaves the player without a video.
        if (!wasRestored) {
            val tvShowInfo = intent.getParcelableExtra<TVShowInfo>(BaseActivity.ASSET_MODEL_KEY)
            if (tvShowInfo != null) {
                player.loadVideo(tvShowInfo.videoId)
            }
        }
    }
}
