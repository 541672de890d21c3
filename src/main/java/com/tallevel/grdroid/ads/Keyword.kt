package com.tallevel.grdroid.ads

import java.io.Serializable

/**
 * One custom keyword (key and value) sent with a Xandr/Nexus ad request.
 */
data class Keyword(
    var key: String? = null,
    var value: String? = null
) : Serializable
