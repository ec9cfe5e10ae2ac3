/*
 * Both setSelection overloads compare the requested position with selectedItemPosition before
 * calling super, because after super the two always match. On a match the listener is called
 * directly, since the base spinner reports only changes.
 */
package com.nortetec.zumbastudent.component

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatSpinner

// Spinner that notifies its listener even when the already selected item is chosen again.
class MySpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
	: AppCompatSpinner(context, attrs, defStyle) {
	override fun setSelection(position: Int, animate: Boolean) {
		// Must be read before super, which updates selectedItemPosition.
		val sameSelected = position == selectedItemPosition
		super.setSelection(position, animate);
		if (sameSelected) {
			// With no listener set, nothing is called.
			onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId);
		}
	}

	override fun setSelection(position: Int) {
		val sameSelected = position == selectedItemPosition
		super.setSelection(position);
		if (sameSelected) {
			onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId);
		}
	}
}
