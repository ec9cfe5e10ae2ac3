/*
 * Builds a NotificationCompat.Builder already filled from a media session, for the caller to
 * finish. The session's controller, when present, supplies the content intent and, if its metadata
 * has a description, the title, text, subtext and large icon. Every builder also gets a delete
 * intent and public visibility. The overloads differ only in how the channel id is chosen, falling
 * back to MEDIA_STYLE.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.media.session.MediaButtonReceiver

object MediaStyleHelper {

    private const val MEDIA_STYLE_CHANNEL_ID = "MEDIA_STYLE"

    fun from(context: Context, mediaSession: MediaSessionCompat, channelId: String = MEDIA_STYLE_CHANNEL_ID): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, channelId)
        val controller = mediaSession.controller
        // With no controller, only the delete intent and visibility are set.
        controller?.let { ictrl ->
            builder.setContentIntent(ictrl.sessionActivity)
            // Missing metadata or description leaves title, text, subtext and icon unset.
            ictrl.metadata?.description?.let { descript ->
                builder
                        .setContentTitle(descript.title)
                        .setContentText(descript.subtitle)
                        .setSubText(descript.description)
                        .setLargeIcon(descript.iconBitmap)
            }
        }
        // Dismissing the notification sends a media-button intent carrying ACTION_STOP.
        builder
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        return builder
    }

    /**
     * A null channel id takes the default-channel overload instead of being passed on.
     */
    fun fromOpt(context: Context, mediaSession: MediaSessionCompat, channelId: String? = null) = when(channelId) {
           null    -> from(context, mediaSession)
           else    -> from(context, mediaSession, channelId)
    }


    fun from(context: Context, compat: MediaSessionCompat): NotificationCompat.Builder {
        return MediaStyleHelper.from(context, compat, MEDIA_STYLE_CHANNEL_ID)
    }

}
