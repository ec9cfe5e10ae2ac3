// A small working replacement for ThinDownloadManager (com.thin.downloadmanager), written for this app.
package com.thin.downloadmanager

/**
 * Timeout of each attempt and how often a failed download is tried again. Each retry
 * lengthens the timeout by [backoffMultiplier] times itself.
 */
class DefaultRetryPolicy(
    initialTimeoutMs: Int,
    internal val maxRetries: Int,
    private val backoffMultiplier: Float
) {
    internal var currentTimeoutMs = initialTimeoutMs
        private set

    internal fun backOff() {
        currentTimeoutMs += (currentTimeoutMs * backoffMultiplier).toInt()
    }
}
