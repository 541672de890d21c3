/*
 * Displays one gallery page, either a single zoomable image or two side by side, chosen by the
 * view type in its arguments. getInstance packs URLs, position, aspect ratio and view type into
 * the arguments and stores the switch listener in a companion field. onAttach copies the arguments
 * into fields and fixes the shared image width once. onCreateView then inflates the matching
 * layout and calls cargarImagenMaximizar, which requests each image through
 * Utils.getTransformedURL and loads it with a spinner placeholder. A page created with a video
 * folio also shows a play icon that fetches the video's data and opens it in MediaActivity.
 */
package com.tallevel.cancha.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.MediaActivity
import com.tallevel.cancha.parsers.VideoFotoTiendaParser
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.ZoomImageView
import com.tallevel.grdroid.interfaces.SwitchViewListener
import com.tallevel.grdroid.media.MediaVideo
import com.tallevel.grdroid.media.Video
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso
import kotlin.math.max

/**
 * Maneja la visualización de fotogalerías
 */
class GalleryPageFragment : Fragment(){
    private var mUrlImgIzq: String? = null
    private var mUrlImgDer: String? = null
    private var posicion = 0
    private var aspectRatio = 0f
    private var imgIzquierda: ImageView? = null
    private var imgDerecha: ImageView? = null
    private var playVisible = false
    private var videoFolio: String? = null

    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        val args = arguments
        if (args != null) {
            mUrlImgIzq = args.getString(KEY_IMG_IZQ)
            mUrlImgDer = args.getString(KEY_IMG_DER)
            posicion = args.getInt(KEY_POSICION)
            playVisible = args.getBoolean(KEY_PLAY_VISIBLE, false)
            videoFolio = args.getString(KEY_VIDEO_FOLIO, "")
            aspectRatio = args.getFloat(KEY_ASPECT)
        }
        // imgWidth lives in the companion, so the first attach fixes it for all pages. It is the
        // longer screen side, so a 1080x2340 screen requests 2340 px images in either orientation.
        if (0 == imgWidth) {
            val displayMax = activity.let { max(Screen.getWidth(it), Screen.getHeight(it)) }
            imgWidth = displayMax
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView: View
        val args = arguments
        rootView = if (args != null) {
            // 4 builds the single layout, 5 the double one, and any other value or missing
            // arguments give a blank View. The tag holds posicion as text.
            when (args.getInt(KEY_TIPO_VISTA)) {
                KEY_IS_VIEW_INDIVIDUAL_IMG -> {
                    individual(inflater, container).apply {
                        this.tag = posicion.toString()
                    }
                }
                KEY_IS_VIEW_DOBLE_IMG -> {
                    doble(inflater, container).apply {
                        this.tag = posicion.toString()
                    }
                }
                else -> View(inflater.context)
            }
        } else {
            View(inflater.context)
        }
        return rootView
    }

