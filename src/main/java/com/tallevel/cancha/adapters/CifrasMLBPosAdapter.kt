/*
 * Loads MLB standings from an XML feed and shows one league at a time, with division header rows
 * between the teams. Construction calls download(). The content handler fills division, and
 * onXMLReady flattens it into data through addSeparators, collects the league names into ligas,
 * applies filter and starts the logo downloads. getView reads only filtered, whose size is kept in
 * total. Tapping a team row opens that team's page in a web view fragment.
 */
package com.tallevel.cancha.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.objects.CifraMLBNFL
import com.tallevel.cancha.objects.DivisionMLBNFL
import com.tallevel.cancha.parsers.CifrasMLBNFLContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.imagenes.ImageDownloader
import com.tallevel.grdroid.imagenes.Thumbnail
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

class CifrasMLBPosAdapter(private val ctx: Context, private var selectedLiga: Int) : RefreshableAdapter(), DownloadListener {
    companion object {
        private const val TOTAL_VIEWS = 2
    }

    /**
     * stopDownload stops and drops this downloader before every new one is created, so at most one
     * runs.
     */
    private var imgD: ImageDownloader? = null
    private var total: Int = 0
    private val r: Resources = ctx.resources
    private val division = arrayListOf<DivisionMLBNFL>()
    private val data = arrayListOf<CifraMLBNFL>()
    private val filtered = arrayListOf<CifraMLBNFL>()
    var ligas = arrayOf<String>()
        private set
    /**
     * The logo edge in pixels is 50 scaled by screen density; for example, density 2.0 gives 100
     * px.
     */
    private val iconSize = (50 * Screen.getDensidad(ctx)).toInt()

    init {
        download()
    }

    /**
     * Team rows carry their position in filtered as their tag, so this finds the tapped team and
     * opens its page by idEqTorneo.
     */
    private val listener = View.OnClickListener { v ->
        showFichaEquipo(v.context, filtered[v.tag as Int].idEqTorneo)
    }

    /**
     * Builds data as a header row followed by that division's teams, repeated for each division. A
     * header is a CifraMLBNFL with viewType 2 that carries the division name and its league. A
     * league is added to ligas whenever it differs, ignoring case, from the previous division's
     * league: leagues A, A, B give [A, B], while A, B, A give [A, B, A].
     */
    private fun addSeparators() {
        var prevLiga = ""
        val temp = arrayListOf<String>()

        for (i in 0 until division.size) {
            // Each division needs a non-null liga here and non-null cifras below, or the !!
            // throws.
            val liga = division[i].liga!!

            if (!prevLiga.equals(liga, true)) {
                temp.add(liga) // Agregar encabezado de liga
                prevLiga = liga
            }

            division[i]?.let {
                val separator = it.name
                val cifras = it.cifras

                data.add(CifraMLBNFL().apply {
                    this.viewType = 2
                    this.name = separator
                    this.division = separator
                    this.liga = liga
                })

                data.addAll(cifras!!)
            }
        }

        ligas = temp.toTypedArray()
    }

    /**
     * Empties the list before fetching: it stops the downloader, drops old divisions and rows, and
     * sets total to 0, so the list stays blank until onXMLReady refills it.
     */
    private fun download() {
        stopDownload()

        division.clear()
        data.clear()

        total = 0
        notifyDataSetChanged()

        // The handler fills division while parsing, and this adapter receives onXMLReady when
        // parsing ends.
        Net.downloadXML(Utils.getDataManager(ctx).getConfig("url_cifrasMLB"), Xml.Encoding.UTF_8, CifrasMLBNFLContentHandler(division), this)
    }

    private fun showFichaEquipo(context: Context, idEquipo: String?) {
        val url = Utils.getDataManager(context).getConfig("url_ficha_equipo_mlb")

        // Opens the page only if both the team id and the configured URL are non-empty; otherwise
        // the tap does nothing.
        if (!Utilities.isNullorEmpty(idEquipo) && !Utilities.isNullorEmpty(url)) {
            val r = System.currentTimeMillis().toString()
            // r keeps only the last five digits of the current time in milliseconds; for example,
            // ...1234567 gives 34567.
            val urlCompleto = url + "?IdEqTorneo=" + idEquipo + "&r=" + r.substring(r.length - 5) + "&appversion=2.4.6&appid=" + Utils.getIdGrupo(context)
            Log.e("Estadisticas", "Opening $urlCompleto")

            MainActivity.setMainFragment(
                    Utils.bundleBoolean(
                            Utils.bundleString(
                                    CustomWebViewFragment(),
                                    "url",
                                    Utils.addUrlParams(ctx, urlCompleto)
                            ),
                            "hideTopBar",
                            true
                    ),
                    "homeTertiaryDetail"
            )
        }
    }

