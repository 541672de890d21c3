/*
 * Shows a print article's detail screen: title, author, date, a thumbnail image and the body text,
 * coloured by the night-mode preference and sized by the font-size preference. onCreateView takes
 * the article and id from a ViewModel seeded by newInstance, inflates the layout and calls
 * setView, which fills the header views and loads the thumbnail with Picasso. Only after the image
 * loads is the body laid out again. A body holding a table is rebuilt in a main-thread coroutine
 * that interleaves text views with horizontally scrollable tables; any other body flows around the
 * image. An overscroll value, set directly or through the listener, sets the height of a spacer
 * view.
 */
package com.tallevel.cancha.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.tallevel.cancha.R
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.utils.HTMLCustom
import com.tallevel.cancha.utils.Prefs
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.ImpresaDetalleFragmentViewModel
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImpresaDetalleFragment : Fragment() {
    companion object {
        private const val FNT_TITLE = 1.6f
        private const val FNT_AUTHOR = 1.0f
        /**
         * The four text views whose colour setNightMode switches between white and black.
         */
        private val TEXT_VIEWS = intArrayOf(
            R.id.ImpresaDetalle_txt_titulo,
            R.id.ImpresaDetalle_txt_contenido,
            R.id.ImpresaDetalle_txt_autor,
            R.id.ImpresaDetalle_txt_fecha
        )
        /**
         * The values go into plain fields, not arguments. initViewModel only uses them to seed the
         * factory, and restoreData then copies back whatever the ViewModel holds.
         */
        fun newInstance(a: ImpresaArticulo?, id: Int): ImpresaDetalleFragment {
            val f = ImpresaDetalleFragment()
            f.articulo = a
            f.id_ = id
            return f
        }
    }

    private var articulo: ImpresaArticulo? = null
    private var overScrollListener: OnOverScrollChangedListener? = null
    /**
     * Spacer height in pixels. It is kept here so that setView can apply a value that arrived
     * before the view existed.
     */
    private var overScroll = 0
    private var id_ = 0
    /**
     * Main-looper handler behind runOnUiThread. Posts run in the order they were made.
     */
    val uiHandler = Handler(Looper.getMainLooper())
    private var viewModel: ImpresaDetalleFragmentViewModel? = null
    /**
     * The pending table-render coroutine. It is cancelled before a new one starts and in
     * onDestroyView, because its scope is not tied to the fragment's lifecycle.
     */
    private var tableJob: Job? = null

    /**
     * Creates a highly personalized layout
     * when an HTML with <TABLE is present
    */
    private fun createViewForTable(html: String, tables: List<TableLayout>,
                                   ftv: TextView, vRoot: View, fontSize: Float) {
        // data holds the HTML after the first table and contents the HTML before it. contents
        // stays null when no table is handled, and then the whole html is flowed. incremental
        // walks tables in order, pairing the n-th <TABLE tag with tables[n].
        var data: String? = null
        var contents: String? = null
        var incremental = 0
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        val tableParent = vRoot.findViewById<LinearLayout>(R.id.ImpresaDetalle_lyt_tables)
        //We show the table
        if (tables.isNotEmpty() && html.contains("<TABLE", ignoreCase = true)) {
            contents = html.substring(0, html.indexOf("<TABLE", ignoreCase = true))
            // A short intro is shown in its own TextView above the table, and ftv is hidden.
            // Clearing contents keeps the intro from also being flowed beside the image. An intro
            // of 150 characters or more stays in ftv beside the image.
            if (contents.length < 150) {
                val introText = TextView(vRoot.context)
                introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                introText.setPadding(0, 0, 15, 0)
                introText.setTextColor(Color.BLACK)
                //Displays the content
                val displayData = Utils.fromHtml(contents)
                introText.text = displayData
                tableParent.addView(introText)
                ftv.visibility = View.GONE
                contents = ""
            }
            val hsv = HorizontalScrollView(vRoot.context)
            hsv.layoutParams = layoutParams
            hsv.addView(tables[incremental++])
            hsv.setPadding(0, 0, 0, 70)
            tableParent.addView(hsv)
            // The offset 8 is the length of "</TABLE>", so data starts just after the first
            // closing tag.
            data = html.substring(html.indexOf("</TABLE>", ignoreCase = true) + 8)
        }
        // text before the first table, or the whole text when there is no table
        val htmlText = contents ?: html
        // flowText receives plain text, because toString drops the spans that fromHtml produced.
        val fcs = Utils.fromHtml(htmlText).toString()
        Utils.flowText(
            vRoot.context, fcs,
            vRoot.findViewById(R.id.ImpresaDetalle_img_pagina),
            ftv
        )
        // If nothing was split off after a table, the work ends here.
        var remaining = data ?: return
        // Each pass adds the text before the next table and then that table, plus the trailing
        // text once no table is left. For "A<TABLE>1</TABLE>B<TABLE>2</TABLE>C", the first branch
        // adds table 1. The pass then adds B, table 2 and C, and returns because "C" has no
        // </TABLE>.
        while (true) {
            val remainingContent = TextView(vRoot.context)
            remainingContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
            remainingContent.setPadding(0, 0, 15, 0)
            remainingContent.setTextColor(Color.BLACK)
            // Unlike the intro view, these views make links tappable.
            remainingContent.movementMethod = LinkMovementMethod.getInstance()
            val loc = remaining.indexOf("<TABLE", ignoreCase = true)
            var txt: CharSequence?
            if (loc != -1) {
                val contenido = remaining.substring(0, loc)
                // A fragment with no '<' is set as-is, without HTML parsing.
                if (contenido.contains("<")) {
                    txt = Utils.fromHtml(contenido)
                } else {
                    txt = contenido
                }
                remainingContent.text = txt
                tableParent.addView(remainingContent)
                val t = HorizontalScrollView(vRoot.context)
                t.layoutParams = layoutParams
                t.addView(tables[incremental++])
                t.setPadding(0, 0, 0, 70)
                tableParent.addView(t)
                remaining = remaining.substring(remaining.indexOf("</TABLE>", ignoreCase = true) + 8)
                // Text after the last table gets its own view here, since the check at the loop's
                // end stops the loop once no closing tag remains.
                if (!remaining.contains("<TABLE", ignoreCase = true)) {
                    val remainingContent2 = TextView(vRoot.context)
                    remainingContent2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
                    remainingContent2.setPadding(0, 0, 15, 0)
                    remainingContent2.setTextColor(Color.BLACK)
                    remainingContent2.movementMethod = LinkMovementMethod.getInstance()
                    if (remaining.contains("<")) {
                        txt = Utils.fromHtml(remaining)
                    } else {
                        txt = remaining
                    }
                    remainingContent2.text = txt
                    tableParent.addView(remainingContent2)
                }
            } else {
                if (remaining.contains("<")) {
                    txt = Utils.fromHtml(remaining)
                } else {
                    txt = remaining
                }
                remainingContent.text = txt
                tableParent.addView(remainingContent)
            }
            if (!remaining.contains("</TABLE>", ignoreCase = true)) {
                return
            }
        }
    }

    /**
     * ViewModelProvider returns this fragment's existing ViewModel if there is one, so the factory
     * arguments matter only when it is first created.
     */
    private fun initViewModel(){
        viewModel = ViewModelProvider(
            this,
            ImpresaDetalleFragmentViewModel
                .Factory(articulo, id_)
        )[ImpresaDetalleFragmentViewModel::class.java]
    }
    /**
     * Must follow initViewModel, which sets viewModel.
     */
    private fun restoreData(){
        id_ = viewModel!!.id
        articulo = viewModel!!.articulo
    }

    /**
     * Night mode gives white text on detail_bkg_impresa; day mode gives black text on white.
     */
    private fun setNightMode(v: View){
        val nm = Prefs.getNightMode(v.context)
        val txtC = if (nm) Color.WHITE else Color.BLACK
        for (resid in TEXT_VIEWS) {
            (v.findViewById<View>(resid) as TextView).setTextColor(txtC)
        }
        val bkgC = if (nm) ResourcesCompat.getColor(
            v.resources,
            R.color.detail_bkg_impresa,
            null
        ) else Color.WHITE
        v.setBackgroundColor(bkgC)
    }

    private fun setTextContent(v: View){
        // If there is HTML, it will be a TABLE
        if (articulo!!.contenido!!.lowercase(Utils.LOCALE_MX).contains("<table")) {
            val ctx = v.context
            // Cancelling first means that a second onSuccess does not build the tables twice.
            tableJob?.cancel()
            // The coroutine runs on the Main dispatcher, so building views inside it is on the UI
            // thread. Only the font size read after the 250 ms delay is used.
            tableJob = CoroutineScope(Dispatchers.Main).launch {
                delay(250L)
                // keep the defined fontsize, if changed after render, won't affect somehow
                val fsize = Prefs.getFontSize(ctx)
                // get the tables
                val tables: List<TableLayout> = HTMLCustom.tableFromHtml(
                    ctx,
                    articulo!!.contenido,
                    fsize
                )
                val contenido = articulo!!.contenido!!
                // std text content
                val tv = v.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
                // creates extra TextViews for the text around each table
                createViewForTable(contenido, tables, tv, v, fsize)
                // This is posted after the tables are built. It reveals the body view that
                // downloadData made invisible, unless createViewForTable set it GONE for a short
                // intro.
                runOnUiThread {
                    val c = v.findViewById<View?>(R.id.ImpresaDetalle_txt_contenido)
                    if (c != null && c.visibility != View.GONE) c.visibility = View.VISIBLE
                }
            }
        } else {
            val txtContenido = v.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
            // just flows the text to avoid the image
            Utils.flowText(
                v.context, Utils.fromHtml(articulo!!.contenido).toString(),
                v.findViewById(R.id.ImpresaDetalle_img_pagina), txtContenido
            )
            // It is posted on the same handler after the INVISIBLE post in onSuccess, so the body
            // ends up visible.
            runOnUiThread{
                val c = v.findViewById<View?>(R.id.ImpresaDetalle_txt_contenido)
                c?.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Without an article or a root view, the fragment pops the back stack instead of showing an
     * empty page. Otherwise the header fields are filled first, then downloadData starts the image
     * load, then the sizes and the spacer are set.
     */
    private fun setView(root: View?) {
        if(articulo == null || root == null) {
            activity?.supportFragmentManager?.popBackStack()
            return
        }
        setNightMode(root)
        var tv: TextView?
        tv = root.findViewById(R.id.ImpresaDetalle_txt_titulo)
        tv!!.text = articulo!!.titulo
        tv = root.findViewById(R.id.ImpresaDetalle_txt_autor)
        if (Utilities.isNullorEmpty(articulo!!.autor))
            tv!!.visibility = View.GONE
        else {
            tv!!.text = articulo!!.autor
            tv.visibility = View.VISIBLE
        }
        if(!Utilities.isNullorEmpty(articulo!!.fechaHora)) {
            tv = root.findViewById(R.id.ImpresaDetalle_txt_fecha)
            tv!!.text = articulo!!.fechaHora
        }else{
            root.findViewById<View>(R.id.ImpresaDetalle_txt_fecha).visibility = View.GONE
        }
        downloadData(root)
        updateFontSize(root)
        //Set AirSpace based on OverScroll
        root.findViewById<View>(R.id.ImpresaDetalle_lyt_air)
            .layoutParams.height = overScroll
    }

    /**
     * With a preferred size of 18, the title gets 28.8 dip and the author, date and body get 18
     * dip. A null view is ignored.
     */
    private fun updateFontSize(v: View?) {
        if (v != null) {
            val fontSize = Prefs.getFontSize(v.context)
            var tv: TextView? = v.findViewById<TextView?>(R.id.ImpresaDetalle_txt_titulo)
            tv!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (FNT_TITLE * fontSize))
            tv = v.findViewById<TextView?>(R.id.ImpresaDetalle_txt_autor)
            tv!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (FNT_AUTHOR * fontSize))
            tv = v.findViewById<TextView?>(R.id.ImpresaDetalle_txt_fecha)
            tv!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (FNT_AUTHOR * fontSize))
            tv = v.findViewById<TextView?>(R.id.ImpresaDetalle_txt_contenido)
            tv!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize)
        }
    }

    /**
     * The body is first set as formatted HTML so that it shows even if the image fails. On success
     * it is hidden (INVISIBLE keeps its space) and setTextContent lays it out again around the
     * loaded image. On error only a toast appears, and the first text stays.
     */
    fun downloadData(v: View) {
        val img = v.findViewById<ImageView>(R.id.ImpresaDetalle_img_pagina)
        val thumbUrl: String? = articulo!!.thumbnailUrl
        val txtContenido = v.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
        txtContenido.text = Utils.fromHtml(articulo!!.contenido)

        Picasso.get().load(thumbUrl).noFade().into(img, object : Callback {
            override fun onSuccess() {
                runOnUiThread { txtContenido.visibility = View.INVISIBLE }
                setTextContent(v)
            }

            override fun onError(e: Exception) {
                context?.let { Toast.makeText(it, "Error", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Creates the listener once and returns the same instance afterwards. Each call stores the
     * value and, when a view exists, resizes the spacer at once.
     */
    fun getOverScrollListener(): OnOverScrollChangedListener {
        if(overScrollListener == null){
            overScrollListener = object :OnOverScrollChangedListener{
                override fun onOverScrollChanged(overScroll: Int) {
                    this@ImpresaDetalleFragment.overScroll = overScroll
                    val root = view
                    if (root != null) {
                        val air = root.findViewById<View>(R.id.ImpresaDetalle_lyt_air)
                        air.layoutParams.height = overScroll
                        air.requestLayout()
                    }
                }
            }
        }
        return overScrollListener!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        initViewModel()
        restoreData()
        val v = inflater.inflate(R.layout.fragment_impresa_detalle, container, false)
        setView(v)
        return v
    }

    /**
     * Stops a pending table render before the view goes away, so it doesn't add views to a
     * destroyed layout.
     */
    override fun onDestroyView() {
        tableJob?.cancel()
        tableJob = null
        super.onDestroyView()
    }

    /**
     * Always posts, even on the main thread, so the runnable runs after the current work.
     */
    fun runOnUiThread(runMe: Runnable) { uiHandler.post(runMe) }

    /**
     * Stores the value for a later setView and resizes the spacer now if the view exists.
     */
    fun setOverScroll(overScroll: Int){
        this.overScroll = overScroll
        view?.let {
            val air = it.findViewById<View>(R.id.ImpresaDetalle_lyt_air)
            air.layoutParams.height = this.overScroll
            air.requestLayout()
        }
    }
}
