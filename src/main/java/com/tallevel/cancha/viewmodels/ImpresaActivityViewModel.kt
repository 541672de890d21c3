/*
 * Keeps the ImpresaSeccion an activity was opened with so it outlives configuration changes. A
 * nested factory passes the section, which may be null, into the constructor, and the var lets the
 * activity replace it later.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.grdroid.log.Log

class ImpresaActivityViewModel(var impresaSeccion: ImpresaSeccion?) : ViewModel() {

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared")
    }

    /**
     * The provider calls this factory only when it has no retained instance, so on later lookups
     * the section given here is ignored and the existing model is returned.
     */
    class Factory(private val impresaSeccion: ImpresaSeccion?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != ImpresaActivityViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaActivityViewModel(impresaSeccion) as T
        }
    }

    companion object {
        private const val TAG = "ImpresaActivityViewModel"
    }
}
