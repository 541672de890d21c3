/*
 * Keeps a title and the fragment's expansion and date-selection state in memory. A nested factory
 * supplies only the title, and the other fields are set by the fragment.
 */
package com.tallevel.cancha.viewmodels

import android.util.SparseBooleanArray

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.grdroid.log.Log

import java.util.HashMap

/**
 * Handles variables that store the state of expansion of the fragment so they can be retrieved later.
 */
class MarcadoresFragmentViewModel(var title: String?) : ViewModel() {
    /**
     * Starts null and stays null until the fragment assigns a map, so readers must treat null as
     * no stored state. Like the fields below, it lives only in memory and is lost if the process
     * is killed.
     */
    var openLigas: HashMap<String, Boolean>? = null
    /**
     * Maps int keys to expanded flags; it is null until first assigned.
     */
    var openDetail: SparseBooleanArray? = null
    var selectedDate: String? = null
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * The title is used only when the provider creates a new instance.
     */
    class Factory(private val title: String?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != MarcadoresFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return MarcadoresFragmentViewModel(title) as T
        }
    }

    companion object {
        private const val TAG = "MarcadoresFragmentViewModel"
    }
}
