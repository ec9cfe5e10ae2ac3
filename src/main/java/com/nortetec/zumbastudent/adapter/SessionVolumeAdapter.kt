/*
 * Fills a spinner with class types fetched from the classes service and copies the chosen name
 * into a companion text view. On construction it requests the types in the current language and
 * parses each JSON entry into a ClassTypeInfo. Each parsed entry goes into items, and its name
 * goes into a parallel list of labels. The spinner adapter and selection listener are then
 * installed on the main thread. Tapping the text view opens the spinner, and selectedValue maps
 * the spinner position back into items.
 */
package com.nortetec.zumbastudent.adapter

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.activity.BaseActivity
import com.nortetec.zumbastudent.logic.ClassTypeInfo
import com.nortetec.zumbastudent.manager.NetworkManager
import com.nortetec.zumbastudent.manager.WrapperManager
import com.nortetec.zumbastudent.service.ClassesService
import com.nortetec.zumbastudent.service.ServiceResponse
import java.util.LinkedList

class SessionVolumeAdapter(internal val context: BaseActivity, private val classesService: ClassesService, internal val spinner: Spinner, internal val textView: TextView) {

    /**
     * Holds only the entries that parsed, in the same order as the spinner's labels, so a spinner
     * position indexes this list directly.
     */
    internal val items = LinkedList<ClassTypeInfo>()

    /**
     * Valid only once the list has loaded and a row is selected; the position is read fresh on
     * each call.
     */
    val selectedValue: ClassTypeInfo
        get() = items[spinner.selectedItemPosition]

    init {
        initSessionSpinner()
        this.textView.onFocusChangeListener = context
        this.textView.setOnClickListener { spinner.performClick() }
    }

    private fun initSessionSpinner(): Spinner {
        val values = ArrayList<String>()

        // With no connection nothing is requested, and the spinner keeps whatever adapter it
        // already had.
        if (NetworkManager.isConnected(context)) {
            val canRun = classesService.getClassesTypes(context.preferencesManager.currentLanguageOrDefault) { result ->
                if (result is ServiceResponse.Success) {
                    // Cleared before refilling so that a repeated response does not append
                    // duplicate entries.
                    items.clear()
                    val classStatusResults = result.result
                    try {
                        for (i in 0..classStatusResults.length() - 1) {
                            val sessionVolumeJson = classStatusResults.getJSONObject(i).toString()
                            // A bad entry is logged and skipped, so it does not stop the rest of
                            // the list from loading.
                            val sessionVolume = try {
                                WrapperManager.moshi.adapter(ClassTypeInfo::class.java)?.fromJson(sessionVolumeJson)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                            if (sessionVolume != null) {
                                items.add(sessionVolume)
                                values.add(sessionVolume.name ?: "")
                            }
                        }
                        // Posted to the main looper so the spinner is only touched on the UI
                        // thread, whatever thread delivers the response.
                        Handler(Looper.getMainLooper()).post {

                            val adapter = SpinnerAdapter(context, R.layout.drop_down_item, values.toTypedArray())

                            spinner.adapter = adapter

                            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                // The first callback comes from setting the adapter, not from the user
                                private var first = true
                                // Example: setting the adapter fires position 0 while first is
                                // true, so the text stays unchanged; a later user pick of position
                                // 2 writes values[2].
                                override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                                    if (!first)
                                        textView.text = values[i]
                                    first = false
                                }

                                override fun onNothingSelected(adapterView: AdapterView<*>) {

                                }
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else if (result is ServiceResponse.Error) {
                    context.defaultErrorResponseHandle(result, showError = true)
                }
            }

            // A false result means the request was not started, so the user sees a message instead
            // of a silently empty spinner.
            if (!canRun)
                context.showMessage(context.getString(R.string.can_t_recieve_data_from_server))
        }

        return spinner
    }

}
