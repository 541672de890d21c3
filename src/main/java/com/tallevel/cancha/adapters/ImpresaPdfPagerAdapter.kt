/*
 * Pages through the PDF pages of a print section in a ViewPager2, one ImpresaPaginaFragment per
 * item, showing two pages side by side when the device is landscape and the section joins its
 * pages. Mode, item count and tabloid flag are fixed in init, and setOverScroll pushes the
 * over-scroll to fragments registered in createFragment, each removed again on destroy.
 */
package com.tallevel.cancha.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tallevel.cancha.fragments.ImpresaPaginaFragment
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.grdroid.utilerias.Screen

class ImpresaPdfPagerAdapter(fragment: Fragment, context: Context, seccion: ImpresaSeccion?) :
    FragmentStateAdapter(fragment) {
    private val total: Int
    private val size: Int
    private var paginas: List<ImpresaPagina>
    private val isTabloid: Boolean
    private val doble: Boolean
    private var overScroll = 0
    private val listeners: MutableList<OnOverScrollChangedListener> = ArrayList()
    private val context: Context

    /**
     * Kept for fragments created later and sent to each live fragment now.
     */
    fun setOverScroll(amount: Int) {
        overScroll = amount
        for (l in listeners) l.onOverScrollChanged(amount)
    }

    override fun createFragment(position: Int): Fragment {
        val f: ImpresaPaginaFragment
        // isDoble lives in the companion object; each adapter pages by its own copy in doble.
        if (doble) {
            // Double-page mode: item p shows pages 2p-1 and 2p (the first item shows only the cover)
            val pag1 = if (position > 0 && paginas != null) paginas[position * 2 - 1]?.urlPDF else null
            // With 5 pages there are 3 items: 0 shows only the cover, 1 pages 1 and 2, 2 pages 3
            // and 4; with 4 pages item 2 gets page 3 and a null second page because 4 is not below
            // size.
            val pag2 = if (position * 2 < size) paginas[position * 2]?.urlPDF else null
            f = ImpresaPaginaFragment.getInstance(context, pag1, pag2, isTabloid) as ImpresaPaginaFragment
        } else {
            val pag1 = if (paginas != null) paginas[position]?.urlPDF else null
            f = ImpresaPaginaFragment.getInstance(context, pag1, null, isTabloid) as ImpresaPaginaFragment
        }
        f.setOverScroll(overScroll)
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
        var isDoble = false
    }

    init {
        this.context = context
        paginas = seccion?.paginas ?: ArrayList()
        doble = Screen.isLandscape(context) && seccion != null && seccion.isPaginasUnidas
        // Copies this adapter's mode into the shared flag, so the adapter built last decides what
        // isDoble reads.
        isDoble = doble
        // Tabloid depends only on the section, so it stays true in portrait even though doble is
        // then false.
        isTabloid = seccion != null && seccion.isPaginasUnidas
        total = if (doble) paginas.size / 2 + 1 else paginas.size
        size = paginas.size
    }
}
