/*
 * A bar built in code with three equal-width labels and a close label, hidden at first.
 * showOptionView fills the three labels from the timer or flash set, highlights the one at
 * selectedIndex and shows the bar. The click listener gets only the position tapped (1, 2 or 3) or
 * close, so the owner reads optionViewType to know what that position means. hideOptionView and
 * isShow only set and test visibility.
 */
package com.torrato.phonex.os11filter.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.torrato.phonex.os11filter.activity.TIMER_LEFT_TEXT

/**
 * Horizontal bar with three choices (timer or flash) and a close button; the selected choice is
 * highlighted.
 */
class OptionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class OPTION_VIEW_TYPE { OPTION_VIEW_TIMER, OPTION_VIEW_FLASH }

    interface OnOptionClick {
        fun onOption1Click()
        fun onOption2Click()
        fun onOption3Click()
        fun onCloseClick()
    }

    /**
     * Set by showOptionView and kept after hiding; it is null until the bar is first shown.
     */
    var optionViewType: OPTION_VIEW_TYPE? = null

    private var clickListener: OnOptionClick? = null
    /**
     * Built before init runs, so the three option cells come first in the row and the close cell
     * added in init comes last.
     */
    private val options = List(3) { addCell("") }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        options[0].setOnClickListener { clickListener?.onOption1Click() }
        options[1].setOnClickListener { clickListener?.onOption2Click() }
        options[2].setOnClickListener { clickListener?.onOption3Click() }
        addCell("X").setOnClickListener { clickListener?.onCloseClick() }
        visibility = View.GONE
    }

    fun setOnOptionClick(listener: OnOptionClick) {
        clickListener = listener
    }

    fun showOptionView(type: OPTION_VIEW_TYPE, selectedIndex: Int) {
        optionViewType = type
        // Both label sets need at least three entries, since labels[i] is read for i from 0 to 2.
        val labels = if (type == OPTION_VIEW_TYPE.OPTION_VIEW_TIMER) TIMER_LEFT_TEXT else FLASH_LABELS
        options.forEachIndexed { i, option ->
            option.text = labels[i]
            // A selectedIndex outside 0..2 leaves every cell white and unselected.
            option.isSelected = i == selectedIndex
            option.setTextColor(if (i == selectedIndex) HIGHLIGHT else Color.WHITE)
        }
        visibility = View.VISIBLE
    }

    fun hideOptionView() {
        visibility = View.GONE
    }

    fun isShow(): Boolean = visibility == View.VISIBLE

    /** Adds an evenly weighted, centred white label. */
    private fun addCell(label: String): TextView {
        val cell = TextView(context)
        cell.text = label
        cell.gravity = Gravity.CENTER
        cell.setTextColor(Color.WHITE)
        val padding = (12 * resources.displayMetrics.density).toInt()
        cell.setPadding(0, padding, 0, padding)
        // Width 0 with weight 1 splits the row evenly among all four cells.
        addView(cell, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return cell
    }

    companion object {
        private val FLASH_LABELS = arrayOf("Auto", "On", "Off")
        private val HIGHLIGHT = Color.parseColor("#FFD54F")
    }
}
