// A plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), letting the app's code run.
package com.google.android.youtube.player

/** Plays videos by their YouTube id. */
interface YouTubePlayer {
    fun loadVideo(videoId: String?)

    /** Gives out players, see [YouTubePlayerView]. */
    interface Provider {
        fun initialize(developerKey: String, listener: OnInitializedListener)
    }

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider, player: YouTubePlayer?, wasRestored: Boolean)

        fun onInitializationFailure(provider: Provider, result: YouTubeInitializationResult)
    }
}
