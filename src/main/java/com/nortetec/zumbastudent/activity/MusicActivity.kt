/*
 * Shows a list of class types, loading them from the server when a connection exists and from
 * locally stored copies otherwise. buildAdapter starts the first load and hands the shared items
 * list to the adapter. loadAdapterData fills that list, mirrors each parsed server entry into
 * local storage and posts the adapter refresh to the main thread. The existNewItems flag stops
 * further loads after a short page or an offline load.
 */
package com.nortetec.zumbastudent.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.adapter.MusicAdapter
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.logic.Page
import com.nortetec.zumbastudent.logic.dbentity.ClassDBEntity
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import com.nortetec.zumbastudent.utils.Constants
import java.util.LinkedList

class MusicActivity : BaseAdapterActivity<MusicAdapter, ClassTypeInfo>() {

    private val service = ClassesService(this)
    /**
     * The adapter holds this same list, so it is changed in place and the adapter is then
     * notified.
     */
    private val items = LinkedList<ClassTypeInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.music)
        init()
    }

    private fun init() {
        initAdapter()
    }

    override fun buildAdapter(): MusicAdapter {
        // The refresh in loadAdapterData is posted to the main looper, so it runs after this
        // method returns the adapter.
        loadAdapterData(page)
        return MusicAdapter(this, items)
    }

    override fun onBackPressed() {
        val i = Intent(this, MenuActivity::class.java)
        // If MenuActivity is already in the task, the activities above it, including this one, are
        // finished.
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
    }

    override fun loadAdapterData(page: Page) {
        if (page.value == Constants.FIRST_PAGE) {
            items.clear()
            // Loading the first page turns paging back on, even after an earlier last page.
            existNewItems = true
        }
        if (!existNewItems) return
        if (NetworkManager.hasConnection(this)) {
            service.getClassesTypes(preferencesManager.currentLanguageOrDefault) { res ->
                if (res is ServiceResponse.Success) {
                    try {
                        val classes = res.result

                        if (page.value == Constants.FIRST_PAGE) {
                            // The cache is wiped only for the first page, so later pages add to
                            // it.
                            dbEntityService.deleteAllClasses()
                        }
                        // A page shorter than 100 entries is the last one
                        if (classes.length() < Constants.ITEMS_PER_PAGE) existNewItems = false

                        for (i in 0 until classes.length()) {
                            val jsonItem = classes.getJSONObject(i).toString()
                            val item = WrapperManager.wrap<ClassTypeInfo>(jsonItem)
                            item?.let {
                                items.add(item)
                                // The raw JSON is stored per item id and user email, and the
                                // offline branch parses it again. Entries that fail to wrap are
                                // neither shown nor stored.
                                dbEntityService.saveEntity(ClassDBEntity(item.id, preferencesManager.userEmail, jsonItem))
                            }
                        }
                        // The adapter and view updates are posted to the main looper so they run
                        // on the UI thread.
                        Handler(Looper.getMainLooper()).post {
                            adapter.notifyDataSetChanged()
                            updateItemsContainer(items.isEmpty())
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        showMessage(getString(R.string.can_t_recieve_data_from_server))
                    }
                } else if (res is ServiceResponse.Error) {
                    defaultErrorResponseHandle(res, true)
                }
            }
        }
        else {
            // Offline, the whole list is rebuilt from storage whatever the page, and paging is
            // then switched off.
            items.clear()
            val classes = dbEntityService.getClasses()

            for (dbItem in classes) {
                val jsonItem = dbItem.json
                val item = WrapperManager.wrap<ClassTypeInfo>(jsonItem)
                item?.let {
                    items.add(item)
                }
            }
            existNewItems = false
            Handler(Looper.getMainLooper()).post {
                adapter.notifyDataSetChanged()
                updateItemsContainer(items.isEmpty())
            }
        }
    }

}
