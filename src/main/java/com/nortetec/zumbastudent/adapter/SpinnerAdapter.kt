/*
 * Styles the spinner's text: the closed spinner shows small, dark, start-aligned text, and the
 * open list shows larger, pink, centred text. Both overrides restyle the TextView that
 * ArrayAdapter builds, so the layout resource passed in must have a TextView as its root.
 */
package com.nortetec.zumbastudent.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.nortetec.zumbastudent.R
import com.nortetec.zumbastudent.utils.utilGetColor

class SpinnerAdapter(context: Context, resource: Int, objects: Array<String>)
    : ArrayAdapter<String>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): TextView {
        return (super.getView(position, convertView, parent) as TextView).apply {
            // Sizes are in typographic points, not scaled pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PT, 7f)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setTextColor(context.utilGetColor(R.color.dark_black))
        }
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return (super.getDropDownView(position, convertView, parent) as TextView).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PT, 10f)
            gravity = Gravity.CENTER
            setTextColor(
                context.utilGetColor(R.color.pink)
            )
        }
    }
}
