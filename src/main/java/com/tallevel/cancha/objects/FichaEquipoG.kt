/*
 * Serializable group holding a name, an integer type parsed by setType, and an untyped list of
 * child items.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.utilerias.Utilities
import java.io.Serializable

class FichaEquipoG : Serializable {
    var name: String? = null
    var type: Int = 0
    var childs: List<Any?>? = null

    /**
     * Stores 0 when Utilities.isNumeric rejects the text.
     */
    fun setType(type: String) {
        this.type = if (Utilities.isNumeric(type)) type.toInt() else 0
    }

    companion object {
        /**
         * Fixed id keeps Java serialization of this class stable across builds.
         */
        private const val serialVersionUID = 6192681907114278211L
    }
}
