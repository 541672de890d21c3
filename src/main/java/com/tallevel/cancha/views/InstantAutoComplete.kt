/*
 * Autocomplete field that shows suggestions with no minimum text length and filters as soon as it
 * gains focus; each constructor needs a non-null context.
 */
package com.tallevel.cancha.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

class InstantAutoComplete : AppCompatAutoCompleteTextView {
    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    )

    override fun enoughToFilter(): Boolean {
        return true
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        if (filter != null && focused) {
            // Filters on the current text when the view gains focus, even if the text is empty,
            // because enoughToFilter always returns true. Skipped while filter is null.
            performFiltering(text, 0)
        }
    }
}
