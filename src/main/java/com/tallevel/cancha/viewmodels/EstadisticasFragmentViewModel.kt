/*
 * Keeps the statistics screen's league id and title from its Factory, plus its open flags,
 * selected view and initial input, across configuration changes; onCleared only logs.
 */
package com.tallevel.cancha.viewmodels

import android.util.SparseBooleanArray
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log

class EstadisticasFragmentViewModel(
    val ligaId: String?,
    val title: String?
) : ViewModel() {
    var open: SparseBooleanArray? = null

    var selView = 0

    var initialInput: String? = null
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(
        private val ligaId: String?,
        private val title: String?
    ) : ViewModelProvider.Factory {
        /**
         * Any class other than EstadisticasFragmentViewModel throws IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == EstadisticasFragmentViewModel::class.java)
                EstadisticasFragmentViewModel(ligaId, title) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "EstadisticasFragmentViewModel"
    }
}
