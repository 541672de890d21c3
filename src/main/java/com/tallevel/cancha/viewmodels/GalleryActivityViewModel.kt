/*
 * Holds the gallery screen's galeria, rotation flag and current item index across configuration
 * changes. The Factory supplies the starting index, and currentItem is a var, so the position can
 * be updated afterwards.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.objects.Galeria
import com.tallevel.grdroid.log.Log

class GalleryActivityViewModel(
    var currentItem: Int,
    val galeria: Galeria?,
    val isRotateImage: Boolean
) : ViewModel() {
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(
        private val currentItem: Int,
        private val galeria: Galeria?,
        private val rotateImage: Boolean
    ) : ViewModelProvider.Factory {
        /**
         * Passes the index, gallery and rotation flag in order; other classes throw
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == GalleryActivityViewModel::class.java)
                GalleryActivityViewModel(currentItem, galeria, rotateImage) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "GalleryActivityViewModel"
    }
}
