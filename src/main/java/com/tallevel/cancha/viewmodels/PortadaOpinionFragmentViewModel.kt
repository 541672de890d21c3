/*
 * Takes a feed URL and a portada id at creation and carries header, article-list and timestamp
 * fields that the fragment fills in after loading. A recreated fragment can then reuse them
 * instead of starting empty.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Header
import com.tallevel.grdroid.log.Log

/**
 * Stores the header, articles and timestamp loaded from a feed so they can be retrieved later.
 */
class PortadaOpinionFragmentViewModel(val feedUrl: String?, val idPortada: Int) : ViewModel() {
    var header: Header? = null
    var listArticulos: MutableList<ArticuloBase>? = null
    /**
     * Starts at 0 and keeps that value until the fragment assigns one, just as header and
     * listArticulos start null.
     */
    var timeStamp: Long = 0

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * feedUrl and idPortada are fixed once the model exists, and a factory built with other values
     * does not change a retained instance.
     */
    class Factory(private val feedUrl: String?, private val idPortada: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != PortadaOpinionFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return PortadaOpinionFragmentViewModel(feedUrl, idPortada) as T
        }
    }

    companion object {
        private const val TAG = "PortadaOpinionFragmentViewModel"
    }
}
