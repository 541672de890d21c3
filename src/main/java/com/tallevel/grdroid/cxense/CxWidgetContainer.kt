package com.tallevel.grdroid.cxense

import com.cxense.cxensesdk.model.WidgetItem

/**
 * Something that shows a Cxense widget: it names the widget and the page it is shown for, and
 * takes the widget's items when they arrive.
 */
interface CxWidgetContainer {
    /** How many items of the widget the container shows. */
    fun getMaxCxWidgets(): Int
    fun getWidgetId(): String?
    fun setWidgetId(widgetId: String?)
    fun getCannonicalUrl(): String?
    fun setCannonicalUrl(cannonicalUrl: String?)
    fun setLstCxWidget(lstCxWidget: List<WidgetItem>?)
}
