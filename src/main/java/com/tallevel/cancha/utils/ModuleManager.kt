/*
 * Holds module ids flagged free. Every listed id is stored false, and unknown ids default to
 * false, so isModuleFree returns false for any id.
 */
package com.tallevel.cancha.utils

import android.util.SparseBooleanArray

object ModuleManager {
    private const val MODULE_QUANTITY = 6

    private val modules: SparseBooleanArray


    init {
        modules = SparseBooleanArray(MODULE_QUANTITY)
        modules.put(8, false)
        modules.put(9, false)
        modules.put(12, false)
        modules.put(13, false)
        modules.put(14, false)
        modules.put(15, false)
    }

    fun isModuleFree(moduleId: Int): Boolean {
        return modules[moduleId, false]
    }


}
