/*
 * Each added ActionItem becomes a text row in track, which sits inside a scroll view that is the
 * popup's content, so rows can be added before or after the listener is set. show measures the
 * rows and caps the popup's size before it opens below the anchor. A tap on a row sends the
 * listener the row's position and the item's actionId.
 */
package com.tallevel.cancha.quickaction

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

/**
 * Popup that lists its ActionItems beside an anchor view, vertically (orientation VERTICAL) or in
 * a row (HORIZONTAL). At most maxItems are visible at once; the rest scroll. Tapping an item
 * reports it to the listener and closes the popup unless the item is sticky.
 */
class QuickAction(private val context: Context, private val orientation: Int, private val maxItems: Int) {

    interface OnActionItemClickListener {
        fun onItemClick(source: QuickAction?, pos: Int, actionId: Int)
    }

    /**
     * The list index of an item equals the index of its row in track, because both are appended
     * together.
     */
    private val actionItems = ArrayList<ActionItem>()
    private var listener: OnActionItemClickListener? = null
    private val density = context.resources.displayMetrics.density
    private val track = LinearLayout(context).apply {
        // Any orientation value other than HORIZONTAL gives a vertical track, and likewise a
        // vertical ScrollView below.
        this.orientation = if (this@QuickAction.orientation == HORIZONTAL) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }
    private val scroller: ViewGroup = if (orientation == HORIZONTAL) HorizontalScrollView(context) else ScrollView(context)
    private val popup = PopupWindow(context)

    init {
        scroller.addView(track)
        popup.contentView = scroller
        popup.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popup.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Focusable and outside-touchable, so a tap outside the popup closes it.
        popup.isFocusable = true
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 4 * density
        })
        popup.elevation = 8 * density
    }

    fun addActionItem(action: ActionItem) {
        // pos is the count before adding, so the first item reports 0 and the third reports 2; it
        // is captured once for this row's click listener.
        val pos = actionItems.size
        actionItems.add(action)
        val padding = (12 * density).toInt()
        val item = TextView(context).apply {
            text = action.title
            setTextColor(Color.BLACK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding * 2, padding, padding * 2, padding)
            setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null)
            compoundDrawablePadding = padding
            setOnClickListener {
                listener?.onItemClick(this@QuickAction, pos, action.actionId)
                // A sticky item leaves the popup open, so further taps on other rows can follow.
                if (!action.isSticky) popup.dismiss()
            }
        }
        // Vertical rows fill the popup's width, so the whole row is tappable.
        val width = if (orientation == HORIZONTAL) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        track.addView(item, LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 until the item count.
     */
    fun getActionItem(index: Int): ActionItem {
        return actionItems[index]
    }

    fun setOnActionItemClickListener(listener: OnActionItemClickListener?) {
        this.listener = listener
    }

    fun show(anchor: View) {
        // With no items, nothing is shown.
        if (actionItems.isEmpty()) return
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        track.measure(unspecified, unspecified)
        // Past maxItems the popup keeps the size of maxItems rows and scrolls.
        if (maxItems > 0 && actionItems.size > maxItems) {
            // The cap uses the first row's size, e.g. rows 48 px high with maxItems 3 and 5 items
            // give a height of 144 px; it assumes that all rows share that size.
            val first = track.getChildAt(0)
            if (orientation == HORIZONTAL) {
                popup.width = first.measuredWidth * maxItems
            } else {
                popup.height = first.measuredHeight * maxItems
            }
        }
        popup.showAsDropDown(anchor)
    }

    companion object {
        /**
         * Values for the constructor's orientation argument.
         */
        const val HORIZONTAL = 0
        const val VERTICAL = 1
    }
}
