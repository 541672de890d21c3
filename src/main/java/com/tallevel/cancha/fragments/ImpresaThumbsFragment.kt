/*
 * Shows a grid of page thumbnails, and tapping one records its position through
 * ImpresaSeccionFragment's setPosition and then triggers the activity's back navigation.
 * getInstance puts the page list and aspect on the new instance, and onCreateView hands them to a
 * ViewModel factory and reads them back. A ViewModelProvider builds a new ViewModel only when none
 * exists for this fragment, so after recreation the earlier list and aspect are read back instead
 * of the reset field defaults. The column count depends on orientation and tablet size, and the
 * first item spans a whole row.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.ImpresaThumbsAdapter
import com.tallevel.cancha.adapters.ImpresaThumbsAdapter.OnThumbClickListener
import com.tallevel.cancha.fragments.ImpresaSeccionFragment.Companion.setPosition
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.viewmodels.ImpresaThumbsFragmentViewModel
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

class ImpresaThumbsFragment : Fragment() {

    private var paginas: List<ImpresaPagina>? = null
    private var viewModel: ImpresaThumbsFragmentViewModel? = null
    /**
     * Default aspect, replaced only when getInstance gets a positive value.
     */
    private var aspect = 0.52395767f

    private val mOnThumbClickListener: OnThumbClickListener = object : OnThumbClickListener {
        override fun onThumbClick(pos: Int) {
            setPosition(pos)
            activity?.onBackPressed()
        }
    }

    private fun initViewModel() {
        // The factory is only used the first time, and later calls return the existing ViewModel
        // with its stored values.
        viewModel = ViewModelProvider(this, ImpresaThumbsFragmentViewModel.Factory(paginas, aspect))[ImpresaThumbsFragmentViewModel::class.java]
    }

    private fun restoreData() {
        // Must run after initViewModel, or the non-null assertion throws.
        paginas = viewModel!!.paginas
        aspect = viewModel!!.aspect
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val view = inflater.inflate(R.layout.fragment_impresa_thumbs, container, false)

        initViewModel()
        restoreData()

        val spansPortrait = 2
        val spansTablet = 2
        // Example: a portrait phone gets 2 columns, a landscape phone 4, a portrait tablet 2+2=4
        // and a landscape tablet 4+2=6.
        val baseSpanCount = if (Screen.isPortrait(ctx)) spansPortrait else spansPortrait * 2
        val tabletSpans = if (Screen.isTablet(ctx)) spansTablet else 0
        val gridSpanCount =  baseSpanCount + tabletSpans
        // A null or empty list reaches the adapter as null, and a non-empty list is copied into a
        // new ArrayList.
        val paginasAux = if (!Utilities.isNullorEmptyList(paginas)) ArrayList<ImpresaPagina>(paginas!!) else null
        val layoutManager = GridLayoutManager(ctx, gridSpanCount, RecyclerView.VERTICAL, false)

        // The first item spans the whole row
        layoutManager.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // On a landscape tablet, position 0 takes all 6 columns and every other item takes
                // 1.
                return if ( 0 == position) gridSpanCount else 1
            }
        }

        val rcyMain = view.findViewById<RecyclerView>(R.id.ImpresaThumbs_rcy_thumbnails)

        rcyMain.setLayoutManager(layoutManager)

        // tabletSpans + 2 is 4 on tablets and 2 otherwise.
        val adapter = ImpresaThumbsAdapter(inflater, paginasAux, mOnThumbClickListener, aspect, tabletSpans + 2, gridSpanCount)

        rcyMain.adapter = adapter

        return view
    }

    companion object {
        const val TAG = "ImpresaThumbs"
        const val KEY = "Impresa_thumb_data"

        fun getInstance(lstPaginas: List<ImpresaPagina>?, aspect: Float): ImpresaThumbsFragment {
            val instance = ImpresaThumbsFragment()

            instance.paginas = lstPaginas

            // A zero or negative aspect keeps the default.
            if (aspect > 0) {
                instance.aspect = aspect
            }

            return instance
        }
    }
}
