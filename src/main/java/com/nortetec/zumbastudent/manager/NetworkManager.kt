/*
 * Checks network connectivity and converts a JSON array to a list of strings. hasConnection reads
 * the active network from ConnectivityManager. isConnected adds a no-connection message when the
 * context is a BaseActivity. jsonArrayToList builds a list, tolerating a null array and stopping
 * at the first element that fails to read.
 */
package com.nortetec.zumbastudent.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.nortetec.zumbastudent.activity.BaseActivity

import java.util.LinkedList

import org.json.JSONArray

object NetworkManager {

    fun hasConnection(context: Context): Boolean {
        // A missing or unexpected service is treated as no connection.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
        return networkInfo?.isConnected ?: false
    }

    fun isConnected(context: Context): Boolean {
        return when {
            hasConnection(context) -> true
            // Only a BaseActivity gets the no-connection message; any other context just gets
            // false.
            context is BaseActivity -> {
                NotificationManager.showNoConnectionMessage(context)
                false
            }
            else -> false
        }
    }

    /**
     * Json array converter into list
     */
    fun jsonArrayToList(array: JSONArray?): List<String> {
        array?.let { _array ->
            val itemList = LinkedList<String>()
            // An exception stops the loop and keeps what was read: a failure at index 2 returns
            // the first two items.
            try {
                val itemCount = _array.length()
                for (i in 0 until itemCount) {
                    val item: String = _array.getString(i)
                    itemList.add(item)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return itemList
        }
        // A null array gives an empty list.
        return emptyList()
    }
}
