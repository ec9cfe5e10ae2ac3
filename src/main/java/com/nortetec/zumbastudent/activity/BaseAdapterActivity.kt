/*
 * Base for list screens that page data into a LoadMoreListView with pull-to-refresh. initAdapter
 * must run after the layout is set. It wires up the lazily built adapter and a load-more listener
 * that shares this activity's page object. onRefresh resets that same page to the first one and
 * asks the subclass to load it.
 */
package com.nortetec.zumbastudent.activity

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.costum.android.widget.LoadMoreListView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.adapter.PullDownToRefreshAdapter
import com.nortetec.zumbastudent.adapter.ZumbiniAdapter
import com.nortetec.zumbastudent.logic.Page
import com.nortetec.zumbastudent.utils.Constants

abstract class BaseAdapterActivity<AdapterType : ZumbiniAdapter<E>, E : Any>
    : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, PullDownToRefreshAdapter.IAdapterLoad {

    protected val adapter: AdapterType by lazy {
        buildAdapter()
    }
    /**
     * Refresh and the load-more listener share this instance, so change its value rather than
     * assigning a new Page after initAdapter.
     */
    protected var page: Page = Page(Constants.FIRST_PAGE)
    protected var existNewItems = true
    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout

    lateinit var listView: LoadMoreListView
        protected set

    protected fun initAdapter() {
        mSwipeRefreshLayout = findViewById(R.id.refresh)
        mSwipeRefreshLayout.setOnRefreshListener(this)
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pink, R.color.green, R.color.blue)
        listView = findViewById(android.R.id.list)
        listView.adapter = adapter
        listView.setOnLoadMoreListener(PullDownToRefreshAdapter(page, adapter, listView, this))
    }

    // Swipe to refresh
    override fun onRefresh() {
        page.value = Constants.FIRST_PAGE
        mSwipeRefreshLayout.isRefreshing = true
        loadAdapterData(page)
        // The spinner is hidden after one second whether or not the load has finished.
        mSwipeRefreshLayout.postDelayed({
            mSwipeRefreshLayout.isRefreshing = false
        }, 1000L)
    }

    override fun updateItemsContainer(empty: Boolean) {
        findViewById<TextView>(R.id.empty_list)?.apply {
            visibility = if (empty) View.VISIBLE else View.GONE
            if (empty) {
                // The empty-list view shows its own hint as the message.
                text = hint
            }
        }
    }

    protected abstract fun buildAdapter(): AdapterType

    abstract override fun loadAdapterData(page: Page)
}
