/*
 * Holds the error, grid and fecha strings, all nullable, initially null.
 */
package com.tallevel.grdroid.grid

class GRIDResponse {
    var error: String? = null
    var grid: String? = null
    var fecha: String? = null
}
