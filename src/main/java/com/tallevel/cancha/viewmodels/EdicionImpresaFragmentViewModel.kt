/*
 * Keeps the print edition screen's suplemento flag, false by default, across configuration
 * changes; onCleared only logs.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import com.tallevel.grdroid.log.Log

class EdicionImpresaFragmentViewModel : ViewModel() {
    var suplemento = false
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "EdicionImpresaFragmentViewModel"
    }
}
