/*
 * Shows poll questions as swipeable pages, one PreguntaSondeoFragment per question, with a tab
 * indicator and a question counter. newInstance stores the question list and a selected poll id in
 * the arguments, and onCreate reads them back. onCreateView builds the pager, switches between the
 * counter and the empty-state text, and jumps to the page whose question id matches. pageListener
 * keeps the counter in step with the selected page.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.SondeosPagerAdapter
import com.tallevel.cancha.objects.SondeoPregunta
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import java.io.Serializable

class SondeosFragment : CierreFragment() {
    private var preguntas: List<SondeoPregunta>? = null
    private var idSondeo: String? = null
    private var tvNumPregunta: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Unchecked cast. preguntas stays null without arguments, which is treated as an empty
            // list. An empty list is fine: it shows tvNoPreguntas.
            preguntas = requireArguments()[KEY_SONDEOS] as List<SondeoPregunta>?
            idSondeo = requireArguments().getString(KEY_IDSONDEO)
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_sondeos, container, false)
        val idSelected = idSondeo
        tvNumPregunta = view.findViewById(R.id.tvNumPregunta)

        // The counter and the empty-state text are opposites: a non-empty list shows tvNumPregunta
        // and hides tvNoPreguntas, while a null or empty list does the reverse.
        tvNumPregunta?.visibility = if (preguntas != null && preguntas?.isNotEmpty() == true) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tvNoPreguntas).visibility = if (preguntas != null && preguntas?.isNotEmpty() == true) View.GONE else View.VISIBLE

        val vPager = view.findViewById<View>(R.id.pagerSondeos) as ViewPager2
        val tabLayout = view.findViewById<View>(R.id.tabSondeos) as TabLayout
        val pAdapter = SondeosPagerAdapter(this, getPreguntasFragments())
        vPager.adapter = pAdapter
        vPager.registerOnPageChangeCallback(pageListener)
        // The configure lambda sets nothing on each tab, so the tabs have no titles and only mark
        // the pages and the current one.
        TabLayoutMediator(tabLayout, vPager) { _: TabLayout.Tab?, _: Int -> }.attach()
        // Start on the first question matching the requested poll id
        for ((index, sondeoPregunta) in preguntas.orEmpty().withIndex()) {
            if (idSelected == sondeoPregunta.id) {
                // false jumps straight to the page with no scroll animation; with no matching id,
                // the pager stays on the first page.
                vPager.setCurrentItem(index, false)
                break
            }
        }
        createWebviewCierre(view, true)
        return view

    }

    private fun getPreguntasFragments(): List<Fragment> {
        val retSondeos: MutableList<Fragment> = ArrayList()
        for (i in preguntas.orEmpty().indices) {
            // The loop body runs only when preguntas has items, so preguntas is non-null wherever
            // !! is reached.
            retSondeos.add(PreguntaSondeoFragment.newInstance(preguntas!![i]))
        }
        return retSondeos
    }

    override fun onResume() {
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    val pageListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageSelected(position: Int) {
            // position is zero-based, so page 0 shows "Pregunta 1".
            tvNumPregunta?.text = "Pregunta " + (position + 1)
        }
    }

    override fun trialContentId(): String? {
        return null
    }

    companion object {
        const val KEY_SONDEOS = "sondeos"
        const val KEY_IDSONDEO = "idSondeo"

        @JvmStatic
        fun newInstance(sondeos: List<SondeoPregunta>?, idSondeo: String?) = SondeosFragment().apply {
            arguments = Bundle().apply {
                // The cast needs the list to be a Serializable implementation such as ArrayList; a
                // null list passes the cast and is read back as null.
                putSerializable(KEY_SONDEOS, sondeos as Serializable?)
                putString(KEY_IDSONDEO, idSondeo)
            }
        }
    }
}
