/*
 * A text view that always reports itself as focused and ignores losses of focus and of window
 * focus. Text behaviour that depends on focus, such as marquee scrolling, therefore keeps running.
 */
package com.nortetec.zumbastudent.activity.helper

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class ScrollingTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle) {

    // Only focus gains are passed on, so the view never drops its focused state
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect)
        }
    }

    /**
     * As with view focus, only window-focus gains reach the parent class.
     */
    override fun onWindowFocusChanged(focused: Boolean) {
        if (focused) {
            super.onWindowFocusChanged(focused)
        }
    }

    override fun isFocused(): Boolean {
        return true
    }
}
