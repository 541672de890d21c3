/*
 * Shows a table of contents for one page of a printed edition at a time: a header with the page
 * number, a list of that page's articles, and left and right arrows that step between pages. The
 * caller hands in the pages and the listener through setPaginas and setPageListener before the
 * view is created. onCreateView then seeds a ViewModel with them and reads the positions back, so
 * a recreated dialog keeps its page. Page and article choices reach the reader through the
 * PageChangeListener, after a 250 ms delay. On tablets this happens on every step and the dialog
 * is dismissed as a window. On phones it happens in onDestroy and the back stack is popped.
 */
package com.tallevel.cancha.dialogs

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.ImpresaTocAdapter
import com.tallevel.cancha.fragments.ImpresaDetallePagerFragment
import com.tallevel.cancha.objects.ImpresaPagina
import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.viewmodels.ImpresaTocDialogViewModel
import com.tallevel.grdroid.interfaces.Navigable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Fragment que muestra la tabla de contenido de una edición impresa.
 */
class ImpresaTocDialog : DialogFragment(), Navigable {

    private var viewModel: ImpresaTocDialogViewModel? = null

    private var listener: ImpresaDetallePagerFragment.PageChangeListener? = null
    private var isTablet = false

    /**
     * Empty until setPaginas is called; restoreData replaces it with the ViewModel's list.
     */
    private var paginas: List<ImpresaPagina> = ArrayList()
    var pagePosition = 0
    var articlePosition = 0
    /**
     * The page shown when the view was built; onDestroy compares against it to decide whether the
     * reader must be told of a page change.
     */
    private var initPage = 0

    // Navegación entre páginas; el tag de la vista indica la dirección.
    private val cListener = View.OnClickListener { v ->
        executeNavigation(v.tag.toString().toInt())
    }

    // Dirige a la página y artículo asociado.
    private val onArticleClicked = View.OnClickListener { v ->
        articlePosition = v.tag as Int
        // The row tag is read as the article's index within the current page; the reader jumps
        // there before the dialog closes.
        listener?.changeArticle(articlePosition)
        close()
    }

    // Cierra el fragmento y regresa al lector de ediciones impresas.
    private fun close() {
        // The scope is not tied to the fragment's lifecycle, and Dispatchers.Main posts the work,
        // so the dismissal runs after the current call returns, even when called from
        // onCreateView.
        CoroutineScope(Dispatchers.Main).launch {
            if (isTablet) {
                // Hay que cerrar el dialogo como ventana emergente.
                dismissAllowingStateLoss()
            } else {
                // Se cierra como fragmento.
                activity?.supportFragmentManager?.popBackStack()
            }
        }
    }

    private fun initViewModel() {
        // ViewModelProvider only uses the factory when no ViewModel exists yet for this fragment.
        // The current pages and positions therefore seed it only on first creation; later
        // creations get the stored values back.
        viewModel = ViewModelProvider(
            this,
            ImpresaTocDialogViewModel.Factory(paginas, pagePosition, articlePosition)
        )[ImpresaTocDialogViewModel::class.java]
    }

    /**
     * Must follow initViewModel, since it overwrites the fields with the ViewModel's copies.
     */
    private fun restoreData() {
        viewModel?.let { viewModel ->
            paginas = viewModel.listPaginas
            pagePosition = viewModel.pagePosition
            articlePosition = viewModel.articlePosition
        }
    }

    private fun updateData(v: View?) {
        // Skips the update when the view is gone or the position is outside the list. Resetting
        // articlePosition to 0 makes every page change select that page's first article.
        if (v != null && pagePosition in paginas.indices) {
            val rcyMain: RecyclerView = v.findViewById(R.id.ImpresaTOC_rcy_main)
            val adapter = rcyMain.adapter as ImpresaTocAdapter?
            adapter?.setData(paginas[pagePosition].articulos as List<ImpresaArticulo>?)
            articlePosition = 0
        }
    }

    private fun updateNavigation(v: View?) {
        if (v != null) {
            // The left arrow is hidden on page 0 and the right one on the last page. For example,
            // 5 pages give a max of 4. INVISIBLE keeps the arrows' space in the layout.
            v.findViewById<View>(R.id.ImpresaTOC_img_left).visibility = if (pagePosition <= 0) View.INVISIBLE else View.VISIBLE
            v.findViewById<View>(R.id.ImpresaTOC_img_right).visibility = if (pagePosition < getMaxPosition()) View.VISIBLE else View.INVISIBLE
            if (!Utilities.isNullorEmptyList(paginas) && pagePosition < paginas.size) {
                val tvHeader: TextView = v.findViewById(R.id.ImpresaTOC_txt_header)
                tvHeader.text = "Página ${paginas[pagePosition].numPag}"
            }
        }
    }

    /**
     * Type 0 moves back one page and 1 moves forward; any other value only refreshes. The new page
     * and the reset article are copied into the ViewModel so they survive recreation.
     */
    override fun executeNavigation(type: Int) {
        val v = view
        when (type) {
            0 -> {
                pagePosition--
            }
            1 -> {
                pagePosition++
            }
        }

        updateNavigation(v)
        updateData(v)
        viewModel?.pagePosition = pagePosition
        viewModel?.articlePosition = articlePosition

        if (isTablet) {
            // Tablets report every step while the dialog stays open; phones wait for onDestroy.
            CoroutineScope(Dispatchers.Main).launch {
                delay(250)
                listener?.let {
                    it.changePage(pagePosition)
                    it.changeArticle(articlePosition)
                }
            }
        }
    }

