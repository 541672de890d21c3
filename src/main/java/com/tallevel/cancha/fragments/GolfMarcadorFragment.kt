/*
 * Shows a golf scoreboard for one league in a swipe-to-refresh list, with the league id, data url
 * and toolbar title taken from the fragment arguments. onCreateView only sets up the views. The
 * GolfAdapter is built 250 ms after each resume, once the list has a measured width. That adapter
 * is then kept and reattached. Swipes refresh it, and the adapter's completion callback stops the
 * spinner.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.GolfAdapter
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GolfMarcadorFragment : CierreFragment() {
    private var recycler: RecyclerView? = null
    private var adapter: GolfAdapter? = null
    private var ligaId: String? = null
    private var srl: SwipeRefreshLayout? = null
    private var toolbarTitle: String? = ""
    private var setDataJob: Job? = null

    override fun getCloseBehavior(): CloseBehavior {
        return  CloseBehavior.build(2)
    }

    companion object{
        const val KEY_LIGA_ID = "golf_ligaid"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_marcadoresgolf, container, false)

        // When arguments exist they must hold a title, since the non-null assertion below throws
        // on a missing key. With no arguments the empty initial title is used.
        arguments?.let {
            ligaId = it.getString(KEY_LIGA_ID)
        }

        if (arguments != null)
            toolbarTitle = requireArguments().getString("titulo_toolbar")

        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 0, toolbarTitle!!)

        srl = view.findViewById(R.id.MarcadorGolf_srl_main)
        srl?.setOnRefreshListener { refresh() }

        recycler = view.findViewById(R.id.MarcadorGolf_rcy_main)
        recycler?.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
        val divider = ContextCompat.getDrawable(
            inflater.context,
            R.drawable.linea_separadora_menu

        )
        divider?.let {
            val fondo = DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(it)
            }
            recycler?.addItemDecoration(fondo)
        }

        createWebviewCierre(view, true)

        return view
    }

    /**
     * Before the first delayed setData has run there is no adapter, so a swipe builds it instead
     * of refreshing.
     */
    private fun refresh() {
        if (adapter != null) adapter!!.refresh(true)
        else setData()
    }

    override fun trialContentId(): String? {
        return null
    }

    override fun onResume() {
        super.onResume()
        // Short delay so the recycler has been measured before the adapter is built
        setDataJob?.cancel()
        setDataJob = CoroutineScope(Dispatchers.Main).launch {
            delay(250)
            setData()
        }
        checkCierre(CierreApp.getStatusNav(context))
    }

    override fun onPause() {
        // Stops a pending setData from running while paused.
        setDataJob?.cancel()
        setDataJob = null
        super.onPause()
    }

    private fun setData() {
        val activity = activity
        val bn = arguments

        // Builds the adapter only once. It needs a url argument, a league id and the recycler, and
        // any of these being null throws. Its width comes from the recycler's measuredWidth, which
        // is why onResume waits.
        if (adapter == null && bn != null && activity != null) {
            adapter = GolfAdapter(
                inflater = activity.layoutInflater,
                url = bn.getString("url")!!,
                ligaId = ligaId!!,
                recyclerWidth = recycler!!.measuredWidth,
                rListener = object : RefreshListener {
                    override fun onRefresh() {
                        // no need to implement
                    }

                    // Ends the swipe spinner started by a pull, whatever the adapter's refresh
                    // outcome.
                    override fun onRefreshComplete() {
                        srl?.isRefreshing = false
                    }
                })
            recycler?.adapter = adapter
        }
        // The reference check reattaches a kept adapter to a recycler that lacks it, such as one
        // inflated again after the view was recreated.
        if (adapter != null && recycler?.adapter !== adapter) {
            recycler?.adapter = adapter
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("titulo_toolbar", toolbarTitle)
        super.onSaveInstanceState(outState)
    }

}
