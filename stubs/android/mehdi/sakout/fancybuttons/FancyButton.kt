// A small working replacement for FancyButtons (mehdi.sakout.fancybuttons), written for this app.
package mehdi.sakout.fancybuttons

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A rounded, clickable button showing an icon text (a font-icon character) beside its text. It
 * takes its focus colour while pressed or focused; its text and icon are white.
 */
class FancyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val iconView = TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.WHITE) }
    private val textView = TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.WHITE) }
    private var backgroundColor = 0
    private var focusBackgroundColor = 0
    private var radius = 0f

    init {
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        addView(iconView)
        addView(textView)
    }

    fun setText(text: String) {
        textView.text = text
    }

    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        updateBackground()
    }

    fun setFocusBackgroundColor(color: Int) {
        focusBackgroundColor = color
        updateBackground()
    }

    /** Text size in sp. */
    fun setTextSize(size: Int) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    /** Corner radius in px. */
    fun setRadius(radius: Int) {
        this.radius = radius.toFloat()
        updateBackground()
    }

    /** The icon, given as the text (a font-icon character) to show. */
    fun setIconResource(icon: String) {
        iconView.text = icon
    }

    /** Puts the icon before the text for [POSITION_LEFT], else after it. */
    fun setIconPosition(position: Int) {
        removeView(iconView)
        addView(iconView, if (position == POSITION_LEFT) 0 else 1)
    }

    /** Icon size in sp. */
    fun setFontIconSize(size: Int) {
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
    }

    private fun updateBackground() {
        fun shape(color: Int) = GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), shape(focusBackgroundColor))
            addState(intArrayOf(android.R.attr.state_focused), shape(focusBackgroundColor))
            addState(intArrayOf(), shape(backgroundColor))
        }
    }

    companion object {
        const val POSITION_LEFT = 1
    }
}
