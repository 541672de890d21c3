package com.tallevel.grdroid.interfaces

import android.app.Dialog

interface VerificarAccesoListener {
    /**
     * Hands over the paywall (cierre) dialog shown over the implementer, so it can dismiss it.
     */
    fun setDialogoCierre(dialog: Dialog?)
}
