// A small working replacement for ThinDownloadManager (com.thin.downloadmanager), written for this app.
package com.thin.downloadmanager

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Downloads each added request over HTTP on a pool of worker threads, writing into the
 * destination file. Progress, completion and failure reach the listener through the main
 * looper. A failed attempt is tried again as the retry policy allows; after the last one the
 * file is deleted (when the request asks for it) and the failure is reported. A cancelled
 * request stops, leaves no file behind and reports nothing.
 */
class ThinDownloadManager {

    private val executor = Executors.newFixedThreadPool(THREADS) { runnable ->
        Thread(runnable, "ThinDownloadManager").apply { isDaemon = true }
    }
    private val requests = CopyOnWriteArrayList<DownloadRequest>()
    private var nextId = 1

    /** Queues [request]; returns its id in this manager. */
    @Synchronized
    fun add(request: DownloadRequest): Int {
        requests += request
        executor.execute {
            try {
                run(request)
            } finally {
                requests -= request
            }
        }
        return nextId++
    }

    /** Cancels every queued and running request. */
    fun cancelAll() {
        requests.forEach { it.cancelled = true }
        requests.clear()
    }

    private fun run(request: DownloadRequest) {
        val file = File(requireNotNull(request.destinationUri?.path) { "no destination" })
        val policy = request.retryPolicy
        var attempt = 0
        while (!request.cancelled) {
            val (code, message) = try {
                fetch(request, file, policy.currentTimeoutMs)
                if (request.cancelled) {
                    file.delete()
                } else {
                    post { request.statusListener?.onDownloadComplete(request) }
                }
                return
            } catch (e: HttpError) {
                e.code to e.message
            } catch (e: IOException) {
                0 to e.toString()
            }
            if (request.cancelled || attempt >= policy.maxRetries) {
                if (request.deleteDestinationFileOnFailure || request.cancelled) file.delete()
                if (!request.cancelled) post { request.statusListener?.onDownloadFailed(request, code, message) }
                return
            }
            attempt++
            policy.backOff()
        }
    }

    /** One attempt: streams the body into [file], reporting each new whole percentage. */
    private fun fetch(request: DownloadRequest, file: File, timeoutMs: Int) {
        val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            val code = connection.responseCode
            if (code !in 200..299) throw HttpError(code, connection.responseMessage)
            val total = connection.contentLengthLong
            file.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    var lastProgress = -1
                    while (!request.cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val progress = if (total > 0) (done * 100 / total).toInt() else 0
                        if (progress != lastProgress) {
                            lastProgress = progress
                            val downloaded = done
                            post { request.statusListener?.onProgress(request, total, downloaded, progress) }
                        }
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private class HttpError(val code: Int, message: String?) : IOException(message)

    private companion object {
        const val THREADS = 3
    }
}