    private fun stopDownload() {
        if (imgD != null) {
            imgD!!.stopExecution()
            imgD = null
        }
    }

    /**
     * Sets what filtered shows. A value of 2 picks ligas[1] and any other value picks ligas[0].
     * Rows whose liga matches that key, ignoring case, are kept, including the headers tagged by
     * addSeparators. With ligas [A, B], filter(2) shows B. With one league or none, every row of
     * data is shown.
     */
    fun filter(selected: Int) {
        selectedLiga = selected

        if (ligas.size > 1) {
            val key = ligas[if (selected == 2) 1 else 0]

            filtered.clear()

            // Add liga header + equipos
            data.forEach {
                if (key.equals(it.liga, true)) {
                    filtered.add(it)
                }
            }

            total = filtered.size

            // Download new thumbnails
            stopDownload()
            // Logos are requested for every row in data, not only for the rows kept.
            val thumbnails = data.toTypedArray<Thumbnail>()
            imgD = ImageDownloader(ctx, thumbnails, this as BaseAdapter)
            imgD!!.start()
            notifyDataSetChanged()
        } else {
            filtered.clear()
            filtered.addAll(data)
            total = filtered.size
            notifyDataSetChanged()
        }
    }

    /**
     * Two view types make the ListView recycle header rows and team rows separately, so
     * convertView always has the layout of the row being drawn.
     */
    override fun getViewTypeCount(): Int {
        return TOTAL_VIEWS
    }

    override fun getItemViewType(index: Int): Int {
        return if (filtered[index].viewType == 2) 0 else 1
    }

    override fun getCount(): Int {
        return total
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val dataItem = filtered[position]

        // Print divisions
        return if (dataItem.viewType == 2) {
            (convertView ?: (ctx as Activity).layoutInflater.inflate(R.layout.listelement_separatormarcadores, parent, false)).apply {
                findViewById<TextView>(R.id.Groupseparator_txt_name).text = dataItem.division
            }
        } else {
            (convertView ?: (ctx as Activity).layoutInflater.inflate(R.layout.listelement_cifrasmlb, parent, false).apply {
                // Only newly inflated team rows get the listener; recycled rows already have it.
                setOnClickListener(listener)
            }).also {
                it.tag = position

                it.findViewById<TextView>(R.id.CifrasMLB_txt_G).text = dataItem.g
                it.findViewById<TextView>(R.id.CifrasMLB_txt_P).text = dataItem.p
                it.findViewById<TextView>(R.id.CifrasMLB_txt_PCT).text = dataItem.pct
                it.findViewById<TextView>(R.id.CifrasMLB_txt_JV).text = dataItem.jv
                it.findViewById<TextView>(R.id.CifrasMLB_txt_U10).text = dataItem.u10
                it.findViewById<TextView>(R.id.CifrasMLB_txt_RAC).text = dataItem.rac
                it.findViewById<TextView>(R.id.CifrasMLB_txt_LOC).text = dataItem.loc
                it.findViewById<TextView>(R.id.CifrasMLB_txt_VIS).text = dataItem.vis
                it.findViewById<TextView>(R.id.CifrasMLB_txt_DIV).text = dataItem.div
                it.findViewById<TextView>(R.id.CifrasMLB_txt_team).text = dataItem.name

                // Logo bytes are decoded on every bind. Bounds must be set because
                // setCompoundDrawables uses them as given. A row without bytes has its drawable
                // cleared, so a reused row does not keep another team's logo.
                dataItem.thumbnailBytes?.let { data ->
                    val logo = BitmapDrawable(r, BitmapFactory.decodeByteArray(data, 0, data.size))
                    logo.bounds = Rect(0, 0, iconSize, iconSize)

                    it.findViewById<TextView>(R.id.CifrasMLB_txt_team).setCompoundDrawables(
                            logo,
                            null,
                            null,
                            null
                    )

                } ?: it.findViewById<TextView>(R.id.CifrasMLB_txt_team).setCompoundDrawables(null, null, null, null)
            }
        }
    }

    override fun onImagesReady() {
        // Not implemented
    }

    /**
     * The all flag is ignored; every refresh repeats the full download.
     */
    override fun refresh(all: Boolean) {
        download()
    }

    /**
     * With no divisions parsed, nothing is rebuilt and the list stays empty, but onRefreshComplete
     * runs in both cases.
     */
    override fun onXMLReady(results: Boolean) {
        // Parsing COMPLETE
        if (!Utilities.isNullorEmptyList(division)) {
            addSeparators()
            // Reuses selectedLiga, so the last chosen league is kept across refreshes.
            filter(selectedLiga)

            // Download thumbnails
            stopDownload()
            val thumbnails = data.toTypedArray<Thumbnail>()
            imgD = ImageDownloader(ctx, thumbnails, this as BaseAdapter)
            imgD!!.start()
        }

        onRefreshComplete()
    }
}
