// A small working replacement for ThinDownloadManager (com.thin.downloadmanager), written for this app.
package com.thin.downloadmanager

/** Hears how a [DownloadRequest] goes; called on the main looper. */
interface DownloadStatusListenerV1 {
    fun onDownloadComplete(downloadRequest: DownloadRequest)

    /** [errorCode] is the HTTP status, or 0 when no answer came (I/O error or timeout). */
    fun onDownloadFailed(downloadRequest: DownloadRequest, errorCode: Int, errorMessage: String?)

    /** [progress] is the percentage done, 0 when the size is unknown. */
    fun onProgress(downloadRequest: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int)
}
