package com.nortetec.zumbastudent.adapter

import android.widget.BaseAdapter

/**
 * Base of the app's list adapters: a BaseAdapter that is also a read-only collection of its rows.
 * Subclasses keep size equal to getCount().
 */
abstract class ZumbiniAdapter<E> : BaseAdapter(), Collection<E>
