/*
 * Shows one article feed in a pull-to-refresh list or grid and keeps the downloaded data in a
 * ViewModel, so a recreated view can reuse it without downloading again. onCreateView gets the
 * ViewModel built from the feed URL and portada id, copies its saved values back into the fields,
 * and picks an adapter and layout manager from the column count. It then calls fetchData, which
 * either reuses the restored articles or downloads. loadFromWS gives the parser fresh containers,
 * and dListener moves them into the adapter and ViewModel and records the time used to throttle
 * reloads.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.BlockAdapter
import com.tallevel.cancha.adapters.PortadaAdapter
import com.tallevel.cancha.adapters.PortadaListAdapter
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Header
import com.tallevel.cancha.objects.Infostats3
import com.tallevel.cancha.parsers.ArticuloParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.PortadaOpinionFragmentViewModel
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities

class PortadaOpinionFragment : Fragment() {

    private var mRecycler: RecyclerView? = null

    private var numCols = 0
    private var mAdapter: PortadaAdapter<*>? = null

    private var viewModel: PortadaOpinionFragmentViewModel? = null
    private var feedUrl: String? = null
    private var idPortada = 0
    private var lstArticles: MutableList<ArticuloBase>? = null
    private var is3: Infostats3? = null
    private var header: Header? = null
    private var timestamp = 0L
    /**
     * Default of 30 s; onCreateView replaces it with the configured value.
     */
    private var timeReload = (30 * 1000).toLong()
    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private fun fetchData() {
        // Restored articles go straight to the adapter; only a null or empty list triggers a
        // network load.
        if (Utilities.isNullorEmptyList(lstArticles)) {
            loadFromWS()
        }
        else if (null != mAdapter) {
            mAdapter!!.swapData(lstArticles, header, false)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this,
                PortadaOpinionFragmentViewModel.Factory(feedUrl, idPortada)
        ).get(PortadaOpinionFragmentViewModel::class.java)
    }

    private fun loadFromWS() {
        // With the default timestamp of 0 the first load always passes; e.g. a restored timestamp
        // 10 s old and timeReload 30000 gives deltaTime 10000, so the load is skipped and the log
        // reports a 20000 ms wait.
        var deltaTime = System.currentTimeMillis() - timestamp
        // Only reload once the configured interval has passed since the last successful load
        if (deltaTime > timeReload) {
            // The parser fills these newly created containers, and the callback later reads them
            // through the same fields.
            is3 = Infostats3()
            lstArticles = ArrayList()
            header = Header()
            val parser = JsonDownloader()
            val url = feedUrl

            parser.parser(
                    com.tallevel.cancha
                            .parsers
                            .ArticuloParser(requireContext(), is3, lstArticles, header, null, idPortada))
                    .async(
                    url,
                    { hasNewData, _ ->
                        dListener.onXMLReady(hasNewData)
                    }
            )
        }
        else {
            // No download starts here, so the spinner a swipe may have started must be stopped.
            swipeRefreshLayout?.isRefreshing = false
            Log.w(TAG, "loadFromWS(): too early to load again, wait ${timeReload - deltaTime} ms")
        }
    }

    private val dListener: DownloadListener = object : DownloadListener {
        override fun onImagesReady() {}

        override fun onXMLReady(hasNewData: Boolean) {
            // mAdapter is null once the view is destroyed, so a late callback skips the UI and
            // ViewModel update.
            if (hasNewData && !Utilities.isNullorEmptyList(lstArticles) && null != mAdapter) {
                viewModel?.listArticulos = lstArticles
                viewModel?.header = header
                mAdapter?.swapData(lstArticles, header, false)
                // The timestamp is only set after a successful load, so an empty or failed
                // download can be retried at once.
                timestamp = System.currentTimeMillis()
                viewModel?.timeStamp = timestamp
            }
            swipeRefreshLayout?.isRefreshing = false
        }
    }


    /**
     * Must run after initViewModel, since each access asserts that viewModel is not null; it
     * overwrites the fields set by newInstance with the ViewModel's values.
     */
    private fun restoreData() {
        feedUrl = viewModel!!.feedUrl
        idPortada = viewModel!!.idPortada
        timestamp = viewModel!!.timeStamp
        header = viewModel!!.header
        lstArticles = viewModel!!.listArticulos
    }

    /**
     * Drops all view references so the fragment does not keep the old view hierarchy alive while
     * it sits on the back stack.
     */
    override fun onDestroyView() {
        mRecycler?.adapter = null
        mRecycler = null
        mAdapter = null
        swipeRefreshLayout = null
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_portada_opinion, container, false)

        initViewModel()
        restoreData()

        val context = inflater.context

        // Reads the reload interval from config, passing 30 * 1000 as the default value.
        timeReload = Utilities.coarseInt(Utils.getDataManager(context)
                .getConfig("tiempo_reload_seccion"), 30 * 1000).toLong()
        numCols = Utils.getNumCols(context)

        mRecycler = rootView.findViewById(R.id.recycler_test)
        val lm: LinearLayoutManager
        if (numCols == 1) {
            mAdapter = PortadaListAdapter(inflater, true, 0)
            lm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            mAdapter = BlockAdapter(numCols, context, true, 0)
            val gm = GridLayoutManager(context, numCols, RecyclerView.VERTICAL, false)
            gm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(pos: Int): Int {
                    val span = (mAdapter as BlockAdapter).getGroupItemSpan(pos)
                    // A non-positive span from the adapter makes the item fill the whole row; e.g.
                    // with numCols 3, a span of 0 returns 3.
                    return if (span <= 0) numCols else span
                }
            }
            lm = gm
        }
        mRecycler?.adapter = mAdapter
        mRecycler?.layoutManager = lm

        swipeRefreshLayout = rootView?.findViewById(R.id.swipeContainer)
        // A swipe goes through the same throttle, so refreshing too early only stops the spinner.
        swipeRefreshLayout?.setOnRefreshListener { loadFromWS() }

        fetchData()

        return rootView
    }

    companion object {

        const val TAG = "PortadaOpinionFragment"

        /**
         * The arguments are stored in fields rather than a Bundle; initViewModel passes them to
         * the ViewModel factory.
         */
        @JvmStatic
        fun newInstance(idPortada: Int, feedUrl: String?): PortadaOpinionFragment {
            val fragment = PortadaOpinionFragment()
            fragment.feedUrl = feedUrl
            fragment.idPortada = idPortada
            return fragment
        }
    }
}
