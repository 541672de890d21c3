/*
 * Keeps the player card screen's team name and URL across configuration changes; both come from
 * the Factory, since the ViewModel takes constructor arguments.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log

class FichaJugadorFragmentViewModel(
    val teamName: String?,
    val url: String?
) : ViewModel() {

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(
        private val teamName: String?,
        private val url: String?
    ) : ViewModelProvider.Factory {
        /**
         * Other ViewModel classes throw IllegalArgumentException.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == FichaJugadorFragmentViewModel::class.java)
                FichaJugadorFragmentViewModel(teamName, url) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "FichaJugadorFragmentViewModel"
    }
}
