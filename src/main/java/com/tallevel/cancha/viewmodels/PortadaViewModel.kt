/*
 * Holds one front page's id, URL and save-to-database flag, along with its loaded article list and
 * the checksum and timestamp values kept with it, so they outlive configuration changes. The
 * nested Factory carries the three constructor values into the model, because ViewModelProvider
 * cannot pass arguments by itself.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.grdroid.log.Log

class PortadaViewModel(val idPortada: Int, val urlPortada: String?, private val mAllowSavetoDB: Boolean) : ViewModel() {

    companion object {
        private const val TAG = "PortadaViewModel"
    }

    var articlesList: List<ArticuloBase>? = null
        private set
    var checksum: String? = null
    var checksumTemp: String? = null
    var timeStamp: Long = 0

    fun getallowSaveToDB(): Boolean {
        return mAllowSavetoDB
    }

    public override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    fun setArticlestList(newArticleList: List<ArticuloBase>?) {
        articlesList = newArticleList
    }

    class Factory(
        private val mIdPortada: Int,
        private val mPortadaUrl: String?,
        private val mSaveToDB: Boolean
    ) :
        ViewModelProvider.Factory {
        /**
         * Only an exact PortadaViewModel class request is served, so the unchecked cast matches
         * the requested type; any other class, even a subclass or superclass, falls through to the
         * exception.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == PortadaViewModel::class.java) {
                @Suppress("UNCHECKED_CAST")
                return PortadaViewModel(mIdPortada, mPortadaUrl, mSaveToDB) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
