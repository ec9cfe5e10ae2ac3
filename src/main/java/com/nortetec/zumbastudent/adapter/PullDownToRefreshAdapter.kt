/*
 * Handles a list's load-more request by fetching the next page off the main thread and then
 * refreshing the list. onLoadMore starts a LoadDataTask, whose background step passes the value of
 * page.inc() to the callback's loadAdapterData. Afterwards, on the main thread, the adapter is
 * notified if there is one, and the list's loading state is ended.
 */
package com.nortetec.zumbastudent.adapter

import android.os.AsyncTask
import android.widget.BaseAdapter
import com.costum.android.widget.LoadMoreListView
import com.nortetec.zumbastudent.logic.Page

class PullDownToRefreshAdapter(private val page: Page, private val adapter: BaseAdapter?, private val listView: LoadMoreListView, private val callback: PullDownToRefreshAdapter.IAdapterLoad) : LoadMoreListView.OnLoadMoreListener {
    interface IAdapterLoad {
        fun loadAdapterData(page: Page)
        fun updateItemsContainer(empty: Boolean)
    }

    override fun onLoadMore() {
        LoadDataTask(this).execute()
    }

    companion object {
        class LoadDataTask(private val pullDownToRefreshAdapter: PullDownToRefreshAdapter) : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                if (isCancelled) return null
                pullDownToRefreshAdapter.callback.loadAdapterData(pullDownToRefreshAdapter.page.inc())
                return null
            }

            override fun onPostExecute(result: Void?) {
                val adapter = pullDownToRefreshAdapter.adapter
                if (adapter != null) {
                    adapter.notifyDataSetChanged()
                }
                pullDownToRefreshAdapter.listView.onLoadMoreComplete()
                super.onPostExecute(result)
            }

            /**
             * A cancelled task still ends the list's loading state, so the list is not left
             * waiting for a load that never finishes.
             */
            override fun onCancelled() {
                pullDownToRefreshAdapter.listView.onLoadMoreComplete()
            }
        }
    }

}
