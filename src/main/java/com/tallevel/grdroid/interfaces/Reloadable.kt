/*
 * Contract for a screen or component that can load its content again.
 */
package com.tallevel.grdroid.interfaces

interface Reloadable {
    fun reload()
}
