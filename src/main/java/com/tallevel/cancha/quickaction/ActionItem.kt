/*
 * Holds an action's id, title, icon and a sticky flag.
 */
package com.tallevel.cancha.quickaction

import android.graphics.drawable.Drawable

class ActionItem (
    var actionId: Int,
    var title: String?,
    var icon: Drawable?
) {
    var isSticky = false
}
