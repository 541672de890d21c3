/*
 * Audio article with an MP3 URL, using the generic detail layout.
 */
package com.tallevel.cancha.objects

import com.tallevel.cancha.R

class Audio : ArticuloBase() {
    var mp3Url: String? = null
    override val layoutId: Int get() {
        return R.layout.fragment_detail
    }
}
