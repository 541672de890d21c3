/*
 * Shows a newspaper's print editions in two horizontal rails. A bottom rail lists issues parsed
 * from an XML list, and a top rail shows page thumbnails of one section. `downloadBottomData`
 * fills `gruposImpresa`, and `setBottomView` then picks the "cancha" or "suplementos" group
 * depending on `isSuplemento`. It makes that group's first section `currentSeccion`, fetching its
 * page XML through `downloadTopData` when it has no pages, and `setTopView` sizes and binds the
 * thumbnails. `onAttach` must run before `setTopView`, because it sets the screen size that
 * `setTopView` divides. `onCreateView` must run before it too, because it sets `cantPaginas`.
 * Tapping a thumbnail opens `ImpresaActivity` at that page, at most once per second.
 */
package com.tallevel.cancha.fragments

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.adapters.ImpresaBottomAdapter
import com.tallevel.cancha.adapters.ImpresaTopAdapter
import com.tallevel.cancha.interfaces.DownloadListener
import com.tallevel.cancha.interfaces.OpenImpresaPagina
import com.tallevel.cancha.objects.ImpresaGrupo
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.parsers.EdicionImpresaHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.EdicionImpresaFragmentViewModel
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.text.SimpleDateFormat
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

/**
 * Implements `Reloadable`, so that `reload` downloads the issue list again.
 */
class EdicionImpresaFragment : Fragment(), Reloadable {
    /**
     * Screen width and height, captured in `onAttach`.
     */
    private var sw = 0
    private var sh = 0
    /**
     * Number of thumbnails visible across the shorter screen side: 2.0 on phones, 3.0 on tablets,
     * set in `onCreateView`.
     */
    private var cantPaginas = 0.0
    /**
     * Null until the first `downloadBottomData`, which swaps in a new list that the XML handler
     * fills while parsing.
     */
    private var gruposImpresa: MutableList<ImpresaGrupo?>? = null
    private var ctx: Context? = null
    private var bttnImpresa: Button? = null
    private var imgbttnImpresa: ImageButton? = null
    private var txtEdicionActual: TextView? = null
    private var progressBar: ProgressBar? = null
    private var viewModel: EdicionImpresaFragmentViewModel? = null
    /**
     * Starts as an empty section, and is replaced by the chosen group's first section or by a
     * fresh object while page XML loads.
     */
    private var currentSeccion: ImpresaSeccion? = ImpresaSeccion()
    private var isSuplemento = false
    /**
     * Set at construction, so taps in the first second after the fragment is created are rejected
     * by `isPressedEnabled`.
     */
    var lastPressed: Long = System.currentTimeMillis()
    private val openImpresaPaginaListener: OpenImpresaPagina =
        object : OpenImpresaPagina {
            override fun onClickPage(position: Int) {
                if (isPressedEnabled()) {
                    showSeccionDetalleFragment(position)
                }
            }
        }

    /**
     * Switches to supplements mode: the text button gets the red border and red text, and the
     * image button gets the gray border and a white tint. The flag is mirrored into the view model
     * so that `restoreData` gets it back after recreation, and callers must still call
     * `setBottomView` to refresh the rails.
     */
    private fun changeEdiciones() {
        isSuplemento = true
        viewModel?.suplemento = isSuplemento
        bttnImpresa?.background = ResourcesCompat.getDrawable(resources, R.drawable.border, null)
        bttnImpresa?.setTextColor(resources.getColor(R.color.RED))
        imgbttnImpresa?.background = ResourcesCompat.getDrawable(resources, R.drawable.border_gray, null)
        // `requireActivity` throws when the fragment is detached, so the tint is only applied
        // while the activity is alive.
        if (Utilities.isActivityAlive(activity)) {
            imgbttnImpresa?.setColorFilter(resources.getColor(R.color.WHITE, requireActivity().theme))
        }
        txtEdicionActual?.setText(R.string.latest_magazine)
    }

