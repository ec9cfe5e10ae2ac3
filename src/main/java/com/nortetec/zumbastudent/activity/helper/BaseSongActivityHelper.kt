/*
 * Fills a song screen's header from a ClassTypeInfo: title, song count, an optional banner image
 * and the player's visibility. With a connection the cover is fetched from the service, and the
 * response's api_cover value is written into the class JSON stored in the local database. Offline,
 * that stored JSON is parsed instead. Both paths end in initBanner, which posts the image work to
 * the main thread.
 */
package com.nortetec.zumbastudent.activity.helper

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.enums.ImageSizeType
import com.nortetec.zumbastudent.manager.ImageManager
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import org.json.JSONObject

object BaseSongActivityHelper {

    fun initClassInfo(context : BaseActivity, musicInfo : ClassTypeInfo, playerVisible: Boolean) {

        context.findViewById<TextView>(R.id.title).text = musicInfo.name
        context.findViewById<TextView>(R.id.song_count).text = musicInfo.songCountTitle(context)

        // With no thumbnail neither branch runs, so no request is made and the banner keeps
        // whatever the layout shows.
        if (musicInfo.isThumbnailExist) {
            if (NetworkManager.hasConnection(context)) {
                ClassesService(context).getClassTypeMusicCover(musicInfo, context.preferencesManager.currentLanguageOrDefault) {
                    when (it) {
                        is ServiceResponse.Success -> {
                            // Any failure in this block is caught and printed, and the banner is
                            // then not shown; this covers unparsable JSON, a null parse result, a
                            // class missing from the database and a null stored JSON.
                            try {
                                val json = it.result
                                val cover = (try {
                                    WrapperManager.moshi.adapter(ClassTypeInfo::class.java)?.fromJson(json.toString())
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                })!!
                                cover.copyCoverImages()
                                val classEntity = context.dbEntityService.getClassBy(cover.id!!)!!
                                val jsonObject = JSONObject(classEntity.json!!)
                                // Only api_cover is copied from the response; the rest of the
                                // stored JSON, which the offline branch parses, stays as it was.
                                jsonObject.put("api_cover", json.get("api_cover"))
                                classEntity.json = jsonObject.toString()
                                context.dbEntityService.saveEntity(classEntity)
                                initBanner(context, cover)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        is ServiceResponse.Error -> {
                            context.defaultErrorResponseHandle(it, false)
                        }
                    }
                }

            } else {
                // A null id, or a class with no stored JSON, leaves the banner unset and shows no
                // message.
                musicInfo.id?.let {
                    context.dbEntityService.getClassBy(it)?.json?.let {
                        (try {
                            WrapperManager.moshi.adapter(ClassTypeInfo::class.java)?.fromJson(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        })?.let {
                            it.copyCoverImages()
                            initBanner(context, it)
                        }
                    }
                }
            }
        }

        // This runs right after the request is started, so the player's visibility is set before
        // the cover arrives.
        context.findViewById<View>(R.id.player).visibility = if (playerVisible) View.VISIBLE else View.GONE
    }

    private fun initBanner(context: BaseActivity, ci: ClassTypeInfo) {
        // Posting to the main looper keeps the view work on the UI thread, whichever thread
        // delivers the service callback.
        Handler(Looper.getMainLooper()).post {
            val imageView = context.findViewById<ImageView>(R.id.banner)
            ci.getThumbnail(ImageSizeType.WIDTH_GREAT_HEIGHT)?.let {
                ImageManager.loadImage(context, it, imageView, R.drawable.music_bg)
                // MULTIPLY with grey 123 scales each colour channel to 123/255, about 48%, which
                // darkens the image. The filter is set only when a thumbnail URL was found.
                imageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY)
            }
        }
    }
}
