/*
 * Callback interface through which a SongServiceEvent reaches onChanged.
 */
package com.nortetec.zumbastudent.manager

interface SongServiceStateChangedListener {
    fun onChanged(state: SongServiceEvent)
}
