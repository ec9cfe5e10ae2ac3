// A plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), letting the app's code run.
package com.google.android.youtube.player

/** Why a player could not be had. */
enum class YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
