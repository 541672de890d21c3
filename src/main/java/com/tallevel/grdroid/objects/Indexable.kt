package com.tallevel.grdroid.objects

import java.io.Serializable

/**
 * Clase Indexable
 * Contiene información para posicionar y mapear un objeto dentro de otro.
 */
open class Indexable : Serializable {

    /** Obtiene el índice del objeto.  */
    var index = 0

    /** Obtiene la posición del objeto.  */
    var position = 0
}