    private fun doble(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.image_detail_fragment_doble, container, false)
        imgIzquierda = rootView.findViewById(R.id.PhotoDetailD_tiv_left)
        imgDerecha = rootView.findViewById(R.id.PhotoDetailD_tiv_right)
        imgIzquierda?.setOnClickListener(cListener)
        imgDerecha?.setOnClickListener(cListener)
        // Each image takes half the screen, narrowed by the aspect ratio when one is set
        val halfWidth = Screen.getWidth(rootView.context) / 2
        // A positive aspect ratio narrows each half. A 1080 px screen gives a 540 px half, and a
        // ratio of 0.75 removes 135 px, leaving 405 px. A ratio of 0 keeps 540 px, and ratios
        // above 1 make the reduction negative and the image wider.
        val reduction = if (0.0f < aspectRatio) (halfWidth * (1 - aspectRatio)).toDouble() else 0.0
        val width = (halfWidth - reduction).toInt()
        val params1 = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT)
        // The left image is pinned to its parent's right edge, while the right one keeps
        // RelativeLayout's default top-left placement.
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        val params2 = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT)
        imgIzquierda?.layoutParams = params1
        imgDerecha?.layoutParams = params2
        // Each image's tag holds its untransformed URL.
        imgIzquierda?.tag = mUrlImgIzq
        imgDerecha?.tag = mUrlImgDer
        cargarImagenMaximizar(rootView, inflater.context)
        return rootView
    }

    /**
     * Tapping either image in the double layout asks the listener to switch view. That listener is
     * the one passed to the most recent getInstance call, shared by every page.
     */
    private val cListener = View.OnClickListener {
        sListener?.switchView(true)
    }

    private fun individual(inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.image_detail_fragment, container, false)
        imgIzquierda = view.findViewById(R.id.PhotoDetail_tiv_main)
        imgIzquierda?.tag = mUrlImgIzq
        cargarImagenMaximizar(view, inflater.context)
        return view
    }

    /**
     * Builds the request URL from the configured articles host, the folio and the group id. The
     * parsed response's "jsonResponse" entry is opened only when the download succeeded, the entry
     * is a Video and a MainActivity instance exists.
     */
    private fun openVideo(video_id: String?) {
        val context = activity
        @Suppress("DEPRECATION")
        val host = Utils.getDataManager(context).getConfig("url_ws_articulos")
        val url = host + "videolocal/" + video_id + "/" + Utils.getIdGrupo(context!!)
        JsonDownloader().parser(VideoFotoTiendaParser()).async(url, { success, response ->
            val video = response?.get("jsonResponse") as? Video
            if (success && video != null && MainActivity.getInstance() != null) {
                MediaActivity.openVideo(MainActivity.getInstance(), video as MediaVideo?, "fotogaleria")
            }
        })
    }

    private fun setImage(rootView: View?, img: ImageView?, url: String?){
        img?.let {
            rootView?.let {
                val ivDraw = rootView.findViewById<ImageView>(R.id.ivIconPlay)
                ivDraw.visibility = if (playVisible) View.VISIBLE else View.GONE
                // With a video, the image must be a ZoomImageView. Setting both zoom limits to the
                // current zoom locks it, so the play icon stays the only interaction.
                if (playVisible) {
                    val zIv = img as ZoomImageView
                    val min = zIv.currentZoom
                    zIv.maxZoom = min
                    zIv.minZoom = min
                    ivDraw.setOnClickListener { openVideo(videoFolio) }
                }
            }
            val r = CircularProgressDrawable(requireContext())
            r.strokeWidth = 5f
            r.centerRadius = 30f
            r.setColorSchemeColors(Color.WHITE)
            r.start()
            // A white spinning progress drawable shows until Picasso finishes, with no fade-in.
            Picasso.get().load(url).placeholder(r).noFade().into(it)
        }
    }

    /**
     * The left image is requested at imgWidth wide with a height of 0, while the grid passes a
     * height instead. The right image uses the fragment's view and context, not rootView.
     */
    fun cargarImagenMaximizar(rootView: View, context: Context?) {
        if (imgIzquierda != null) {
            val foto = Utils.getTransformedURL(rootView.context,mUrlImgIzq, null, imgWidth, 0)
            setImage(rootView, imgIzquierda, foto)
        }
        if (imgDerecha != null) {
            val foto = Utils.getTransformedURL(view?.context,mUrlImgDer, null, imgWidth, 0)
            setImage(view, imgDerecha, foto)
        }
    }

    /**
     * Clears both drawables and drops the references so the fields no longer hold views once the
     * view is destroyed.
     */
    override fun onDestroyView() {
        imgDerecha?.let { iv ->
            iv.setImageDrawable(null)
            imgDerecha = null
        }
        imgIzquierda?.let { iv ->
            iv.setImageDrawable(null)
            imgIzquierda = null
        }
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "GalleryPageFragment"
        const val KEY_IS_VIEW_INDIVIDUAL_IMG = 4
        const val KEY_IS_VIEW_DOBLE_IMG = 5
        private var sListener: SwitchViewListener? = null
        private const val KEY_IMG_IZQ = "imagen_isquierda"
        private const val KEY_IMG_DER = "imagen_derecha"
        private const val KEY_POSICION = "posicion_imagen"
        private const val KEY_TIPO_VISTA = "tipo_vista"
        private const val KEY_ASPECT = "aspect"
        private const val KEY_PLAY_VISIBLE = "play_visible"
        private const val KEY_VIDEO_FOLIO = "video_folio"
        private const val KEY_URLPDF_IZQ = "url_pdf_izq"
        private const val KEY_URLPDF_DER= "url_pdf_der"
        private var imgWidth = 0

        @JvmStatic
        fun getInstance(imageUrlIzquierda: String?, imageUrlDerecha: String?, posicion: Int, aspectRatio: Float, tipoVista: Int, switchListener: SwitchViewListener?): GalleryPageFragment {
            val fragment = GalleryPageFragment()
            val args = Bundle()
            args.putString(KEY_IMG_IZQ, imageUrlIzquierda)
            args.putString(KEY_IMG_DER, imageUrlDerecha)
            args.putString(KEY_URLPDF_IZQ, imageUrlIzquierda)
            args.putString(KEY_URLPDF_DER, imageUrlDerecha)
            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)
            args.putInt(KEY_TIPO_VISTA, tipoVista)
            fragment.arguments = args
            sListener = switchListener
            return fragment
        }

        @JvmStatic
        fun getInstance(url: String?, posicion: Int, aspectRatio: Float, tipoVista: Int, switchListener: SwitchViewListener?): GalleryPageFragment {
            val fragment = GalleryPageFragment()
            val args = Bundle()
            args.putString(KEY_IMG_IZQ, url)
            args.putString(KEY_URLPDF_IZQ, url)
            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)
            args.putInt(KEY_TIPO_VISTA, tipoVista)
            fragment.arguments = args
            sListener = switchListener
            return fragment
        }

        @JvmStatic
        fun getInstance(
            url: String?,
            posicion: Int,
            aspectRatio: Float,
            tipoVista: Int,
            switchListener: SwitchViewListener?,
            folio: String?
        ): GalleryPageFragment {
            // The play icon is shown only when a non-empty folio was given, and onAttach reads the
            // folio back to pass to openVideo.
            val visible = !Utilities.isNullorEmpty(folio)
            val fragment = GalleryPageFragment()
            val args = Bundle()
            args.putString(KEY_IMG_IZQ, url)
            args.putString(KEY_URLPDF_IZQ, url)
            args.putInt(KEY_POSICION, posicion)
            args.putFloat(KEY_ASPECT, aspectRatio)
            args.putInt(KEY_TIPO_VISTA, tipoVista)
            args.putBoolean(KEY_PLAY_VISIBLE, visible)
            args.putString(KEY_VIDEO_FOLIO, folio)
            fragment.arguments = args
            sListener = switchListener
            return fragment
        }
    }
}
