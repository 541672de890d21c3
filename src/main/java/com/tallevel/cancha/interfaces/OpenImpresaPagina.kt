/*
 * Callback contract that receives an integer page position through onClickPage.
 */
package com.tallevel.cancha.interfaces

interface OpenImpresaPagina {
    fun onClickPage(position: Int)
}
