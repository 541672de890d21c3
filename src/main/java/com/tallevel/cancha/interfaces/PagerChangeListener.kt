/*
 * Callback contract that receives an ArticuloBase together with its integer position.
 */
package com.tallevel.cancha.interfaces

import com.tallevel.cancha.objects.ArticuloBase

interface PagerChangeListener {
    fun onPageChanged(articulo: ArticuloBase, position: Int)
}
