/*
 * Builds the rows of a list of class types and sends a tap on a row to the right screen. getView
 * inflates music_item once per position, fills the background image, lock icon and title, and
 * caches the row in views. A tap runs gotoSongsActivity, which checks login, registration and
 * connectivity. It then opens LoginActivity, SongsActivity or LockSongsActivity, or shows a
 * message.
 */
package com.nortetec.zumbastudent.adapter

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.activity.LockSongsActivity
import com.nortetec.zumbastudent.activity.LoginActivity
import com.nortetec.zumbastudent.activity.SongsActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.enums.ImageSizeType
import com.nortetec.zumbastudent.manager.ImageManager
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Constants
import com.nortetec.zumbastudent.utils.Utils
import java.net.HttpURLConnection
import java.util.LinkedList

class MusicAdapter(internal val context: BaseActivity, private val infos: LinkedList<ClassTypeInfo>) : ZumbiniAdapter<ClassTypeInfo>() {

    override fun iterator(): Iterator<ClassTypeInfo> {
        return infos.iterator()
    }

    internal val lInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Rows keyed by position; entries are only added, so the cache grows to one row for each
     * position shown.
     */
    internal val views = SparseArray<View>()
    /**
     * Same value as getCount, the number of entries in infos.
     */
    override val size: Int
        get() = count

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return infos.size
    }

    override fun getItem(position: Int): ClassTypeInfo {
        return infos[position]
    }

    override fun contains(element: ClassTypeInfo): Boolean {
        return infos.contains(element)
    }

    override fun containsAll(elements: Collection<ClassTypeInfo>): Boolean {
        return infos.containsAll(elements)
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        // A row built once is returned from the cache as is, and a recycled view that is another
        // position's cached row is not reused. A position's row is never rebuilt even if infos
        // changes.
        val sv = views.get(position)
        if (sv != null) return sv
        var v = view?.takeIf { views.indexOfValue(it) < 0 }
        if (v == null) {
            v = lInflater.inflate(R.layout.music_item, parent, false)
        }
        val item = getItem(position)
        val imageView = v.findViewById<ImageView>(R.id.image_background)
        // Without a thumbnail, or when getThumbnail gives null, no image is loaded here.
        if (item.isThumbnailExist) {
            item.getThumbnail(ImageSizeType.WIDTH_GREAT_HEIGHT_IN2)?.let {
                ImageManager.loadImage(context, it, imageView, R.drawable.music_bg)
            }
        }
        // The lock icon is shown exactly when the class is not registered.
        v.findViewById<View>(R.id.lock).visibility = if (item.isRegistered) View.GONE else View.VISIBLE

        val titleView = v.findViewById<TextView>(R.id.music_title)
        titleView.text = Utils.replaceNull(item.name)
        // The title and the image share one listener, bound to this position's item.
        val onClickListener = View.OnClickListener { gotoSongsActivity(item) }
        titleView.setOnClickListener(onClickListener)
        imageView.setOnClickListener(onClickListener)
        views.append(position, v)
        return v
    }

    internal fun gotoSongsActivity(info: ClassTypeInfo) {
        val classTypeId = info.id
        // A user who is not logged in never reaches the song screens. Online they go to
        // LoginActivity with the class id as an extra; offline they get a message.
        if (!context.preferencesManager.isLogged) {
            if (NetworkManager.hasConnection(context)) {
                val intent = Intent(context, LoginActivity::class.java)
                intent.putExtra(BaseActivity.CLASS_TYPE_ID_KEY, classTypeId)
                context.startActivity(intent)
            } else {
                NotificationManager.showMessage(context, context.getString(R.string.you_are_not_authorized))
            }
            return
        }
        val registered = info.isRegistered
        // Registered classes open SongsActivity and the others LockSongsActivity; the same intent
        // is used on every path below.
        val cls = if (registered) SongsActivity::class.java else LockSongsActivity::class.java
        val intent = Intent(context, cls)
        intent.putExtra(BaseActivity.MUSIC_KEY, info as Parcelable)

        if (NetworkManager.hasConnection(context)) {
            val language = context.preferencesManager.currentLanguageOrDefault
            // The response body is not read here. A 401 error logs the user out, and any other
            // result, success or error, opens the screen.
            ClassesService(context).getClassTypeMusicList(info, language, Constants.FIRST_PAGE) {
                if (it is ServiceResponse.Error && it.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    context.showUnauthorizedErrorAndLogout()
                } else context.startActivity(intent)
            }

        } else if (registered && classTypeId != null && context.dbEntityService.isClassSongsExist(classTypeId)) {
            // Offline, only a registered class whose songs are already stored opens. A registered
            // class with no stored songs, or any unregistered class, gets the disconnected
            // message.
            context.startActivity(intent)
        } else {
            NotificationManager.showMessage(context, context.getString(R.string.your_device_appears_to_be_disconnected_from_the_internet))
        }
    }
}
