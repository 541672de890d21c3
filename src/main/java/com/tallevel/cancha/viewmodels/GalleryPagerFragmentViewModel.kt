/*
 * Keeps the pager screen's galeria and rotation flag, both given to the Factory, together with its
 * fullscreen and info display state, across configuration changes. Both state fields are vars that
 * the screen can change after creation, and onCleared only logs.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.objects.Galeria
import com.tallevel.grdroid.log.Log

class GalleryPagerFragmentViewModel(
    val galeria: Galeria?,
    val isRotateImage: Boolean
) : ViewModel() {
    /**
     * isFullscreen and infoState start at false and 7 (GalleryPagerFragment's INFO_STATE_VISIBLE:
     * thumbnails and caption shown) and outlive fragment recreation.
     */
    var isFullscreen = false

    var infoState = 7

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(
        private val galeria: Galeria?,
        private val rotateImage: Boolean
    ) : ViewModelProvider.Factory {

        /**
         * Passes galeria and the rotation flag to the constructor; other classes throw
         * IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == GalleryPagerFragmentViewModel::class.java)
                GalleryPagerFragmentViewModel(galeria, rotateImage) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "GalleryPagerFragmentViewModel"
    }
}
