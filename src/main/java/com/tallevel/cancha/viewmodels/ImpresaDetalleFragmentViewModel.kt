/*
 * Keeps an ImpresaArticulo and an integer id for a detail fragment across configuration changes.
 * The nested factory copies both into the constructor when the provider first creates the model,
 * and neither can be replaced afterwards because both are read-only.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.grdroid.log.Log

class ImpresaDetalleFragmentViewModel(val articulo: ImpresaArticulo?, val id: Int) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(private val articulo: ImpresaArticulo?, private val id: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only this exact class is accepted, and any other type, including a subclass, throws
            // IllegalArgumentException, which is what lets the unchecked cast below hold.
            if (modelClass != ImpresaDetalleFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaDetalleFragmentViewModel(articulo, id) as T
        }
    }

    companion object {
        private const val TAG = "ImpresaDetalleFragmentViewModel"
    }
}
