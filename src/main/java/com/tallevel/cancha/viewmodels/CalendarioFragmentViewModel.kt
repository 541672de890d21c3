/*
 * Holds the calendar screen's title and view state (year, month, positions, open flags) in a
 * ViewModel, so they survive configuration changes; the Factory supplies the title, since a
 * ViewModel with constructor arguments needs one.
 */
package com.tallevel.cancha.viewmodels

import android.util.SparseBooleanArray
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log

class CalendarioFragmentViewModel(
    var title: String?
) : ViewModel() {
    var year = 0
    var month = 0
    var fragmentState = 0
    var actualPosition = 0
    var open: SparseBooleanArray? = null

    var fragPosition: String? = null

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Creates only CalendarioFragmentViewModel; any other requested class throws
     * IllegalArgumentException, which keeps the unchecked cast valid.
     */
    class Factory(private val title: String?) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == CalendarioFragmentViewModel::class.java)
                CalendarioFragmentViewModel(title) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "CalendarioFragmentViewModel"
    }
}
