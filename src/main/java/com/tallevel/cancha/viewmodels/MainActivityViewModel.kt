/*
 * Wraps a SavedStateHandle with untyped get, set and contains calls keyed by string, so values
 * survive process recreation as well as configuration changes.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import com.tallevel.grdroid.log.Log

/**
 * Retrieves and stores values kept in the [SavedStateHandle] of the activity.
 */
class MainActivityViewModel(private val mState: SavedStateHandle) : ViewModel() {

    /**
     * Returns null both for a missing key and for a stored null, and containsValue tells the two
     * apart.
     */
    fun retrieveValue(KEY: String): Any?{
        return mState.get<Any>(KEY)
    }

    /**
     * SavedStateHandle throws IllegalArgumentException for values of a type it cannot save.
     */
    fun saveNewValue(KEY: String, value: Any?){
        mState.set(KEY, value)
    }

    fun containsValue(KEY: String): Boolean{
        return mState.contains(KEY)
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "MainActivityViewModel"
    }
}
