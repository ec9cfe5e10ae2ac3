// A plain stand-in for the YouTube Android Player API (com.google.android.youtube.player), letting the app's code run.
package com.google.android.youtube.player

import android.app.Activity

/** The activity a [YouTubePlayerView] lives in. */
open class YouTubeBaseActivity : Activity()
