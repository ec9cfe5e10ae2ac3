/*
 * Downloads a song's file into the app's external cache and records the saved path on the song's
 * database entity. download builds a ThinDownloadManager request with a retry policy and a status
 * listener, and queues it only when NetworkManager reports a connection. The listener callbacks
 * switch to the UI thread, save the entity, update the progress bar and report to IDownload. A
 * requestCount in the companion, changed through updateRequestCount, sets the progress
 * notification's title and hides the notification once it reaches zero. The companion holds one
 * ThinDownloadManager queue shared by every call, so cancelAll drops requests from all callers.
 */
package com.nortetec.zumbastudent.manager.download

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import com.daimajia.numberprogressbar.NumberProgressBar
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.logic.SongInfo
import com.nortetec.zumbastudent.logic.dbentity.SongDBEntity
import com.nortetec.zumbastudent.logic.dbservice.DBEntityService
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.NotificationManager
import com.nortetec.zumbastudent.utils.SingletonHolder
import com.nortetec.zumbastudent.utils.Utils
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager
import java.io.File

/**
 * Built only through the SingletonHolder companion. The given context supplies the database
 * service and the cache directory.
 */
class DownloadManager private constructor(private val context: Context) {
    private val dbEntityService = DBEntityService.getInstance(context)
    /**
     * Kept so that a new failure toast first cancels the one still showing, rather than stacking
     * toasts.
     */
    var previousToast: Toast? = null

