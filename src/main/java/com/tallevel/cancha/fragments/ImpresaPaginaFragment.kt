/*
 * Shows one page, or a spread of two pages, of a print edition, each drawn either as a PDF in a
 * CustomPDFReader or as an image loaded with Picasso into a ZoomImageView. getInstance packs the
 * URLs and the tabloid flag into the arguments, and onCreateView reads them to choose the single
 * or dual layout and to size each page. PDFs download asynchronously and open in renderPDF, while
 * images are fitted to the page width by setImageMatrix. pageLeft and pageRight hold the views
 * currently shown and are shared by the zoom handlers: switchView hides the other page while one
 * is zoomed, and lockNestedScroll stops ViewPager2 paging. onDestroyView closes the readers,
 * cancels image loads and clears both references.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.tallevel.cancha.R
import com.tallevel.cancha.activities.ImpresaActivity
import com.tallevel.cancha.impresa.DownloadPdfRadaee
import com.tallevel.cancha.interfaces.DownloadPdfFileRadaeeListener
import com.tallevel.cancha.interfaces.OnOverScrollChangedListener
import com.tallevel.cancha.interfaces.PdfGestureListener
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.CustomPDFReader
import com.tallevel.cancha.views.NestedScrollableHost
import com.tallevel.cancha.views.ZoomImageView
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.radaee.pdf.Document
import com.radaee.pdf.Global
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImpresaPaginaFragment : Fragment() {
    /**
     * Left page, or the only page in single mode, as either a CustomPDFReader or a ZoomImageView;
     * its parent is cast to a NestedScrollableHost by lockNestedScroll. It is null before
     * onCreateView and after onDestroyView.
     */
    private var pageLeft: View? = null
    /**
     * Set only by drawDualPDF, so it stays null in single mode and switchView then does nothing.
     */
    private var pageRight: View? = null
    /**
     * Stored by setOverScroll and applied to a reader only when renderPDF opens a document.
     */
    private var overScroll: Int = 0
    /**
     * Assigned in onCreateView before any page is drawn: the full screen width in single mode,
     * half of it in dual mode (a 2400 px wide screen gives 1200 px per page).
     */
    private var pageWidth: Int = 0
    private var overScrollListener: OnOverScrollChangedListener? = null

    companion object {
        private const val TAG = "ImpresaPaginaFragment"
        private const val KEY_URL_LEFT = "impresa_pdf_left"
        private const val KEY_URL_RIGHT = "impresa_pdf_right"
        private const val KEY_TABLOID = "impresa_tabloide"
        private const val KEY_DUALVIEW = "impresa_dual"
        /**
         * Reader ids from both layouts; onDestroyView closes whichever of them exist in the
         * inflated view.
         */
        private val READERS = intArrayOf(
                R.id.ImpresaPDF_pdf_left,
                R.id.ImpresaPDF_pdf_right,
                R.id.ImpresaPDF_pdf_mainSingle
        )

        /**
         * The right URL is stored only when it is non-null and non-empty. Dual view is fixed here
         * from the screen at creation time: a tabloid on a 2400x1080 screen gets two pages, while
         * in portrait it gets one and onCreateView never reads the right URL.
         */
        @JvmStatic
        fun getInstance(context: Context,
                        urlLeft: String?,
                        urlRight: String?,
                        isTabloid: Boolean): Fragment {
            val fragment = ImpresaPaginaFragment()

            val bundle = Bundle()
            bundle.putString(KEY_URL_LEFT, urlLeft)
            bundle.putBoolean(KEY_TABLOID, isTabloid)

            if (!Utilities.isNullorEmpty(urlRight)) {
                bundle.putString(KEY_URL_RIGHT, urlRight)
            }

            if (isTabloid && Screen.getWidth(context) > Screen.getHeight(context)) {
                bundle.putBoolean(KEY_DUALVIEW, true)
            }

            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Used only for dual pages: a zoom-out that reaches the limit restores both pages, and any
     * other zoom event hides the opposite page and stretches this reader. The width is set before
     * the download so the two readers share the screen while loading.
     */
    private fun configurePDF(pdfReader: CustomPDFReader, url: String?) {
        pdfReader.setPdfGestureListener(object : PdfGestureListener {
            override fun inZoom(inZoom: Boolean) {
                lockNestedScroll(inZoom)
            }

            override fun onTap(reader: CustomPDFReader, tapType: Int) {}

            override fun onZoom(reader: CustomPDFReader, zoomOut: Boolean, limitReached: Boolean) {
                switchView(reader, zoomOut && limitReached)
            }

            override fun onScroll(reader: CustomPDFReader, scrollType: Int) {
                // do nothing
            }
        })

        pdfReader.layoutParams.width = pageWidth
        pdfReader.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        val context = pdfReader.context
        downloadPDF(context, url, pdfReader)
    }

    private fun downloadPDF(context: Context, url: String?, pdfReader: CustomPDFReader) {
        // Only URLs containing ".pdf", in any case, are downloaded; null or any other URL leaves
        // the reader without a document.
        if (url == null || !url.contains(".pdf", ignoreCase = true)) {
            return
        }

        // The result arrives in onPdfReady and goes to renderPDF, which also handles a null
        // document.
        DownloadPdfRadaee(context, url,
                object : DownloadPdfFileRadaeeListener {
                    override fun onPdfReady(pdf: Document?) {
                        renderPDF(pdf, pdfReader)
                    }
                }).execute()
    }

    /**
     * Each side is decided on its own: a null URL or one containing ".pdf" gets a PDF reader, and
     * anything else gets an image view. The progress bar is shown at once and hidden by the
     * callback that finishes a page.
     */
    private fun drawDualPDF(inflater: LayoutInflater,
                            container: ViewGroup?,
                            urlLeft: String?,
                            urlRight: String?): View {
        val v = inflater.inflate(R.layout.item_ei_pdf_dual, container, false)
        showProgress(v, true)

        val pdfLeft = v.findViewById<CustomPDFReader>(R.id.ImpresaPDF_pdf_left)
        val pdfRight = v.findViewById<CustomPDFReader>(R.id.ImpresaPDF_pdf_right)

        // A null URL still takes the PDF branch; downloadPDF then returns early and the reader
        // stays without a document.
        if (urlLeft == null ||
                urlLeft.contains(".pdf")) {
            configurePDF(pdfLeft, urlLeft)
            pageLeft = pdfLeft

            v.findViewById<NestedScrollableHost?>(R.id.nestedscroll_ImpresaPDF_pdf_left)?.visibility = View.VISIBLE
        } else {
            v.findViewById<NestedScrollableHost?>(R.id.nestedscroll_ImpresaPDF_tiv_left)?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the reader still holds its place in the layout.
            pdfLeft.visibility = View.INVISIBLE
            val img = v.findViewById<ZoomImageView>(R.id.ImpresaPDF_tiv_left)

            Picasso
                    .get()
                    .load(urlLeft)
                    .into(img, object : Callback {
                        // The image is sized to pageWidth before setImageMatrix reads that width.
                        // The move listener is registered only after a successful load.
                        override fun onSuccess() {
                            showProgress(v, false)
                            img.layoutParams.width = pageWidth
                            img.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                            img.visibility = View.VISIBLE
                            img.scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageMatrix(img)

                            img.setOnTouchImageViewListener(object : ZoomImageView.OnTouchImageViewListener {
                                override fun onMove() {
                                    onTouchImageViewMove(img)
                                }
                            })
                        }

                        override fun onError(e: Exception) {
                            Log.e(TAG, "Error al descargar imagen. urlLeft: $urlLeft. Excepcion: $e")
                        }
                    })
            // Assigned before the image loads, so switchView and lockNestedScroll can act on this
            // view while it is still empty.
            pageLeft = img
        }

        if (urlRight == null ||
                urlRight.contains(".pdf")) {
            configurePDF(pdfRight, urlRight)
            pageRight = pdfRight

            v.findViewById<NestedScrollableHost?>(R.id.nestedscroll_ImpresaPDF_pdf_right)?.visibility = View.VISIBLE
        } else {
            v.findViewById<NestedScrollableHost?>(R.id.nestedscroll_ImpresaPDF_tiv_right)?.visibility = View.VISIBLE
            pdfRight.visibility = View.INVISIBLE
            val img = v.findViewById<ZoomImageView>(R.id.ImpresaPDF_tiv_right)

            Picasso
                    .get()
                    .load(urlRight)
                    .into(img, object : Callback {
                        override fun onSuccess() {
                            showProgress(view, false)
                            img.layoutParams.width = pageWidth
                            img.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                            img.visibility = View.VISIBLE
                            img.scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageMatrix(img)

                            img.setOnTouchImageViewListener(object : ZoomImageView.OnTouchImageViewListener {
                                override fun onMove() {
                                    onTouchImageViewMove(img)
                                }
                            })
                        }

                        override fun onError(e: Exception) {
                            Log.e(TAG, "Error al descargar imagen. urlRight: $urlRight. Excepcion: $e")
                        }
                    })

            pageRight = img
        }

        return v
    }

    /**
     * The check lowercases the URL with Utils.LOCALE_MX, so ".PDF" also counts as a PDF, and a
     * null URL goes to the image branch. Zoom and scroll here toggle the activity toolbar instead
     * of switching pages.
     */
    private fun drawSinglePDF(inflater: LayoutInflater,
                              container: ViewGroup?,
                              url: String?): View {
        val v = inflater.inflate(R.layout.item_ei_pdf_single, container, false)
        showProgress(v, true)

        if (url == null ||
                !url.lowercase(Utils.LOCALE_MX).contains(".pdf")) {
            // GONE removes the unused PDF host from the layout entirely.
            v.findViewById<View>(R.id.nestedscroll_ImpresaPDF_pdf_mainSingle).visibility = View.GONE
            val img = v.findViewById<ZoomImageView>(R.id.ImpresaPDF_tiv_mainSingle)

            Picasso
                    .get()
                    .load(url)
                    .into(img, object : Callback {
                        override fun onSuccess() {
                            showProgress(view, false)
                            setImageMatrix(img)

                            img.setOnTouchImageViewListener(object : ZoomImageView.OnTouchImageViewListener {
                                override fun onMove() {
                                    onTouchImageViewMove(img)
                                }
                            })
                        }

                        override fun onError(e: Exception) {
                            Log.e(TAG, "Error al descargar imagen $url. Excepcion: $e")
                        }
                    })

            pageLeft = img
            return v
        }

        v.findViewById<View>(R.id.nestedscroll_ImpresaPDF_tiv_mainSingle).visibility = View.GONE
        val pdfSingle = v.findViewById<CustomPDFReader>(R.id.ImpresaPDF_pdf_mainSingle)

        downloadPDF(inflater.context, url, pdfSingle)
        pdfSingle.setPdfGestureListener(object : PdfGestureListener {
            override fun inZoom(inZoom: Boolean) {
                lockNestedScroll(inZoom)
            }

            override fun onTap(reader: CustomPDFReader, tapType: Int) {}

            override fun onZoom(reader: CustomPDFReader, zoomOut: Boolean, limitReached: Boolean) {
                showToolbar(zoomOut)
            }

            override fun onScroll(reader: CustomPDFReader, scrollType: Int) {
                // Only scroll type 32 shows the toolbar; every other type hides it.
                showToolbar(scrollType == 32)
            }
        })

        // pageRight stays null here, so lockNestedScroll affects only this page's host.
        pageLeft = pdfSingle
        return v
    }

    /**
     * An unzoomed image restores both pages through switchView, and a zoomed one hides the other
     * page. Paging is locked while zoomed so that panning the image does not turn the pager.
     */
    internal fun onTouchImageViewMove(touchImageView: ZoomImageView) {
        val zoomIn = !touchImageView.isZoomed
        switchView(touchImageView, zoomIn)
        lockNestedScroll(touchImageView.isZoomed)
    }

    /**
     * A failed download arrives as a null document and shows a toast. The progress bar is hidden
     * in both cases.
     */
    private fun renderPDF(pdf: Document?, pdfReader: CustomPDFReader) {
        // The download can finish after the view is gone; the document is then closed instead of
        // being opened into a destroyed reader.
        val view = view ?: run {
            pdf?.Close()
            return
        }

        if (pdf != null) {
            pdfReader.PDFOpen(pdf, pdfReader)
            pdfReader.visibility = View.VISIBLE
            pdfReader.setOverScroll(overScroll)
        } else {
            Utilities.showCustomToast(
                    resources.getString(R.string.msg_loading_page_fail),
                    Toast.LENGTH_SHORT,
                    1,
                    view.context)
        }

        showProgress(view, false)
    }

    /**
     * Scales the bitmap from the top-left corner so its width fills the view, then sets the view
     * height to keep the aspect ratio. For a width of 960 and a 1200x1800 bitmap: scale = 960 /
     * 1200 = 0.8, and height = 1800 / 1200 * 960 = 1440. It expects the drawable to be a
     * BitmapDrawable.
     */
    private fun setImageMatrix(img: ImageView) {
        val bitmap = (img.drawable as BitmapDrawable).bitmap ?: return
        val matrix = img.imageMatrix
        val scale = img.layoutParams.width.toFloat() / bitmap.width
        matrix.setScale(scale, scale, 0.0f, 0.0f)
        img.scaleType = ImageView.ScaleType.MATRIX
        img.imageMatrix = matrix
        img.setImageBitmap(bitmap)

        val height = bitmap.height
        val width = bitmap.width
        img.layoutParams.height = ((height.toDouble() / width) * img.layoutParams.width).toInt()
    }

    private fun showProgress(v: View?, show: Boolean) {
        // A null view is ignored, so load callbacks that finish after the view is gone do nothing
        // here.
        v ?: return
        val progressBar = v.findViewById<View>(R.id.ImpresaPDF_pbr_top)
        progressBar.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    private fun showToolbar(show: Boolean) {
        // Does nothing unless the host activity is an ImpresaActivity.
        val a = activity as? ImpresaActivity ?: return
        a.showToolbar(show)
    }

    /**
     * Runs on the main thread after a 250 ms delay, then checks the view and both pages again,
     * because onDestroyView may have cleared them during the delay. Zooming out resets both pages
     * to pageWidth, shows both hosts and unlocks paging. Otherwise the other page's host is hidden
     * and the changed view is stretched to MATCH_PARENT.
     */
    private fun switchView(itemChanged: View?, isZoomOut: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(250)

            if (view != null &&
                    pageLeft != null &&
                    pageRight != null) {
                // Matched by reference, so any view other than pageLeft is treated as the right
                // page.
                val pageIsLeft = pageLeft == itemChanged

                if (isZoomOut) {
                    pageLeft?.layoutParams?.width = pageWidth
                    pageRight?.layoutParams?.width = pageWidth

                    (pageLeft?.parent as View).visibility = View.VISIBLE
                    (pageRight?.parent as View).visibility = View.VISIBLE

                    lockNestedScroll(false)
                } else {
                    if (pageIsLeft) {
                        (pageRight?.parent as View).visibility = View.GONE
                    } else {
                        (pageLeft?.parent as View).visibility = View.GONE
                    }

                    itemChanged?.layoutParams?.run { width = ViewGroup.LayoutParams.MATCH_PARENT }
                }
            }
        }
    }

    /**
     * Created on first request and cached until onDestroyView clears it. It passes the value only
     * to pages that are PDF readers, so image pages ignore it, and it does not update the stored
     * overScroll.
     */
    fun getOverScrollListener(): OnOverScrollChangedListener? {
        if (overScrollListener == null) {
            overScrollListener = object : OnOverScrollChangedListener {
                override fun onOverScrollChanged(x: Int) {
                    if (pageLeft is CustomPDFReader) (pageLeft as CustomPDFReader).setOverScroll(x)
                    if (pageRight is CustomPDFReader) (pageRight as CustomPDFReader).setOverScroll(x)
                }
            }
        }

        return overScrollListener
    }

    /**
     * Re-enables paging in the parent ViewPager2 when unlocking; pages whose view is null are
     * skipped.
     */
    fun lockNestedScroll(lock: Boolean) {
        (pageLeft?.parent as NestedScrollableHost?)?.enableViewPager2Parent(!lock)
        (pageRight?.parent as NestedScrollableHost?)?.enableViewPager2Parent(!lock)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A process-wide setting of the PDF library, so it applies to every reader: 2.7 in
        // landscape at density 3.0 or more, otherwise 4.0.
        Global.g_view_zoom_level = if (Screen.isLandscape(context) && Screen.getDensidad(context) >= 3.0f) {
            2.7f
        } else {
            4.0f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Without arguments an empty LinearLayout is returned. pageWidth must be set before the
        // draw methods run, because they size the views with it.
        val arguments = arguments ?: return LinearLayout(inflater.context)
        val urlLeft = arguments.getString(KEY_URL_LEFT)
        val urlRight = arguments.getString(KEY_URL_RIGHT)
        val dualView = arguments.getBoolean(KEY_DUALVIEW)
        val v: View

        if (dualView) {
            pageWidth = Screen.getWidth(inflater.context) / 2
            v = drawDualPDF(inflater, container, urlLeft, urlRight)
        } else {
            pageWidth = Screen.getWidth(inflater.context)
            v = drawSinglePDF(inflater, container, urlLeft)
        }

        val activity = activity

        // For tabloids, the spacer view takes the action bar height read from the AppCompat theme;
        // the typed array is recycled once its value is read.
        if (arguments.getBoolean(KEY_TABLOID) &&
                activity is AppCompatActivity) {
            val tv = activity.theme
                    .obtainStyledAttributes(R.style.Theme_AppCompat, intArrayOf(R.attr.actionBarSize))
            val value = TypedValue()
            tv.getValue(0, value)
            val actionBarHeight = value.getDimension(resources.displayMetrics).toInt()
            tv.recycle()

            v.findViewById<View>(R.id.Impresa_view_air).layoutParams.height = actionBarHeight
        }

        val color = ResourcesCompat.getColor(resources, R.color.hub_bkg_categ, null)

        // From API 29 the tint uses BlendModeColorFilter; earlier versions use the PorterDuff
        // setColorFilter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            v.findViewById<ProgressBar>(R.id.ImpresaPDF_pbr_top)
                    .indeterminateDrawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_IN)
        } else {
            v.findViewById<ProgressBar>(R.id.ImpresaPDF_pbr_top)
                    .indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        return v
    }

    override fun onDestroyView() {
        // Closes every reader present in either layout, cancels pending Picasso loads into the
        // image pages, then clears the references so that delayed switchView runs and later
        // listener calls find nothing to act on.
        view?.let { v ->
            READERS.forEach {
                v.findViewById<CustomPDFReader?>(it)?.PDFClose()
            }
        }

        if (pageLeft is ZoomImageView) {
            Picasso
                    .get()
                    .cancelRequest(pageLeft as ZoomImageView)
        }

        if (pageRight is ZoomImageView) {
            Picasso
                    .get()
                    .cancelRequest(pageRight as ZoomImageView)
        }

        pageLeft = null
        pageRight = null
        overScrollListener = null

        super.onDestroyView()
    }

    /**
     * Only stores the value; readers that are already open receive changes through
     * getOverScrollListener.
     */
    fun setOverScroll(amount: Int) {
        this.overScroll = amount
    }
}
