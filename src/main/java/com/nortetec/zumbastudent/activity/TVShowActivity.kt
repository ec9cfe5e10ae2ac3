/*
 * Shows a paged list of TV show videos. The base adapter activity builds a TVShowAdapter over the
 * shared videos list and calls loadAdapterData for each page. Each page is fetched from
 * TvShowService, parsed with Moshi, appended to videos, and redrawn on the main thread. The
 * existNewItems flag stops further requests once a short page has arrived.
 */
package com.nortetec.zumbastudent.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.adapter.PullDownToRefreshAdapter
import com.nortetec.zumbastudent.adapter.TVShowAdapter
import com.nortetec.zumbastudent.logic.Page
import com.nortetec.zumbastudent.logic.tvshow.TVShowInfo
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.service.TvShowService
import com.nortetec.zumbastudent.utils.Constants
import java.util.LinkedList

class TVShowActivity: BaseAdapterActivity<TVShowAdapter, Pair<TVShowInfo?, TVShowInfo?>>(),
    SwipeRefreshLayout.OnRefreshListener, PullDownToRefreshAdapter.IAdapterLoad {

    private val tvShowService = TvShowService(this)
    /**
     * The same list instance is handed to the adapter, so items appended here are what it shows
     * after initVideos.
     */
    val videos = LinkedList<TVShowInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_show)
        init()
    }

    override fun onResume() {
        super.onResume()
        // Set back to true on every resume, so the adapter's video-open listener is active again
        // after returning to this screen.
        adapter.videoOpenListenerEnabled = true
    }

    private fun init() {
        initAdapter()
    }

    override fun buildAdapter(): TVShowAdapter {
        // Loading starts before the adapter exists. The adapter field is read only inside the
        // posted block of the response callback.
        loadAdapterData(page)
        return TVShowAdapter(this, videos)
    }

    override fun loadAdapterData(page: Page) {
        // A first-page load restarts paging: old items are dropped and existNewItems is reset, so
        // a refresh can fetch again after the end was reached.
        if (page.value == Constants.FIRST_PAGE) {
            videos.clear()
            existNewItems = true
        }
        if (!existNewItems) return

        if (NetworkManager.isConnected(this)) {
            val success = tvShowService.getVideos(page.value, preferencesManager.currentLanguageOrDefault) { response ->
                if (response is ServiceResponse.Success) {
                    try {
                        val array = response.result
                        // A page shorter than ITEMS_PER_PAGE is taken as the last one. For
                        // example, 4 items against a larger page size sets existNewItems to false,
                        // so later pages stop at the guard above without a request.
                        if (array.length() < Constants.ITEMS_PER_PAGE) {
                            existNewItems = false
                        }
                        for (i in 0 until array.length()) {
                            val json = array.getJSONObject(i).toString()
                            var info: TVShowInfo? = null
                            try {
                                // Each item is parsed on its own, so a malformed entry is logged
                                // and skipped while the rest of the page is still added.
                                info = WrapperManager.moshi.adapter(TVShowInfo::class.java).fromJson(json)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (info != null) {
                                videos.add(info)
                            }
                        }
                        Handler(Looper.getMainLooper()).post {
                            adapter.initVideos(videos)
                            adapter.notifyDataSetChanged()
                            updateItemsContainer(videos.isEmpty())
                        }

                    } catch (e: Exception) {
                        showMessage(getString(R.string.can_t_recieve_data_from_server))
                    }
                } else if (response is ServiceResponse.Error) {
                    defaultErrorResponseHandle(response, true)
                }
            }

            if (!success) {
                showMessage(getString(R.string.can_t_recieve_data_from_server))
            }
        } else {
            // Offline, no request is made and the empty-state view reflects whatever is already
            // loaded.
            updateItemsContainer(videos.isEmpty())
        }
    }

}
