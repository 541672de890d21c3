/*
 * Stores an ImpresaSeccion for a section fragment so it survives configuration changes. The
 * factory passes the section, possibly null, on first creation, and the var lets the fragment swap
 * it later.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.grdroid.log.Log

class ImpresaSeccionFragmentViewModel(var impresaSeccion: ImpresaSeccion?) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(private val impresaSeccion: ImpresaSeccion?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any class other than this exact one is rejected with IllegalArgumentException before
            // the cast.
            if (modelClass != ImpresaSeccionFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaSeccionFragmentViewModel(impresaSeccion) as T
        }
    }

    companion object {
        private const val TAG = "ImpresaSeccionFragmentViewModel"
    }
}
