/*
 * Indexable group of extra ArticuloBase items under an optional title.
 */
package com.tallevel.cancha.objects

import com.tallevel.grdroid.objects.Indexable

class Extras : Indexable() {
    var lstExtras: MutableList<ArticuloBase>? = null
    var titulo: String? = null
}