    /**
     * When the `url_issues` config is empty, nothing is downloaded and the progress bar is left
     * visible.
     */
    private fun downloadBottomData() {
        if (ctx == null) {
            ctx = context
        }
        val urlXML = Utils.getDataManager(ctx).getConfig("url_issues")
        if (!Utilities.isNullorEmpty(urlXML)) {
            // The handler gets this same list reference and adds the parsed groups into it, so
            // `gruposImpresa` is complete once `onXMLSuccess` runs.
            gruposImpresa = ArrayList()
            Utils.downloadXML(urlXML, Xml.Encoding.UTF_8, EdicionImpresaHandler(gruposImpresa), object : DownloadListener {
                override fun onImageSuccess(
                    img: Drawable?,
                    imgBytes: ByteArray?,
                    id: Int,
                ) { // Not necessary
                }

                override fun onXMLSuccess() {
                    progressBar?.visibility = View.GONE
                    val act = activity
                    // A null activity means the fragment was detached during the download, so the
                    // result is dropped.
                    if (act != null) {
                        if (Utilities.isNullorEmptyList(gruposImpresa)) {
                            Utilities.showCustomToast(getString(R.string.not_possible_to_download), 0, 1, act)
                        } else {
                            setBottomView()
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds the URL as the `url_impresa` config, then `fechaPubl`, a slash, `directorio` and
     * ".xml". For example, base B, date value F and directory D give "B" + "F/D.xml".
     */
    private fun downloadTopData(
        fechaPubl: Long,
        directorio: String,
    ) {
        if (ctx == null) {
            ctx = context
        }
        val urlXML = Utils.getDataManager(ctx).getConfig("url_impresa") + fechaPubl + "/" + directorio + ".xml"
        // The parsed pages land in this new object rather than in the section stored in the group.
        currentSeccion = ImpresaSeccion()
        Utils.downloadXML(
            urlXML,
            Xml.Encoding.UTF_8,
            EdicionImpresaHandler(currentSeccion),
            object : DownloadListener {
                override fun onImageSuccess(
                    img: Drawable?,
                    imgBytes: ByteArray?,
                    id: Int,
                ) {
                }

                override fun onXMLSuccess() {
                    // `view` is null if the view was destroyed before the download finished, and
                    // then the top rail is left unchanged.
                    val v = view
                    if (v != null) {
                        setTopView(v)
                        // The supplements button is set enabled only after a section's pages have
                        // been loaded.
                        v.findViewById<View>(R.id.btn_menu_bottom_impresa).isEnabled = true
                    }
                }
            },
        )
    }

    /**
     * Mirror of `changeEdiciones` for today's edition: the colors are swapped, the image button is
     * tinted red and the flag is cleared.
     */
    private fun edicionDeHoy() {
        isSuplemento = false
        viewModel?.suplemento = isSuplemento
        bttnImpresa?.setTextColor(resources.getColor(R.color.WHITE))
        bttnImpresa?.background = ResourcesCompat.getDrawable(resources, R.drawable.border_gray, null)
        imgbttnImpresa?.background = ResourcesCompat.getDrawable(resources, R.drawable.border, null)
        if (Utilities.isActivityAlive(activity)) {
            imgbttnImpresa?.setColorFilter(resources.getColor(R.color.RED, requireActivity().theme))
        }
        txtEdicionActual?.setText(R.string.todays_edition)
    }

    /**
     * Returns the first group whose id is "cancha", or the first group when none matches.
     * `gruposImpresa` must be non-null, or `!!` throws.
     */
    private fun getCanchaGrupo(): ImpresaGrupo? {
        var grupo: ImpresaGrupo? = null
        for (impresaGrupo in gruposImpresa!!) {
            val idGrp = impresaGrupo?.id
            if (CANCHA == idGrp) {
                grupo = impresaGrupo
                break
            }
        }
        if (grupo == null && !Utilities.isNullorEmptyList(gruposImpresa)) {
            grupo = gruposImpresa!![0]
        }
        return grupo
    }

    /**
     * Returns the first group whose id is "suplementos", or else the second group, or null when
     * the list has fewer than two entries.
     */
    private fun getSuplementosGrupo(): ImpresaGrupo? {
        var grupo: ImpresaGrupo? = null
        for (impresaGrupo in gruposImpresa!!) {
            val idGrp = impresaGrupo?.id
            if (SUPLEMENTOS == idGrp) {
                grupo = impresaGrupo
                break
            }
        }
        if (grupo == null && !Utilities.isNullorEmptyList(gruposImpresa)) {
            grupo = if (gruposImpresa!!.size > 1) gruposImpresa!![1] else null
        }
        return grupo
    }

    private fun initViewModel() {
        // The provider is scoped to this fragment, so the view model and its `suplemento` flag
        // outlive configuration changes.
        viewModel = ViewModelProvider(this)[EdicionImpresaFragmentViewModel::class.java]
    }

    private fun restoreData() {
        isSuplemento = viewModel!!.suplemento
    }

    /**
     * Chooses the stats idfp key and the group from the current mode, then makes the group's first
     * section current. It does nothing when the view is gone, no group is found or the group has
     * no sections.
     */
    private fun setBottomView() {
        val v = view
        if (ctx == null) {
            ctx = context
        }
        val grupo: ImpresaGrupo?
        val idfp: String?
        if (isSuplemento) {
            idfp = Utils.getIdfp(ctx, "EISuplementos")
            grupo = getSuplementosGrupo()
        } else {
            idfp = Utils.getIdfp(ctx, "EIEjHoy")
            grupo = getCanchaGrupo()
        }
        if (v != null && grupo != null) {
            if (!Utilities.isNullorEmptyList(grupo.secciones)) {
                currentSeccion = grupo.secciones?.get(0)
                val format = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
                val formatNew = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Utils.LOCALE_MX)
                // Reformats the section's publication value from the "yyyyMMdd" pattern to
                // "yyyy-MM-dd hh:mm:ss" and wraps it as "&grcd3='eidate:…'" for the stat call.
                val grcd3 = "&grcd3='eidate:" + Utils.formatDate(format, formatNew, currentSeccion!!.fechaPublicacion.toString()) + "'"
                InfoStats3.sendInfoStat(
                    requireActivity(),
                    Utils.getModulo(context, "EIPortada")!!,
                    idfp,
                    currentSeccion!!.fechaPublicacion.toString(),
                    currentSeccion!!.isLibre,
                    grcd3,
                )
                // A section without pages triggers a download of its XML, and `setTopView` then
                // runs in that callback instead of here.
                if (Utilities.isNullorEmptyList(currentSeccion?.paginas)) {
                    downloadTopData(currentSeccion!!.fechaPublicacion!!.toLong(), currentSeccion!!.directorio!!)
                } else {
                    setTopView(v)
                }
                // Each cell is 30% of the longer screen side: on a 1080×2400 screen, 0.3 × 2400 =
                // 720.
                val anchoCelda =
                    ((max(Screen.getWidth(ctx!!), Screen.getHeight(ctx!!)) * 0.3).toInt()) // Tomo el 30% a lo alto
                if (Utilities.isActivityAlive(activity)) {
                    // The adapter gets a copy of the sections list rather than the group's own
                    // list.
                    val adapter = ImpresaBottomAdapter(requireActivity().layoutInflater, ArrayList(grupo.secciones!!) as MutableList<ImpresaSeccion>, anchoCelda)
                    val riel = v.findViewById<RecyclerView>(R.id.Impresa_hlv_ediciones)
                    riel.adapter = adapter
                }
            }
        }
    }

    /**
     * For each page of the current section, uses `interactivaUrl` when it is non-empty and
     * `thumbUrl` otherwise, and stores a transformer URL sized `w`×`h` in `thumbnailUrl`.
     */
    private fun setThumbnailGallery(
        w: Int,
        h: Int,
    ) {
        if (ctx == null) {
            ctx = context
        }
        if (currentSeccion != null) {
            if (!Utilities.isNullorEmptyList(currentSeccion!!.paginas)) {
                for (pag in currentSeccion!!.paginas!!) {
                    val srcImg = if (Utilities.isNullorEmpty(pag.interactivaUrl)) pag.thumbUrl else pag.interactivaUrl
                    // URLs that already contain "imagetransformer" are left as they are, so
                    // repeated calls don't wrap them twice.
                    if (srcImg != null && !srcImg.contains("imagetransformer")) {
                        pag.thumbnailUrl = Utils.getImgTransformerURL(ctx, srcImg, w, h)
                    }
                }
            }
        }
    }

    private fun setTopView(v: View) {
        // Thumbnail height is the shorter screen side divided by `cantPaginas`: 1080 / 2.0 = 540.
        // With an aspect of 0.75, the width is 405.
        val h = (min(sh, sw) / cantPaginas).toInt()
        setThumbnailGallery((h * currentSeccion!!.aspect).toInt(), h)
        val act: Activity? = activity
        if (act != null) {
            val adapter =
                ImpresaTopAdapter(
                    act.layoutInflater,
                    currentSeccion,
                    h,
                )
            // The listener routes taps through `isPressedEnabled` before opening the page.
            adapter.setOpenPageListener(openImpresaPaginaListener)
            val riel = v.findViewById<RecyclerView>(R.id.Impresa_hlv_thumbs)
            riel.adapter = adapter
        }
    }

    /**
     * Opens `ImpresaActivity` at the tapped page, but only when the current section has pages.
     */
    private fun showSeccionDetalleFragment(position: Int) {
        if (currentSeccion != null) {
            if (!Utilities.isNullorEmptyList(currentSeccion!!.paginas)) {
                if (ctx == null) {
                    ctx = context
                }
                ImpresaActivity.open(ctx!!, currentSeccion!!, position)
            }
        }
    }

    /**
     * Accepts a press only when more than 1000 ms have passed since the last accepted one.
     * `lastPressed` moves only on acceptance, so rapid taps don't extend the block.
     */
    fun isPressedEnabled(): Boolean {
        return if (System.currentTimeMillis() - lastPressed > 1000L) {
            lastPressed = System.currentTimeMillis()
            true
        } else {
            false
        }
    }

    override fun onAttach(context: Context) {
        // Screen size is read before `super.onAttach`; `onCreateView` and `setTopView` both depend
        // on it.
        sw = Screen.getWidth(context)
        sh = Screen.getHeight(context)
        super.onAttach(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_edicion_impresa, container, false)
        initViewModel()
        restoreData()
        // Both click listeners change the mode and then rebuild the rails from the groups already
        // downloaded, without fetching the list again.
        val changeEdiciones = View.OnClickListener {
            changeEdiciones()
            setBottomView()
        }
        val edicionDeHoy = View.OnClickListener {
            edicionDeHoy()
            setBottomView()
        }
        ctx = inflater.context
        cantPaginas =
            if (Screen.isTablet(ctx!!)) CANT_IMG_VISIBLES_RIEL_TABLET_PORT else CANT_IMG_VISIBLES_RIEL_CELULAR
        val w = (min(sh, sw) / cantPaginas).toInt()
        progressBar = v.findViewById(R.id.progressBar)
        // The thumbnail rail is 1.15 times the base thumbnail size: with 1080 / 2.0 = 540, the
        // height is 621.
        v.findViewById<View>(R.id.Impresa_hlv_thumbs).layoutParams.height = (w * 1.15).toInt()
        txtEdicionActual = v.findViewById(R.id.Impresa_txt_actual)
        bttnImpresa = v.findViewById(R.id.btn_menu_bottom_impresa)
        imgbttnImpresa = v.findViewById(R.id.imgbtn_menu_bottom_impresa)
        bttnImpresa?.setOnClickListener(changeEdiciones)
        imgbttnImpresa?.setOnClickListener(edicionDeHoy)
        // Reapplies the saved mode before the download starts, so that `setBottomView` picks the
        // matching group when the list arrives.
        if (isSuplemento) {
            changeEdiciones()
        } else {
            edicionDeHoy()
        }
        downloadBottomData()
        return v
    }

    /**
     * Downloads the issue list again. When its config URL is empty, nothing is re-fetched.
     */
    override fun reload() {
        downloadBottomData()
    }

    /**
     * Holds the argument keys, the visible-thumbnail counts and the group ids used to find the
     * "cancha" and "suplementos" groups.
     */
    companion object {
        private const val KEY_CAME_FROM_SCHEME = "cameFromScheme"
        private const val KEY_IMPRESA_SECION_NOMBRE = "impresaSeccionId"
        private const val CANT_IMG_VISIBLES_RIEL_CELULAR = 2.0
        private const val CANT_IMG_VISIBLES_RIEL_TABLET_PORT = 3.0
        private const val CANCHA = "cancha"
        private const val SUPLEMENTOS = "suplementos"
        /**
         * Static, so its value is shared by every instance of the fragment; it is written through
         * `setPageSelected`.
         */
        private var pageSelected = 0
        private const val isToday = true

        /**
         * Stores `cameFromScheme` and `nombreSeccion` in the fragment's arguments under the keys
         * above.
         */
        @JvmStatic
        fun newInstance(
            cameFromScheme: Boolean,
            nombreSeccion: String?,
        ): EdicionImpresaFragment {
            val fragment = EdicionImpresaFragment()
            val args = Bundle()
            args.putBoolean(KEY_CAME_FROM_SCHEME, cameFromScheme)
            args.putString(KEY_IMPRESA_SECION_NOMBRE, nombreSeccion)
            fragment.setArguments(args)
            return fragment
        }

        @JvmStatic
        fun setPageSelected(position: Int) {
            pageSelected = position
        }
    }
}
