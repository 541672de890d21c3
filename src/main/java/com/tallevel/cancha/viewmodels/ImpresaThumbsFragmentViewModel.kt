/*
 * Keeps a list of ImpresaPagina and a Float aspect value for a thumbnails fragment. The nested
 * factory forwards both to the constructor the first time the provider builds the model.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.grdroid.log.Log

/**
 * paginas may be null when the caller has none, and both properties are read-only, so a new list
 * needs a new model.
 */
class ImpresaThumbsFragmentViewModel(val paginas: List<ImpresaPagina>?, val aspect: Float) : ViewModel() {
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * A factory made with other pages or aspect has no effect on a model the provider already
     * retains.
     */
    class Factory(private val mPaginas: List<ImpresaPagina>?, private val mAspect: Float) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != ImpresaThumbsFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaThumbsFragmentViewModel(mPaginas, mAspect) as T
        }
    }

    companion object {
        private const val TAG = "ImpresaThumbsFragmentViewModel"
    }
}
