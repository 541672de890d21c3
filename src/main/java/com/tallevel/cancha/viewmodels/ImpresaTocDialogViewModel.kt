/*
 * Retains the page list and the selected page and article positions for a table-of-contents
 * dialog. A nested factory carries all three into the constructor on first creation.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.grdroid.log.Log

/**
 * Unlike the other models, this list is non-null. The two positions are vars so the dialog can
 * update the selection and read it back after recreation, while the factory values only give the
 * starting selection.
 */
class ImpresaTocDialogViewModel(val listPaginas: List<ImpresaPagina>,
                                var pagePosition: Int, var articlePosition: Int) : ViewModel() {
    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    class Factory(private val listPaginas: List<ImpresaPagina>, private val pagePosition: Int,
                  private val articlePosition: Int) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != ImpresaTocDialogViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return ImpresaTocDialogViewModel(listPaginas, pagePosition, articlePosition) as T
        }

    }

    companion object {
        private const val TAG = "ImpresaTocDialogViewModel"
    }
}
