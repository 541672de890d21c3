/*
 * Stores the detail screen's launch data (section, article URL, list, key article, favourite flag,
 * trial id and article type) plus the current page in a ViewModel, so the paging state survives
 * configuration changes. The Factory forwards its eight arguments in constructor order, and the
 * ViewModel logs when created and when cleared.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.grdroid.log.Log

class DetailActivityViewModel(
    val idSeccion: Int,
    val articuloUrl: String?,
    val listArticulos: List<ArticuloBase?>?,
    val keyArticle: ArticuloBase?,
    val favorito: Boolean,
    val trialContentId: String?,
    var currentPage: Int,
    val tipoArticulo: Byte
) : ViewModel() {
    init {
        Log.d(TAG, "constructor")
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared")
    }

    /**
     * Factory arguments map one to one, by position, onto the constructor; any other requested
     * class throws IllegalArgumentException.
     */
    class Factory(
        private val idSeccion: Int,
        private val urlArticle: String?,
        private val mListArticulos: List<ArticuloBase?>?,
        private val mKeyArticle: ArticuloBase?,
        private val mFavorito: Boolean,
        private val mTrialContentId: String?,
        private val mCurrentPage: Int,
        private val mTipoArticulo: Byte
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return if (modelClass == DetailActivityViewModel::class.java)
                DetailActivityViewModel(
                    idSeccion, urlArticle, mListArticulos, mKeyArticle,
                    mFavorito, mTrialContentId, mCurrentPage, mTipoArticulo
                ) as T
            else
                throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    companion object {
        private const val TAG = "DetailViewModel"
    }
}