    fun download(
        activity: Activity,
        songInfo: SongInfo,
        songDBEntity: SongDBEntity,
        progressBar: NumberProgressBar,
        callback: IDownload
    ) {

        // get url and check is not null
        val url = songInfo.url
        // Each nested let stops silently on null. A missing url, an unparsable Uri or no external
        // cache directory means no request, no callback and no change to the count.
        url?.let {

            // parse url to get Uri.
            val uri = Uri.parse(it)
            uri?.let {

                // get Uri for writing new file
                val destinationUri = getDestinationUri(url)
                destinationUri?.let {

                    // build request
                    val autoRetryAttempts = 5
                    // These values go to DefaultRetryPolicy with a 20000 ms timeout: 5 attempts
                    // and a backoff multiplier of 3.
                    val retryBackoffMultiplier = 3f
                    val request = DownloadRequest(uri).setPriority(DownloadRequest.Priority.IMMEDIATE)
                        .setDeleteDestinationFileOnFailure(true)
                        .setRetryPolicy(
                            DefaultRetryPolicy(
                                20000,  // 20 secs
                                autoRetryAttempts,
                                retryBackoffMultiplier
                            )
                        )
                        .setDestinationURI(it).setStatusListener(object : DownloadStatusListenerV1 {
                            // Runs on the UI thread because it touches the progress bar. If
                            // setting the path or saving the entity throws, the callback gets
                            // false. The finally block hides the bar and decrements the count in
                            // both cases.
                            override fun onDownloadComplete(downloadRequest: DownloadRequest) {
                                activity.runOnUiThread {
                                    try {
                                        songDBEntity.setFilePathIfExist(destinationUri.path)
                                        dbEntityService.saveEntity(songDBEntity)
                                        callback.onCompleteDownload(true)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                        callback.onCompleteDownload(false)
                                    } finally {
                                        progressBar.visibility = View.INVISIBLE
                                        updateRequestCount(activity, false)
                                    }
                                }
                            }

                            override fun onDownloadFailed(
                                downloadRequest: DownloadRequest,
                                errorCode: Int,
                                errorMessage: String?
                            ) {
                                // Cancels any earlier toast before showing a new one. The entity's
                                // file path is then cleared and saved. The finally block resets
                                // the bar, reports false and decrements the count, even when the
                                // save throws.
                                activity.runOnUiThread {

                                    if (previousToast != null) {
                                        previousToast!!.cancel()
                                    }
                                    previousToast =
                                        Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT)
                                    previousToast!!.show()

                                    try {
                                        songDBEntity.setFilePathIfExist(null)
                                        dbEntityService.saveEntity(songDBEntity)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    } finally {
                                        progressBar.progress = 0
                                        progressBar.visibility = View.INVISIBLE
                                        callback.onCompleteDownload(false)
                                        updateRequestCount(activity, false)
                                    }
                                }
                            }

                            override fun onProgress(
                                downloadRequest: DownloadRequest,
                                totalBytes: Long,
                                downloadedBytes: Long,
                                progress: Int
                            ) {
                                activity.runOnUiThread(Runnable {
                                    // The bar is visible only for progress 1 to 99, so 0 and 100
                                    // hide it. Example: with the bar at 35, progress 40 is
                                    // applied. Progress 42 is skipped as not a multiple of 5, and
                                    // a repeated 40 is skipped as unchanged.
                                    val visibility = if (progress in 1..99) View.VISIBLE else View.INVISIBLE
                                    val previousProgress = progressBar.progress
                                    // only update the bar on changed multiples of 5
                                    if (previousProgress == progress || progress % 5 != 0) {
                                        return@Runnable
                                    }
                                    // Posting puts the view change on a later pass of the main
                                    // looper, not inside this runnable.
                                    Handler(Looper.getMainLooper()).post {
                                        progressBar.visibility = visibility
                                        progressBar.progress = progress
                                    }
                                })
                            }
                        })

                    // start download
                    if (NetworkManager.hasConnection(activity)) {
                        // The count rises only after the request is queued, so the decrement in
                        // the complete or failed callback balances it. Without a connection
                        // nothing is queued, and the callback is never called.
                        downloadManager.add(request)
                        updateRequestCount(activity, true)
                        // progressDisable suppresses the progress dialog. updateRequestCount sets
                        // it back to false once the count reaches zero. Cancelling the dialog
                        // cancels every queued download.
                        if (!progressDisable) {
                            NotificationManager.showProgress(activity, DialogInterface.OnCancelListener { cancelAll() })
                        }
                    } else {
                        NotificationManager.showNoConnectionToast(activity)
                    }
                    Log.e("TAG", "$requestCount")
                }
            }
        }
    }

    private fun getCacheDir(): File? {
        return context.externalCacheDir
    }

    /**
     * Names the file by the MD5 of the url, so the same url always maps to the same cache file.
     * Returns null when there is no external cache directory.
     */
    private fun getDestinationUri(url: String): Uri? {
        var uri: Uri? = null
        val cacheDir: File? = getCacheDir()
        cacheDir?.let {
            val name = Utils.md5(url)
            uri = Uri.parse(cacheDir.toString() + "/" + name)
        }
        return uri
    }

    /**
     * The count is clamped at zero. Example: a count of 1 decremented gives 0, which hides the
     * notification and re-enables the progress dialog. A count of 3 puts 3 into the
     * loading_songs_status title.
     */
    internal fun updateRequestCount(activity: Activity, add: Boolean) {
        requestCount += if (add) 1 else -1
        if (requestCount <= 0) {
            requestCount = 0
            NotificationManager.hide(activity)
            progressDisable = false
        } else {
            val message = activity.getString(R.string.loading_songs_status, requestCount)
            NotificationManager.updateNotificationTitle(activity, message)
        }
        Log.e("TAG", "$requestCount")
    }

    /**
     * The callback gets true only when a completed download's path was set on the entity and the
     * entity was saved.
     */
    interface IDownload {
        fun onCompleteDownload(success: Boolean)
    }

    companion object : SingletonHolder<DownloadManager, Context>(::DownloadManager) {
        var requestCount = 0
        private val downloadManager = ThinDownloadManager()
        var progressDisable = false
        /**
         * Does nothing when no requests are counted. Otherwise it cancels everything in the shared
         * queue and sets the count straight to zero, without going through updateRequestCount.
         */
        fun cancelAll() {
            if (requestCount <= 0) {
                return
            }
            downloadManager.cancelAll()
            requestCount = 0
        }

        /**
         * Returns false for an empty path, or for a path where no file exists.
         */
        fun isFileExist(filepath: String): Boolean {
            return !TextUtils.isEmpty(filepath) && File(filepath).exists()
        }
    }
}
