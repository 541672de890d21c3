/*
 * Retains an ImpresaSeccion together with an index for a pager fragment. A nested factory supplies
 * the section and the starting index the first time the provider builds the model.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.grdroid.log.Log

/**
 * index is a var, so the fragment can record the current position here and get it back after
 * recreation, while the factory value only seeds it.
 */
class ImpresaDetallePagerFragmentViewModel(val seccion: ImpresaSeccion?, var index: Int) : ViewModel() {
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(private val mSeccion: ImpresaSeccion?, private val mIndex: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // An exact class match is required, so requesting a subclass also throws.
            if (modelClass != ImpresaDetallePagerFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaDetallePagerFragmentViewModel(mSeccion, mIndex) as T
        }

    }

    companion object {
        private const val TAG = "ImpresaDetallePagerFragmentViewModel"
    }
}
