/*
 * Orders Indexable items by index, breaking ties by position.
 */
package com.tallevel.cancha.utils

import com.tallevel.grdroid.objects.Indexable

class IncludesComparator : Comparator<Indexable> {
    override fun compare(li: Indexable, ri: Indexable): Int {
        val dif = li.index - ri.index
        return if (dif == 0) li.position - ri.position else dif
    }
}
