// A small working replacement for LoadMoreListView (com.costum.android.widget), written for this app.
package com.costum.android.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.AbsListView
import android.widget.ListView

/**
 * A ListView that calls its [OnLoadMoreListener] when the user scrolls (drags or flings) the
 * last row into view, once until [onLoadMoreComplete] is called.
 */
class LoadMoreListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    private var onLoadMoreListener: OnLoadMoreListener? = null
    private var loading = false
    private var scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
    private var lastRowShown = false

    init {
        setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, state: Int) {
                scrollState = state
            }

            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                val shown = total > 0 && first + visible >= total
                val scrolledIn = shown && !lastRowShown
                lastRowShown = shown
                if (scrolledIn) loadMore()
            }
        })
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        onLoadMoreListener = listener
    }

    /** Ends the loading state, so reaching the last row loads more again. */
    fun onLoadMoreComplete() {
        loading = false
    }

    /** Called when the last row comes into view; only a user's scroll loads more. */
    private fun loadMore() {
        val listener = onLoadMoreListener ?: return
        if (loading || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return
        loading = true
        listener.onLoadMore()
    }
}
