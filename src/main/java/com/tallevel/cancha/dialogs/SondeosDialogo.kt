/*
 * Shows a survey's questions in a dialog, one page per question, with a "Pregunta N" counter above
 * the pages. newInstance packs the question list and the chosen question's id into the arguments,
 * onCreate reads them back, and onCreateView builds a pager of PreguntaSondeoFragment pages and
 * opens it on the question whose id matches. pageListener shares tvNumPregunta with onCreateView,
 * so the label tracks the page the user is on.
 */
package com.tallevel.cancha.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.SondeosPagerAdapter
import com.tallevel.cancha.fragments.PreguntaSondeoFragment
import com.tallevel.cancha.objects.SondeoPregunta
import java.io.Serializable

class SondeosDialogo : DialogFragment() {
    private var preguntas: List<SondeoPregunta>? = null
    private var idSondeo: String? = null
    private var tvNumPregunta: TextView? = null
    /**
     * Builds one fragment per question, in list order, so page index equals list index. preguntas
     * must already be set by onCreate.
     */
    private fun getPreguntasFragments(): List<Fragment> {
        val fList: MutableList<Fragment> = ArrayList()
        for (i in preguntas!!.indices) { 
            fList.add(PreguntaSondeoFragment.newInstance(preguntas!![i]))
        }
        return fList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Reads the same literal keys that newInstance writes through KEY_SONDEOS and
            // KEY_IDSONDEO, so the two must stay equal.
            preguntas = requireArguments()["sondeos"] as List<SondeoPregunta>?
            idSondeo = requireArguments().getString("idSondeo")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        // The title feature has to be requested here, before the dialog gets its content view.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_sondeos, container, false)
        tvNumPregunta = view.findViewById(R.id.tvNumPregunta)
        // The counter and the "no questions" message are exclusive: an empty or null list shows
        // only the message.
        tvNumPregunta?.visibility = if (!preguntas.isNullOrEmpty()) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.tvNoPreguntas).visibility = if (preguntas.isNullOrEmpty()) View.VISIBLE else View.GONE
        val vpSondeos = view.findViewById<ViewPager2>(R.id.pagerSondeos)
        val tlSondeos = view.findViewById<TabLayout>(R.id.tabSondeos)
        val pagerAdapter = SondeosPagerAdapter(this, getPreguntasFragments())
        vpSondeos.adapter = pagerAdapter
        // Registered before the starting page is set, so the jump below also updates the label.
        vpSondeos.registerOnPageChangeCallback(pageListener)
        val mediator = TabLayoutMediator(tlSondeos, vpSondeos
        ) { tab: TabLayout.Tab, position: Int -> }
        mediator.attach()
        // Opens on the first question whose id equals idSondeo. With ids a, b, c and idSondeo "b"
        // the pager starts at page 1. Without a match it stays on page 0.
        for (sondeo in preguntas!!) {
            if (idSondeo == sondeo.id) {
                vpSondeos.currentItem = preguntas!!.indexOf(sondeo)
                break
            }
        }
        return view
    }

    val pageListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageSelected(position: Int) {
            // Positions are zero-based and the label is one-based, so position 2 shows "Pregunta
            // 3".
            tvNumPregunta?.text = "Pregunta ${position+1}"
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    companion object {
        const val KEY_SONDEOS = "sondeos"
        const val KEY_IDSONDEO = "idSondeo"

        @JvmStatic
        fun newInstance(sondeos: List<SondeoPregunta>, idSondeo: String?): SondeosDialogo {
            val args = Bundle()
            args.putSerializable(KEY_SONDEOS, sondeos as Serializable)
            args.putString(KEY_IDSONDEO, idSondeo)
            val fragment = SondeosDialogo()
            fragment.arguments = args
            return fragment
        }
    }
}
