/*
 * Shows a list of tennis tournaments and, after a tournament item is tapped, switches to a
 * day-by-day view of its matches with left and right arrows and a back button. The adapter holds
 * the data and the tournament and day positions; the three click listeners change those positions
 * through the adapter. Each listener then refreshes the header, the arrows and the labels from the
 * adapter. `isTorneo` is mirrored into the adapter so the fragment's header and the list rows stay
 * in the same mode.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.TenisTorneosAdapter
import com.tallevel.cancha.utils.PullToRefreshListView
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior

/**
 * Fragment Marcadores Tenis
 * CierreFragment
 */
class TenisMarcadorFragment : CierreFragment() {
    /**
     * Created only when null in onCreateView, so the same adapter and its positions survive when
     * the view is inflated again.
     */
    private var adapter: TenisTorneosAdapter? = null
    private var dia: TextView? = null
    private var left: View? = null
    private var rigth: View? = null
    /**
     * True shows the tournament header; false shows the day controls with the arrows.
     */
    private var isTorneo = true
    private var toolbarTitle: String? = ""

    /**
     * Passed to the adapter at construction; the clicked view's tag carries the tournament index
     * used for both the position and the title.
     */
    private val listener =
        View.OnClickListener { view ->
            val v = this@TenisMarcadorFragment.view
            adapter?.setPosJornada(view.tag.toString().toInt())
            isTorneo = false
            adapter?.setIsTorneo(isTorneo)
            headerSwitch(v)
            adapter?.startGames()
            if (v != null) {
                val texto = v.findViewById<View>(R.id.MarcadorTenis_txt_tituloTorneo) as TextView
                texto.text = adapter?.getTorneo(view.tag.toString().toInt())
                dia?.text = adapter?.getDia()
            }
            validateNavigation()
            adapter?.notifyDataSetChanged()
        }

    /**
     * The arrow's tag is passed to `executeNavigation`, which moves the day position before the
     * arrows and day label are read again.
     */
    private val navigate = View.OnClickListener { view ->
        adapter?.executeNavigation(view.tag.toString().toInt())
        validateNavigation()
        dia?.text = adapter?.getDia()
    }

    /**
     * Returns to tournament mode and resets the day position to 0, so the next tournament opened
     * starts from its first day.
     */
    private val backClick = View.OnClickListener {
        isTorneo = true
        adapter?.setIsTorneo(isTorneo)
        adapter?.setPosDia(0)
        headerSwitch(view)
        validateNavigation()
        adapter?.notifyDataSetChanged()
    }

    private fun headerSwitch(v: View?) {
        v?.run {
            if (isTorneo) {
                findViewById<View>(R.id.Marcador_header_torneotenis).visibility = View.VISIBLE
                findViewById<View>(R.id.MarcadorTenis_lyt_controls).visibility = View.GONE
            } else {
                findViewById<View>(R.id.Marcador_header_torneotenis).visibility = View.GONE
                findViewById<View>(R.id.MarcadorTenis_lyt_controls).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Example: actualPosition 0 and maxPosition 2 hide the left arrow and show the right one; at
     * position 2 only the left arrow shows. INVISIBLE keeps the arrows' space in the layout.
     */
    private fun validateNavigation() {
        adapter?.run {
            rigth?.visibility =
                if (actualPosition < maxPosition) View.VISIBLE else View.INVISIBLE
            left?.visibility = if (actualPosition <= 0) View.INVISIBLE else View.VISIBLE
        }

    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun trialContentId(): String? {
        return null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_marcadorestenis, container, false)
        headerSwitch(v)
        // The title comes from the arguments; onSaveInstanceState writes it under the same key.
        arguments?.let { toolbarTitle = requireArguments().getString("titulo_toolbar") }
        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 0, toolbarTitle!!)
        // The `url` argument is read only on first creation; later view inflations reuse the
        // adapter built with it.
        if (adapter == null) {
            adapter = TenisTorneosAdapter(requireActivity(), null, isTorneo, listener, requireArguments().getString("url")!!)
        }
        val list = v.findViewById<View>(R.id.Marcador_list_torneostenis) as PullToRefreshListView
        list.setAdapter(adapter)
        dia = v.findViewById(R.id.MarcadorTenis_txt_dia)
        left = v.findViewById<View>(R.id.MarcadorTenis_img_left)
        left?.setOnClickListener(navigate)
        rigth = v.findViewById<View>(R.id.MarcadorTenis_img_rigth)
        rigth?.setOnClickListener(navigate)
        v.findViewById<View>(R.id.MarcadorTenis_lyt_Back).setOnClickListener(backClick)
      createWebviewCierre(v, true)
        return v
    }

    override fun onResume() {
      // The paywall status is checked before the base class resumes.
      checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("titulo_toolbar", toolbarTitle)
        super.onSaveInstanceState(outState)
    }

}
