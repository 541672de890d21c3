/*
 * Pages through the articles of one page of a print section in a ViewPager2, one
 * ImpresaDetalleFragment per article. The article list and a shared thumbnail URL are fixed in
 * init, and setOverScroll then pushes the current over-scroll to every fragment that
 * createFragment has registered and not yet seen destroyed.
 */
package com.tallevel.cancha.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tallevel.cancha.fragments.ImpresaDetalleFragment
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

class ImpresaDetallePagerAdapter(context: Context?, fragment: Fragment, seccionImpresa: ImpresaSeccion?, pageIndex: Int) :
    FragmentStateAdapter(fragment) {
    private val total: Int
    private var articulos: List<ImpresaArticulo?>
    private var overScroll = 0
    private val listeners: MutableList<OnOverScrollChangedListener>

    /**
     * Stores the amount so fragments created later start with it, then sends it to each fragment
     * currently registered.
     */
    fun setOverScroll(overScrollAmount: Int) {
        overScroll = overScrollAmount
        for (l in listeners) l.onOverScrollChanged(overScroll)
    }

    override fun createFragment(position: Int): Fragment {
        val f = ImpresaDetalleFragment.newInstance(articulos[position], position)
        f.setOverScroll(overScroll)
        // Each new fragment starts with the current over-scroll and is registered until it is
        // destroyed so later setOverScroll calls reach it too.
        val listener = f.getOverScrollListener()!!
        listeners.add(listener)
        f.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) listeners.remove(listener)
        })
        return f
    }

    override fun getItemCount(): Int {
        return total
    }

    companion object {
        /**
         * Shared by every instance: each constructor overwrites it with its pageIndex, so
         * setPosition only matters until the next adapter is built.
         */
        private var pagePosition = 0
        fun setPosition(position: Int) {
            // Negative positions are ignored and the previous value kept, e.g. setPosition(-1)
            // after 3 leaves 3.
            pagePosition = if (position < 0) pagePosition else position
        }
    }

    init {
        val seccion = seccionImpresa ?: ImpresaSeccion()
        pagePosition = pageIndex
        val paginas = if (!Utilities.isNullorEmptyList(seccion.paginas)) seccion.paginas!! else ArrayList()
        // Takes the selected page's articles when pagePosition is in range, none when there are no
        // pages, and otherwise the first page's; a page with null articles also yields an empty
        // list.
        articulos = when {
            paginas.size > pagePosition -> paginas[pagePosition].articulos
            paginas.size <= 0 -> ArrayList()
            else -> paginas[0].articulos
        } ?: ArrayList()
        total = articulos.size
        // Thumbnail width: a fraction of the screen depending on orientation and device type
        var w = Screen.getWidth(context!!)
        // Divisors are portrait phone 2, portrait tablet 4, landscape phone 4 and landscape tablet
        // 6, e.g. a 1200-pixel landscape tablet gives 200.
        w /= if (Screen.isPortrait(context)) if (Screen.isTablet(context)) 4 else 2 else if (Screen.isTablet(context)) 6 else 4
        // The fallback to page 0 above does not apply here, so an out-of-range pagePosition gives
        // a null URL.
        val url = if (paginas.size > pagePosition) paginas[pagePosition].interactivaUrl else null
        val thumbUrl = Utils.getTransformedURL(context, url, null, w, 0, null)
        for (thumb: Thumbnail? in articulos) {
            thumb?.thumbnailUrl = thumbUrl
        }
        listeners = ArrayList()
    }
}
