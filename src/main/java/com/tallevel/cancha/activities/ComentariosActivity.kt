/*
 * Shows an article's comments in a pull-to-refresh list, loaded through two chained XML downloads.
 * getData first requests the TotalComentarios count into a ComentariosCantidad. On success,
 * comentsListener then requests page 1 of Comentarios, sized by that total, and
 * ComentariosContentHandler fills the shared comentarios list. The activity's own onXMLReady then
 * binds or refreshes the adapter. The article identifiers and the share bundle arrive as intent
 * extras set by the companion's open, which launches the screen only when the article reports more
 * than zero comments.
 */
package com.tallevel.cancha.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.ComentariosAdapter
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.Comentario
import com.tallevel.cancha.objects.ComentariosCantidad
import com.tallevel.cancha.parsers.ComentariosCantidadContentHandler
import com.tallevel.cancha.parsers.ComentariosContentHandler
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

class ComentariosActivity : ParentActivity(), DownloadListener {
    /**
     * The second download's handler fills this list; the adapter receives this same list both when
     * created and on refresh.
     */
    private val comentarios: MutableList<Comentario> = ArrayList()
    private var ivLoading: ImageView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var plaza = 0
    private var idProducto = 0
    private var tipoElemento = 0
    private var idElemento = 0
    /**
     * Restored from saved state and never updated otherwise, so it stays 0 on a fresh start and is
     * reapplied after every load, including refreshes.
     */
    private var scrollPos = 0
    /**
     * The share bundle from open; each share writes the comment keys into it again, overwriting
     * the values from the previous share.
     */
    private var shareContent: Bundle? = null
    private var comsCantidad: ComentariosCantidad? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comentarios)
        // Read before init so the very first load can restore the position.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SCROLL)) {
            scrollPos = savedInstanceState.getInt(KEY_SCROLL)
        }
        getExtras()
        init()
    }

    private fun getExtras() {
        // Missing extras default to 0, and that 0 is sent as is in both request URLs.
        plaza = intent.getIntExtra(KEY_PLAZA, 0)
        idProducto = intent.getIntExtra(KEY_ID_PRODUCTO, 0)
        tipoElemento = intent.getIntExtra(KEY_TIPO_ELEMENTO, 0)
        idElemento = intent.getIntExtra(KEY_ID_ELEMENTO, 0)
        shareContent = intent.getBundleExtra(KEY_SHARE_CONTENT)
    }

    private fun init() {
        refreshLayout = findViewById(R.id.swipeRefresh)
        if (refreshLayout != null) {
            // Clearing first drops the previous load's comments before the download chain runs
            // again.
            refreshLayout?.setOnRefreshListener {
                comentarios.clear()
                getData()
            }
        }
        ivLoading = findViewById(R.id.ivLoading)
        comsCantidad = ComentariosCantidad()
        getData()
    }

    private fun getData() {
        // For plaza 3, element 10, product 2 and type 1 this appends
        // TotalComentarios?plaza=3&idelemento=10&elementosXpag=0&idproducto=2&tipoelemento=1 to
        // the configured base.
        val url = (Utils.getDataManager(applicationContext).getConfig("url_ws_comentarios")
                + "TotalComentarios?plaza=" + plaza + "&idelemento=" + idElemento +
                "&elementosXpag=0&idproducto=" + idProducto + "&tipoelemento=" + tipoElemento)
        // A fresh count object per request, so a refresh never reads the total left over from an
        // earlier call.
        comsCantidad = ComentariosCantidad()
        showLoadingAnimation()
        // This result goes to comentsListener, not to the activity; the activity only hears from
        // the second request.
        Net.downloadXML(url, Xml.Encoding.UTF_8, ComentariosCantidadContentHandler(comsCantidad),
            comentsListener)
    }


    override fun onSaveInstanceState(outState: Bundle) {
        val rvComentarios = findViewById<RecyclerView>(R.id.rvComentarios)
        if (rvComentarios != null) {
            val layoutManager = rvComentarios.layoutManager
            if (layoutManager is LinearLayoutManager) {
                // Only a LinearLayoutManager can report the first visible position, so any other
                // manager saves nothing.
                outState.putInt(KEY_SCROLL, layoutManager.findFirstVisibleItemPosition())
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun onXMLReady(success: Boolean) {
        // Skips all UI work if the activity is already gone when the download ends.
        if (Utilities.isActivityAlive(this)) {
            stopLoadingAnimation()
            // With no comments the list is left as it was, but the loading image and the refresh
            // indicator still stop.
            if (comentarios.isNotEmpty()) {
                refreshLayout = findViewById(R.id.swipeRefresh)
                val rvComentarios = findViewById<RecyclerView>(R.id.rvComentarios)
                // A new layout manager is set on every load, and the saved position is applied to
                // that new manager.
                val linearLayoutManager = LinearLayoutManager(this)
                rvComentarios.layoutManager = linearLayoutManager
                // On refresh the existing adapter is reused and handed the same list object.
                if (rvComentarios.adapter != null) {
                    (rvComentarios.adapter as ComentariosAdapter?)?.refreshData(comentarios)
                } else {
                    val comentariosAdapter = ComentariosAdapter(layoutInflater, comentarios)
                    comentariosAdapter.setComentariosAdapterListener(object: ComentariosAdapter.ComentariosAdapterListener {
                        override fun onComentarioCompartir(comentario: Comentario) {
                            compartirComentario(comentario)
                        }
                    })
                    rvComentarios.adapter = comentariosAdapter
                }
                linearLayoutManager.scrollToPosition(scrollPos)
            }
            if (refreshLayout != null && refreshLayout?.isRefreshing == true) {
                refreshLayout?.isRefreshing = false
            }
        }
    }

    override fun onImagesReady() {}

    private fun compartirComentario(comentario: Comentario) {
        // Does nothing when no share bundle was passed; for example, comment text T by name N
        // becomes "T" - N.
        shareContent?.let {
            it.putString("SHARE_TIPOWSS", comentario.tipoWSS)
            it.putString("COMENTARIO", "\"" + comentario.comentario + "\" - " + comentario.nombre)
            Share.getInstance(Utils.getShareConfigs(this), Utils.getShareKeys(this))
                .share(this, it, 0, null, null)
        }
    }

    /**
     * Hides the list container while loading; stopLoadingAnimation reverses both visibilities and
     * stops the pulse.
     */
    private fun showLoadingAnimation() {
        ivLoading?.visibility = View.VISIBLE
        refreshLayout?.visibility = View.GONE
        Utils.startAnimation(applicationContext, ivLoading, R.anim.pulse)
    }

    private fun stopLoadingAnimation() {
        ivLoading?.visibility = View.GONE
        refreshLayout?.visibility = View.VISIBLE
        Utils.stopAnimation(ivLoading)
    }

    /**
     * Forwards the result to the Share and FBHelper handlers first, then to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun getCloseBehavior(): CloseBehavior {
        // mExpContentId and mExpOpenByDef are inherited from ParentActivity.
        return CloseBehavior.build(1)
            .moduleExperience(mExpContentId, mExpOpenByDef)
    }

    /**
     * Handles only the count request: on failure it ends the loading state, and on success it
     * starts the page request.
     */
    private val comentsListener: DownloadListener = object : DownloadListener {
        override fun onXMLReady(success: Boolean) {
            if (!success) {
                if (refreshLayout != null && refreshLayout?.isRefreshing == true) {
                    refreshLayout?.isRefreshing = false
                }
                stopLoadingAnimation()
            } else {
                // The page size is the reported total, so all comments arrive in one page; for
                // example, a total of 25 gives pagina=1&elementosXpag=25.
                val url = Utils.getDataManager(applicationContext)
                    .getConfig("url_ws_comentarios") +
                        "Comentarios?plaza=" + plaza + "&idproducto=" +
                        idProducto + "&tipoelemento=" + tipoElemento +
                        "&idelemento=" + idElemento + "&pagina=1&elementosXpag=" +
                        comsCantidad?.getTotalComentarios()
                // Passing this@ComentariosActivity sends the second result to the outer onXMLReady
                // instead of back to this listener.
                Net.downloadXML(url, Xml.Encoding.UTF_8, ComentariosContentHandler(comentarios), this@ComentariosActivity)
            }
        }

        override fun onImagesReady() {}
    }

    companion object {
        private const val COMENTARIO_LEE_ID = "comentarios_lee"
        private const val KEY_PLAZA = "plaza"
        private const val KEY_ID_PRODUCTO = "idProducto"
        private const val KEY_TIPO_ELEMENTO = "tipoElemento"
        private const val KEY_ID_ELEMENTO = "idElemento"
        private const val KEY_SHARE_CONTENT = "shareContent"
        private const val KEY_SCROLL = "ca_scroll"

        @JvmStatic
        fun open(a: ArticuloBase?, ctx: Context) {
            var hasComentantarios = false
            if (a is Articulo) {
                val sTotalComentarios = a.totalComentarios
                val totalComentarios = Utilities.coarseInt(sTotalComentarios, 0)
                if (totalComentarios > 0) {
                    val i = Intent(ctx, ComentariosActivity::class.java)
                    i.putExtra(KEY_PLAZA, a.idPlaza)
                    i.putExtra(KEY_ID_PRODUCTO, a.idProducto)
                    i.putExtra(KEY_TIPO_ELEMENTO, a.tipoElemento)
                    i.putExtra(KEY_ID_ELEMENTO, a.id)
                    i.putExtra(KEY_SHARE_CONTENT, Utils.getShareContent(ctx, a))
                    i.putExtra("expContentId", COMENTARIO_LEE_ID)
                    i.putExtra("expOpenByDef", false)
                    ctx.startActivity(i)
                    hasComentantarios = true
                }
            }
            if (!hasComentantarios) {
                Utilities.showCustomToast(ctx.resources.getString(R.string.sin_comentarios),
                    Toast.LENGTH_SHORT,
                    Toast.LENGTH_LONG,
                    ctx)
            }
        }
    }
}
