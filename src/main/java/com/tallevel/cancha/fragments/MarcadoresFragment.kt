/*
 * Shows a swipe-refreshable vertical list backed by MarcadoresAdapter inside a CierreFragment
 * host. A swipe asks the adapter to reload, and the adapter's refresh listener hides the spinner
 * when it reports completion. On save, the adapter's selected date and its openLigas and
 * openDetail state are copied into the ViewModel, and they rebuild the adapter when the view is
 * created again with saved state. The adapter's timer runs from onResume to onStop, and its
 * refresh listener is removed in onDestroy.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.MarcadoresAdapter
import com.tallevel.cancha.interfaces.RefreshListener
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.MarcadoresFragmentViewModel
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior

class MarcadoresFragment : CierreFragment() {

    private var srl: SwipeRefreshLayout? = null
    private var adapter: MarcadoresAdapter? = null
    private var toolbarTitle = ""
    private var viewModel: MarcadoresFragmentViewModel? = null

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    private fun initViewModel() {
        val args = arguments
        // With arguments, the factory receives the "titulo_toolbar" string, and without them the
        // default factory is used.
        viewModel = if (args != null) {
            ViewModelProvider(this, MarcadoresFragmentViewModel.Factory(args.getString("titulo_toolbar")))[MarcadoresFragmentViewModel::class.java]
        } else {
            ViewModelProvider(this)[MarcadoresFragmentViewModel::class.java]
        }
    }

    private fun refresh() {
        val currentAdapter = adapter
        // If no adapter exists yet, the spinner is cleared right away because no completion
        // callback will ever arrive.
        if (currentAdapter != null) {
            currentAdapter.reload()
        } else {
            srl?.isRefreshing = false
        }
    }

    private fun restoreData() {
        // A null title becomes an empty string.
        toolbarTitle = viewModel!!.title ?: ""
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, sis: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_marcadores, container, false)

        initViewModel()
        restoreData()

        val recycler = view.findViewById<RecyclerView>(R.id.Marcadores_rcy_main)

        recycler.layoutManager = LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)

        val decorator = DividerItemDecoration(view.context, RecyclerView.VERTICAL)
        val separator = ContextCompat.getDrawable(inflater.context, R.drawable.linea_separadora_menu)

        // The divider is added only if the drawable resolves.
        if (null != separator) {
            decorator.setDrawable(separator)
            recycler.addItemDecoration(decorator)
        }

        srl = view.findViewById(R.id.Marcadores_srl_main)

        srl?.setOnRefreshListener { refresh() }

        // When the view is recreated with saved state, the adapter is rebuilt from the values
        // onSaveInstanceState copied into the ViewModel. The non-null assertion on container
        // throws if there is no parent.
        if (sis != null && adapter == null) {
            adapter = MarcadoresAdapter(view.context, viewModel!!.selectedDate, container!!.measuredWidth, viewModel!!.openLigas, viewModel!!.openDetail)
        }

        // On a fresh start, the adapter uses the date from Utils.getDBDate and nothing is open.
        if (null == adapter) {
            adapter = MarcadoresAdapter(view.context, Utils.getDBDate(), container!!.measuredWidth, null, null)
        }

        adapter?.setRefreshListener(object : RefreshListener {
            // Only completion matters here, so this callback is left empty.
            override fun onRefresh() {
            }

            override fun onRefreshComplete() {
                srl?.isRefreshing = false
            }
        })

        recycler.adapter = adapter

        createWebviewCierre(view, true)

        QuickActionFragment.replaceQuickActionFragment(parentFragmentManager, 0, toolbarTitle)

        return view
    }

    override fun onDestroy() {
        adapter?.removeRefreshListener()
        super.onDestroy()
    }

    override fun onResume() {
        // Paired with stopTimer in onStop, so the timer runs only while the fragment is started.
        adapter?.startTimer(true)
        checkCierre(CierreApp.getStatusNav(context))
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Nothing is saved when no adapter exists, so the ViewModel keeps its earlier values.
        adapter?.let {
            viewModel?.selectedDate = it.selectedDate
            viewModel?.openLigas = it.openLigas
            viewModel?.openDetail = it.openDetail
        }
    }

    override fun onStop() {
        adapter?.stopTimer()
        super.onStop()
    }

    override fun trialContentId(): String? {
        return null
    }
}
