// A plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), letting the app's code run.
package com.google.android.youtube.player

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * The player's view: a FrameLayout whose one child, a TextView, shows the id of the loaded video.
 */
class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), YouTubePlayer.Provider {

    private val videoView = TextView(context).apply { gravity = Gravity.CENTER }

    private val player = object : YouTubePlayer {
        override fun loadVideo(videoId: String?) {
            videoView.text = videoId
        }
    }

    init {
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Calls back at once: success with a player, or failure when the key is blank.
     */
    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        if (developerKey.isBlank()) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID)
        } else {
            listener.onInitializationSuccess(this, player, false)
        }
    }
}
