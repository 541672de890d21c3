/*
 * Contract that takes an integer sort type and a descending flag.
 */
package com.tallevel.cancha.interfaces

interface SortableAdapter {
    fun sort(sortType: Int, desc: Boolean)
}
