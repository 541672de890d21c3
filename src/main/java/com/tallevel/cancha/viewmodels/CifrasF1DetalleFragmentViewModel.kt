/*
 * Keeps the F1 result and toolbar title given to its Factory, plus the selected tab index, in a
 * ViewModel that outlives configuration changes; onCleared only logs.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.objects.F1Resultado
import com.tallevel.grdroid.log.Log

class CifrasF1DetalleFragmentViewModel(
    val resultado: F1Resultado?,
    val toolbarTitle: String?
) : ViewModel() {
    var selectedTab = 0

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Hands the result and title to the constructor; requesting any other ViewModel class throws
     * IllegalArgumentException.
     */
    class Factory(private val resultado: F1Resultado?, private val toolbarTitle: String?) :
        ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == CifrasF1DetalleFragmentViewModel::class.java)
                CifrasF1DetalleFragmentViewModel(resultado, toolbarTitle) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "CifrasF1DetalleFragmentViewModel"
    }
}
