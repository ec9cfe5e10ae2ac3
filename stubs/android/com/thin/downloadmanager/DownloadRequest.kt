// A small working replacement for ThinDownloadManager (com.thin.downloadmanager), written for this app.
package com.thin.downloadmanager

import android.net.Uri

/** One file to fetch from [uri] into the destination path; the setters chain. */
class DownloadRequest(internal val uri: Uri) {

    enum class Priority { IMMEDIATE }

    internal var priority = Priority.IMMEDIATE
    internal var deleteDestinationFileOnFailure = true
    internal var retryPolicy = DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 1, 1f)
    internal var destinationUri: Uri? = null
    internal var statusListener: DownloadStatusListenerV1? = null
    @Volatile
    internal var cancelled = false

    fun setPriority(priority: Priority) = apply { this.priority = priority }

    fun setDeleteDestinationFileOnFailure(delete: Boolean) = apply { deleteDestinationFileOnFailure = delete }

    fun setRetryPolicy(policy: DefaultRetryPolicy) = apply { retryPolicy = policy }

    /** The file to write; its path is used, so a bare path or a file:// Uri both work. */
    fun setDestinationURI(destination: Uri) = apply { destinationUri = destination }

    fun setStatusListener(listener: DownloadStatusListenerV1) = apply { statusListener = listener }

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 5000
    }
}