    override fun getActualPosition(): Int = pagePosition

    /**
     * Returns -1 for an empty list, which keeps the right arrow hidden.
     */
    override fun getMaxPosition(): Int = paginas.size - 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Decides both how close works and which background styling is applied below.
        isTablet = Screen.isTablet(inflater.context)

        // Fondo del dialogo.
        val d = dialog
        if (d != null) {
            // A window feature must be requested before the dialog's content is set, so this runs
            // ahead of inflation.
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val w = d.window
            w?.setBackgroundDrawableResource(R.drawable.bkg_ei_toc_dialog)
        }

        val v = inflater.inflate(R.layout.dialog_ei_toc, container, false)
        v.findViewById<View>(R.id.ImpresaTOC_img_left).setOnClickListener(cListener)
        v.findViewById<View>(R.id.ImpresaTOC_img_right).setOnClickListener(cListener)

        // Coomenzamos la configuracion.
        initViewModel()
        restoreData()

        // Caso raro.
        if (paginas.isEmpty()) {
            // close only posts the dismissal, so the rest of this method still runs and returns
            // the inflated view.
            close()
        }

        if (!Utilities.isNullorEmptyList(paginas)) {
            // A saved position beyond the list falls back to the first page; for example, 7 with 5
            // pages becomes 0.
            pagePosition = if (pagePosition < paginas.size) pagePosition else 0

            // Configuramos el header.
            val tvHeader: TextView = v.findViewById(R.id.ImpresaTOC_txt_header)
            tvHeader.text = "Página ${paginas[pagePosition].numPag}"

            // Configuramos el recycler.
            val rcy: RecyclerView = v.findViewById(R.id.ImpresaTOC_rcy_main)
            rcy.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
            // The adapter gets the current page's articles and the selected article index.
            rcy.adapter = ImpresaTocAdapter(inflater,
                paginas[pagePosition].articulos as List<ImpresaArticulo>?,
                articlePosition,
                onArticleClicked)

            val dline = ResourcesCompat.getDrawable(resources, R.drawable.line_horizontal_gray, null)
            if (dline != null) {
                DividerItemDecoration(inflater.context, LinearLayoutManager.VERTICAL).apply {
                    setDrawable(dline)
                    rcy.addItemDecoration(this)
                }
            }

            updateNavigation(v)
        }

        // Recorded after clamping, so onDestroy compares against the page that was actually shown.
        initPage = pagePosition

        // Fondo del titulo
        if (!isTablet) {
            v.findViewById<View>(R.id.ImpresaTOC_rly_header).setBackgroundColor(
                ResourcesCompat.getColor(resources,
                R.color.ediciones_anteriores_meses, null))
            v.findViewById<View>(R.id.ImpresaTOC_rcy_main).setBackgroundColor(Color.BLACK)
            v.setBackgroundColor(Color.BLACK)
        }

        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        // Actualizamos el detalle si hay cambio de pagina y artículo.
        val re = initPage != pagePosition
        // Phones report only here, and only when the page differs from initPage. An article picked
        // on the same page already went through onArticleClicked.
        if (re && !isTablet) {
            // The scope is not bound to this fragment, so the delayed callback still runs after
            // destruction.
            CoroutineScope(Dispatchers.Main).launch {
                delay(250)
                listener?.let {
                    it.changePage(pagePosition)
                    it.changeArticle(articlePosition)
                }
            }
        }
    }

    override fun onStart() {
        val d = dialog
        if (d != null) {
            d.setCanceledOnTouchOutside(true)
            val w = d.window
            if (w != null && activity != null) {
                val context = requireActivity().baseContext
                val wlp = w.attributes
                // Parametros para dialog
                w.setGravity(Gravity.END or Gravity.TOP)
                w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // Factores de correcion del ancho por tipo de dispositivo
                var factor = 1f
                // Phones use the full screen width; tablets use 45% in portrait and 35% in
                // landscape.
                if (Screen.isTablet(context)) {
                    factor = if (Screen.isPortrait(context)) {
                        .45f
                    } else {
                        .35f
                    }
                }
                wlp.x = 0 // x position
                wlp.y = 0 // y position
                wlp.width = (Screen.getWidth(context) * factor).toInt()
                // The height is the screen's shorter side minus 80 dp in pixels; for example, a
                // short side of 800 px at density 2 gives 800 - 160 = 640 px.
                val resta = -72 - 8
                wlp.height = (min(Screen.getHeight(context),
                    Screen.getWidth(context)) + resta * Screen.getDensidad(context)).toInt()
                w.attributes = wlp
            }
        }
        // The attributes are set before super.onStart shows the dialog.
        super.onStart()
    }
    // Listener para el cambio entre página y artículos.
    fun setPageListener(listener: ImpresaDetallePagerFragment.PageChangeListener?) {
        // Held only in a field; after recreation it is null until set again, and the safe calls
        // skip every callback.
        this.listener = listener
    }

    // Establecemos la lista de páginas.
    fun setPaginas(paginas: List<ImpresaPagina>) {
        // Takes effect for the first display only if called before the view is created; afterwards
        // the ViewModel's list wins.
        this.paginas = paginas
    }
}
