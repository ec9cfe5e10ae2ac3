/*
 * Loads an image URL into an ImageView with Picasso, showing the placeholder resource meanwhile;
 * without a connection it reads only from Picasso's cache.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.widget.ImageView

import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

object ImageManager {

    fun loadImage(context: Context, thumbnail: String, imageView: ImageView, preload: Int) {
        val result = Picasso.with(context).load(thumbnail)
        if (NetworkManager.hasConnection(context).not()) result.networkPolicy(NetworkPolicy.OFFLINE)
        result.apply {
            placeholder(preload)
            into(imageView)
        }
    }
}
