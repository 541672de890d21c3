/*
 * Holds a list of ArticuloBase with a current index and section, depth, load and trial values for
 * a pager detail fragment. The nested factory passes all six into the constructor on first
 * creation. Afterwards only the list and index can change, the list through setLstArticulos or by
 * direct assignment.
 */
package com.tallevel.cancha.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.grdroid.log.Log

class PagerDetailFragmentViewModel(var listArticulos: List<ArticuloBase>?, var index: Int, val idSection: Int,
                                   val depthLevel: Int, val alreadyLoaded: Boolean, val trialContentId: String?) : ViewModel() {
    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared")
    }

    /**
     * Takes a MutableList but stores it in a List property, so reads through the model see it as
     * read-only, and passing null clears the list.
     */
    fun setLstArticulos(lstArticulos: MutableList<ArticuloBase>?) {
        listArticulos = lstArticulos
    }

    /**
     * These arguments are used only when no model is retained yet, so a later factory with a new
     * list leaves the existing list unchanged.
     */
    class Factory(private val mLstArticulos: MutableList<ArticuloBase>?,
                  private val mIndex: Int, private val mIdSection: Int,
                  private val mDepthLevel: Int, private val mAlreadyLoaded: Boolean,
                  private val mTrialContendId: String?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass != PagerDetailFragmentViewModel::class.java) {
                throw IllegalArgumentException("Unknown ViewModel class")
            }

            @Suppress("UNCHECKED_CAST")
            return PagerDetailFragmentViewModel(mLstArticulos, mIndex, mIdSection,
                    mDepthLevel, mAlreadyLoaded, mTrialContendId) as T
        }
    }

    companion object {
        private const val TAG = "PagerDetailFragmentViewModel"
    }
}
