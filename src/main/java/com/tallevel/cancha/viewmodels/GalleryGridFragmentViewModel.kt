/*
 * Keeps the galeria shown by the grid screen across configuration changes; it is passed in through
 * the Factory, and onCleared only logs.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.objects.Galeria
import com.tallevel.grdroid.log.Log

class GalleryGridFragmentViewModel(val galeria: Galeria?) :
    ViewModel() {
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(private val galeria: Galeria?) : ViewModelProvider.Factory {
        /**
         * Only GalleryGridFragmentViewModel can be created; other classes throw
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == GalleryGridFragmentViewModel::class.java)
                GalleryGridFragmentViewModel(galeria) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "GalleryGridFragmentViewModel"
    }
}
