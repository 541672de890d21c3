/*
 * Shows a team's sheet in an expandable list whose FichaEquipoAdapter loads an XML address built
 * from a configured base URL and the id of the "team" argument. An observer on the adapter calls
 * updateHeader on each data change, and updateHeader copies the team name and crest from the
 * adapter data into the header views. onStop saves the open groups and the first visible row in
 * fields, and onResume replays them.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.FichaEquipoAdapter
import com.tallevel.cancha.objects.FichaEquipoDato
import com.tallevel.cancha.objects.FichaEquipoG
import com.tallevel.cancha.utils.ModuleManager
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.utilerias.Utilities

class FichaEquipoFragment : Fragment() {
    private var team: String? = null

    private var list: ExpandableListView? = null

    private var data: MutableList<FichaEquipoG>? = null

    private var expandedOptions: BooleanArray? = null
    private var selection = 0

    /**
     * Reopens the groups whose saved flag is true, stopping at the adapter's current group count;
     * for example, five saved flags against an adapter with three groups only check indices 0 to
     * 2, and with no adapter nothing is expanded.
     */
    private fun expandView(exp: BooleanArray) {
        val len =
            if (list != null && list!!.getExpandableListAdapter() != null) list!!.getExpandableListAdapter()
                .getGroupCount() else 0
        for (i in exp.indices) {
            if (i >= len) break
            if (exp[i]) list!!.expandGroup(i)
        }
    }

    /**
     * One flag per adapter group telling whether that group is open; an empty array when the list
     * or its adapter is not set.
     */
    private val expanded: BooleanArray
        get() {
            val len =
                if (list != null && list!!.getExpandableListAdapter() != null) list!!.getExpandableListAdapter()
                    .getGroupCount() else 0
            val ret = BooleanArray(len)
            for (i in 0..<len) ret[i] = list!!.isGroupExpanded(i)
            return ret
        }

    private fun updateHeader(v: View?) {
        // Runs only while the fragment is visible and has a root view, so observer calls made
        // outside that window do nothing.
        if (isVisible && v != null) {
            try {
                data =
                    ((v.findViewById<View?>(R.id.FichaEquipo_elv_mainlist) as ExpandableListView).expandableListAdapter
                            as FichaEquipoAdapter).getData()
                // The header record is child 1 of group 2; with fewer groups or children the
                // lookups throw an index exception, which the handlers below log instead of
                // letting it crash.
                if (data != null && !data!!.isEmpty()
                    && data!!.get(2).childs!!.isNotEmpty()
                ) {
                    val dato = data!!.get(2).childs!!.get(1) as FichaEquipoDato
                    team = dato.equipo

                    (v.findViewById<View?>(R.id.FichaEquipo_txt_nombre) as TextView).text = team
                    ((v.findViewById<View?>(R.id.FichaEquipo_elv_mainlist) as ExpandableListView).expandableListAdapter
                            as FichaEquipoAdapter).setTeamName(
                        team
                    )
                    if (dato.img != null) Utilities.loadImage(
                        v.findViewById<View?>(R.id.FichaEquipo_img_icon) as ImageView, dato.img,
                        "0", 0, 0, false
                    )
                }
            } catch (cce: ClassCastException) {
                Log.e(LOG_TAG, "CCE updating header")
            } catch (aioobe: ArrayIndexOutOfBoundsException) {
                Log.e(LOG_TAG, "AIOBE updating header")
            } catch (e: IndexOutOfBoundsException) {
                Log.e(LOG_TAG, "IOBE updating header")
            }
        }
    }

    /**
     * Sends the usage statistic for this screen on every attach, before the superclass handling.
     */
    override fun onAttach(activity: Context) {
        InfoStats3.sendInfoStat(
            requireActivity(),
            Utils.getModulo(getContext(), "Cifras")!!,
            Utils.getIdfp(getContext(), "LigaMX"),
            null,
            ModuleManager.isModuleFree(9),
            null
        )
        super.onAttach(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(R.layout.fragment_fichaequipo, container, false)
        // For example, a configured base ending in "/" and a team id of 12 give that base followed
        // by "FichaEquipo12.xml".
        val url = (Utils.getDataManager(getContext()).getConfig("url_fichas")
                + "FichaEquipo" + Utils.getTeamId(requireArguments().getString("team")) + ".xml")
        list = layout.findViewById(R.id.FichaEquipo_elv_mainlist)

        val adapter: BaseExpandableListAdapter =
            FichaEquipoAdapter(layout.getContext(), url, data ?: ArrayList())
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                // getView may be null if the adapter changes while no view exists; updateHeader
                // ignores that case.
                updateHeader(getView())
            }
        })

        list?.setAdapter(adapter)

        return layout
    }

    override fun onResume() {
        super.onResume()
        if (expandedOptions != null) {
            expandView(expandedOptions!!)
        }
        // Refreshes the header in case the data arrived while the fragment was hidden and the
        // observer's call was skipped.
        updateHeader(view)

        if (list != null) {
            list!!.setSelection(selection)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBooleanArray("expanded", expanded)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        expandedOptions = expanded
        // Relies on onCreateView having run, since list is still null otherwise and this throws.
        selection = list!!.firstVisiblePosition
        super.onStop()
    }

    companion object {
        private const val LOG_TAG = "GR_CAFEF"
    }
}
