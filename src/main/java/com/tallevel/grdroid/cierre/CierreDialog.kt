/*
 * Shows a full-screen translucent dialog that hosts a WebView and reacts to the marker fragments
 * in each URL it navigates to. CierreWebViewClient turns markers like #suscribirme, #trial,
 * #signinwithgoogle, #finalizar and #cancelar into SwGHelper calls, status parsing or a close
 * request. obtenerEstatus copies URL parameters into the shared fields estatus, token, mensaje and
 * related strings, and stores them through CierreApp. closeWebView then picks one of three
 * outcomes from those fields, closeApp and verificacionThread. onCreate must run first, because it
 * builds the spinner and inflates the layout that setUpWebView and createCrossImage look up.
 */
package com.tallevel.grdroid.cierre

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.tallevel.grdroid.R
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.regex.Pattern

@Deprecated("")
class CierreDialog(
    private val activity: Activity,
    private val mUrl: String,
    private val closeApp: Boolean
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {
    /**
     * Built in onCreate. onPageStarted shows it and onPageFinished or closeWebView hides it;
     * dismiss() clears it to null only if it was showing.
     */
    private var mSpinner: ProgressDialog? = null
    private var progressBar: ProgressBar? = null
    private var mWebView: WebView? = null
    /**
     * Refreshed from SwGHelper.isSwGVersion on every intercepted URL. The three subscription
     * markers are acted on only while it is true.
     */
    private var isSwG = false
    private var mCrossImage: ImageView? = null
    /**
     * Set once a close has begun, so a URL seen in both shouldOverrideUrlLoading and
     * onPageFinished cannot start closeWebView twice.
     */
    private var closing = false
    /**
     * A constant true, so every progressBar branch that tests it runs only in onPageFinished,
     * where closing decides the branch instead.
     */
    private val spinner = true
    /**
     * Filled by obtenerEstatus and possibly overwritten by the verification in closeWebView. While
     * it is still 0 and closeApp is set, a close ends in alertaCerrar.
     */
    private var estatus = 0
    private var token = ""
    private var mensaje = ""
    private var diasTrial = ""
    private var idSuscriptor = ""
    private var titularCuenta = ""
    private var grcuenta = ""
    /**
     * Starts true so the first close runs the CierreApp verification. closeWebView clears it once
     * that pass is done, and obtenerEstatus or an AM_ListaSesiones page sets it again.
     */
    private var verificacionThread = true

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        mWebView = findViewById(R.id.MyWebview)
        try {
            // The WebView is configured inside a Main-dispatcher coroutine, and the client is set
            // before loadUrl so the first navigation already goes through CierreWebViewClient.
            CoroutineScope(Dispatchers.Main).launch {
                mWebView = findViewById(R.id.MyWebview)
                mWebView?.isVerticalScrollBarEnabled = false
                mWebView?.isHorizontalScrollBarEnabled = false
                mWebView?.webViewClient = CierreWebViewClient()
                val webSettings =
                    mWebView?.settings
                webSettings?.javaScriptEnabled = true

                // Collapses a stray "&?" pair, so "page?a=1&?b=2" loads as "page?a=1&b=2".
                val url = mUrl.replace("&?", "&")
                Log.e(TAG, "* loadUrl()  : $url")
                mWebView?.loadUrl(url)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "setUpWebView() Exception:  " + ex.message)
        }
    }

    @Deprecated("")
    inner class CierreWebViewClient : WebViewClient() {
        @SuppressLint("NewApi")
        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // offline, define your html error page
            if (error.errorCode == -2 && request.isForMainFrame) {
                val offline = "file:///android_asset/html/offlinepage.html"
                view.loadUrl(offline)
            }
            super.onReceivedError(view, request, error)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String
        ): Boolean {
            // Branch order decides the outcome. A URL carrying both #finalizar and #cancelar takes
            // the #finalizar path. The first five markers are matched case-insensitively, while
            // #openbrowser, mailto and tel: are matched as written. Returning true keeps the
            // WebView from loading the URL itself, and only the final else returns false.
            isSwG = SwGHelper.isSwGVersion(activity)
            Log.d(TAG, "url : $url")
            Log.d(TAG, "isSWG : $isSwG")
            // When isSwG is false, these three markers fall through to the later checks instead of
            // starting a subscription.
            if (url.lowercase(Locale.ROOT).contains("#suscribirme") && isSwG) {
                val swGHelper = SwGHelper
                swGHelper.subscribe(activity,
                    Cierre.productIdsSwg)
            } else if (url.lowercase(Locale.ROOT).contains("#trial") && isSwG) {
                val swGHelper = SwGHelper
                swGHelper.subscribe(activity,
                    Cierre.productIdsTrialSwg)
            } else if (url.lowercase(Locale.ROOT)
                    .contains("#signinwithgoogle") && isSwG
            ) {
                SwGHelper.verifyAccess(activity)
            } else if (url.lowercase(Locale.ROOT).contains("#finalizar")) {
                Log.i(TAG, "/<---------------------- #finalizar -------------------------------->/")
                SwGHelper.signOut(activity)
                // The ticket is removed and the session signed out before the status is read, so
                // this runs whatever status the URL carries.
                Cierre.deleteTicket(activity)
                obtenerEstatus(url)
                // Only status values 1, 7 or 8 close here. Any other value keeps the dialog open
                // on this URL.
                if (estatus == 1 || estatus == 7 || estatus == 8) {
                    if (!closing) {
                        closing = true
                        closeWebView()
                    }
                }
            } else if (url.lowercase(Locale.ROOT).contains("#cancelar")) {
                if (!closing) {
                    closing = true
                    closeWebView()
                }
            } else if (url.contains("#openbrowser")) {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(i)
            } else if (url.contains("mailto")) {
                val email = url.indexOf("?subject=", 0)
                var subject = if (email >= 0) {
                    url.substring(email).replace("?subject=", "")
                } else {
                    ""
                }
                val to = if (email >= 0) {
                    url.substring(
                        7, email
                    )
                } else {
                    url.substring(7)
                }

                // Arreglamos el subject
                try {
                    subject = URLDecoder.decode(subject, "UTF-8")
                } catch (e: UnsupportedEncodingException) {
                    Log.w(TAG, "UEE " + e.message)
                }
                val ml = Intent(Intent.ACTION_SEND)
                val m = arrayOf(to)
                val cc = arrayOf("")
                ml.putExtra(Intent.EXTRA_EMAIL, m)
                ml.putExtra(Intent.EXTRA_CC, cc)
                ml.putExtra(Intent.EXTRA_SUBJECT, subject)
                ml.type = "message/rfc822"
                context.startActivity(Intent.createChooser(ml, "Email:"))
            } else if (url.contains("tel:")) {
                // The dial intent is only started after the user confirms, and a device that
                // cannot handle it gets a toast instead of a crash.
                AlertDialog.Builder(activity).setMessage("¿Desea realizar la llamada?") //
                    .setPositiveButton(
                        "Si"
                    ) { dialog, id ->
                        val tel = Intent(
                            Intent.ACTION_DIAL
                        )
                        try {
                            activity?.startActivity(
                                tel.setData(
                                    Uri.parse(
                                        url
                                    )
                                )
                            )
                        } catch (e: Exception) {
                            NotificationsManager.sendToast(activity, "Su dispositivo no cuenta con soporte telefónico.",
                                Toast.LENGTH_LONG)
                        }
                    } //
                    .setNegativeButton(
                        "No",
                        null
                    ).show()
            } else {
                return false
            }
            return true
        }

        /**
         * This older callback reports errors without frame information, so any failure with that
         * code loads the offline page.
         */
        override fun onReceivedError(
            view: WebView,
            errorCode: Int,
            description: String,
            failingUrl: String
        ) {
            // offline
            if (errorCode == -2) {
                val offline = "file:///android_asset/html/offlinepage.html"
                view.loadUrl(offline)
            }
            super.onReceivedError(
                view,
                errorCode,
                description,
                failingUrl
            )
        }

        /**
         * A page that loads with #finalizar but without #cancelar closes by itself only when its
         * status is exactly 1. That is narrower than the 1, 7 or 8 accepted in
         * shouldOverrideUrlLoading.
         */
        override fun onPageFinished(view: WebView, url: String) {
            // Cerrar automáticamente con #finalizar sin #cancelar
            if (url.lowercase(Locale.ROOT).contains("#finalizar") && !url.lowercase(
                    Locale.ROOT
                ).contains("#cancelar")
            ) {
                Log.i(
                    TAG, "/<------------------------ #finalizar #cancelar ------------------------------>/")
                obtenerEstatus(url)
                if (estatus == 1 && !closing) {
                    closing = true
                    closeWebView()
                }
            }

            // Verificar la conexión nuevamente
            if (url.contains("AM_ListaSesiones")) {
                // Reaching the session list re-arms the verification, so the next close asks
                // CierreApp again instead of going straight to ActivityResult.
                verificacionThread = true
            }
            if (url.contains("AM_Suscripcion")) {
            }
            try {
                // Because spinner is always true, mSpinner is dismissed only when no close is
                // under way. During a close it stays up for closeWebView to handle, and only the
                // progress bar is hidden.
                if (!closing && spinner) {
                    mSpinner?.dismiss()
                } else {
                    progressBar?.visibility = View.INVISIBLE
                }
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "IAE onPageFinished() " + e.message)
            }

            // Cerrar
            if (url.lowercase(Locale.ROOT).contains("#cancelar") && !closing) {
                closing = true
                closeWebView()
            }
            // The WebView and close button stay invisible until the first page finishes.
            // createCrossImage hides the button at start.
            mWebView?.visibility = View.VISIBLE
            mCrossImage?.visibility = View.VISIBLE

            // Compra en Google In-app
            if (url.contains("AM_ComprarEnGoogle.aspx") && url.contains("#inapp")) {
                // The purchase parameters come from the query string, and the stored GRID and the
                // package name are added before calling comprar.
                val uri = Uri.parse(url)
                val gr_api_id = uri.getQueryParameter("IdApp")
                val gr_api_version = uri.getQueryParameter("Version")
                val sku = uri.getQueryParameter("idProducto")
                val gr_app_plaza = uri.getQueryParameter("IdPlaza")
                val grid = GRID.getStoredGRID(activity)
                val packageName = activity.packageName
                comprar(sku, gr_api_id, gr_api_version, gr_app_plaza, grid, packageName)
            }

            // Reestablecer compra
            else if (url.contains("#RecuperaCompra")) {
                recuperarCompra()
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            // Mostrar el indicador de carga
            if (spinner && activity != null && !activity
                    .isFinishing
            ) {
                mSpinner?.show()
            } else {
                progressBar?.visibility = View.VISIBLE
            }
            super.onPageStarted(view, url, favicon)
        }
    }

    private fun comprar(
        sku: String?, gr_api_id: String?,
        gr_api_version: String?, gr_app_plaza: String?, grid: String?,
        packageName: String
    ) {
    }

    /**
     * Obtiene los parametros de la suscripción desde la url
     * y los guarda con CierreApp.guardarEstatus.
     *
     * @param urlparam Url cargada en el WebView
     */
    private fun obtenerEstatus(urlparam: String) {
        val params = Pattern.compile(
            "[?=&#]"
        ).split(urlparam)
        if (params.size > 2) {
            var i = 1
            var j: Int
            while (i < params.size) {
                j = i + 1
                if (params[i].contains("estatus")) {
                    if (params.size > j) {
                        // The value must be an integer text. Otherwise toInt throws
                        // NumberFormatException, and nothing after it runs, including
                        // guardarEstatus.
                        estatus = params[j].toInt()
                    }
                } else if (params[i].contains("token")) {
                    if (params.size > j) {
                        token = params[j]
                    }
                } else if (params[i].contains("urlEstatus")) {
                    if (params.size > j) {
                        mensaje = params[j]
                    }
                } else if (params[i].contains("userName")) {
                    if (params.size > j) {
                        grcuenta = params[j]
                    }
                } else if (params[i].contains("diasPorNavegarTrial")) {
                    if (params.size > j) {
                        diasTrial = params[j]
                    }
                } else if (params[i].contains("noSuscriptor")) {
                    if (params.size > j) {
                        idSuscriptor = params[j]
                    }
                } else if (params[i].contains("nombreSuscriptor")) {
                    if (params.size > j) {
                        titularCuenta = params[j]
                    }
                }
                i += 2
            }
        }
        // Cierre.diasTrial is overwritten only when a trial-days value has been parsed at some
        // point. The other fields are saved even when this URL did not carry them.
        if (diasTrial != EMPTY) {
            Cierre.diasTrial = diasTrial
        }
        // Saves whatever the fields hold now, including values left from earlier URLs when this
        // one had two or fewer pieces.
        CierreApp.guardarEstatus(
            activity?.applicationContext, intArrayOf(estatus), token, grcuenta, idSuscriptor, titularCuenta
        )
        verificacionThread = true
    }

    private fun recuperarCompra() {
    }

    private fun showNoPurchaseDialog() {
        // Builds the alert only while the activity is neither finishing nor destroyed. Its single
        // button closes the dialog if it is still showing.
        if (activity != null && !activity
                .isFinishing && !activity.isDestroyed
        ) {
            val alertDialog =
                AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            alertDialog.setTitle("Recuperar compra")
            alertDialog.setIcon(R.drawable.ic_launcher)
            alertDialog.setMessage(context.resources
                .getString(R.string.msg_no_suscripcion_google))
            alertDialog.setPositiveButton(
                "Aceptar"
            ) { dialog: DialogInterface, which: Int ->
                val alertDialog1 = dialog as AlertDialog
                if (alertDialog1.isShowing) {
                    dialog.dismiss()
                }
            }
            alertDialog.show()
        }
    }

    private fun alertaCerrar() {
        App.KillApp()
    }

    fun closeWebView() {
        if (activity != null) {
            // Three outcomes are possible. If closeApp is set and the status is still 0, the app
            // is ended through alertaCerrar. If a verification is pending, it runs first and this
            // method is called again. Otherwise ActivityResult is started with the results.
            if (closeApp && estatus == 0) {
                alertaCerrar()
            } else if (verificacionThread) { // verificar la conexión
                if (spinner) {
                    mSpinner?.show()
                } else {
                    progressBar?.visibility = View.VISIBLE
                }
                // Polls CierreApp.isConexionActiva every 250 ms on the IO dispatcher until the
                // check started by threadVerificar ends, then takes a numeric navigation status as
                // the new estatus.
                CierreApp.threadVerificar(activity, false)
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        while (CierreApp.isConexionActiva()) {
                            delay(250)
                        }
                        if (Utilities.isNumeric(CierreApp.getStatusNavegacion())) {
                            estatus = CierreApp.getStatusNavegacion().toInt()
                        } else if (estatus == 1) {
                            Cierre.deleteSubscripcion(activity)
                            estatus = 0
                        }
                        // Clearing this is what makes the re-entry on the main thread take the
                        // final branch instead of verifying again.
                        verificacionThread = false
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "closeWebView(), InterruptedException:" + e.message)
                        verificacionThread = false
                    }
                    if (spinner) {
                        if (mSpinner != null && !activity.isFinishing) {
                            mSpinner!!.dismiss()
                        }
                    } else {
                        progressBar?.visibility = View.INVISIBLE
                    }
                    // Volver a cerrar en el hilo principal con la verificación terminada
                    withContext(Dispatchers.Main) {
                        closeWebView()
                    }
                }
            } else {
                val i = Intent(activity, ActivityResult::class.java)
                // The resultCode extra is 1 only for status 1. The raw status, token and mensaje
                // go along in their own extras, with request code 1.
                i.putExtra("resultCode", if (estatus == 1) 1 else 0)
                i.putExtra("estatus", estatus)
                i.putExtra("token", token)
                i.putExtra("mensaje", mensaje)
                activity.startActivityForResult(i, 1)
                if (spinner) {
                    mSpinner?.dismiss()
                } else {
                    progressBar?.visibility = View.INVISIBLE
                }
            }
        } else {
            if (spinner) {
                mSpinner?.dismiss()
            } else {
                progressBar?.visibility = View.INVISIBLE
            }
            dismiss()
        }
    }

    /**
     * The spinner is closed before the dialog window. Any IllegalArgumentException from either
     * dismiss call is logged instead of thrown.
     */
    override fun dismiss() {
        try {
            if (mSpinner != null && mSpinner!!.isShowing) {
                mSpinner!!.dismiss()
                mSpinner = null
            }
            super.dismiss()
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.message)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ProgressDialog has to exist before setUpWebView, because the first page start calls
        // mSpinner.show().
        mSpinner = ProgressDialog(activity)
        mSpinner!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mSpinner!!.setMessage("Cargando...")
        // Remove system title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.cierre_web)
        progressBar = findViewById(R.id.progressBarCierre)
        createCrossImage()
        setUpWebView()
        val linearLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        linearLayout.gravity = Gravity.RIGHT
        linearLayout.weight = 0f
    }

    private fun createCrossImage() {
        // The button calls closeWebView and so goes through the same close logic as the back key.
        // It starts invisible until onPageFinished reveals it.
        mCrossImage = findViewById(R.id.closeWebView)
        // Close the web view when the cross image is clicked
        if (mCrossImage != null) {
            mCrossImage!!.setOnClickListener { closeWebView() }
        }
        val crossDrawable =
            ContextCompat.getDrawable(context, R.drawable.close)
        mCrossImage?.setImageDrawable(crossDrawable)
        mCrossImage?.visibility = View.INVISIBLE
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWebView()
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Discard the event
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private const val EMPTY = ""
        private const val TAG = "CierreDialog"
        /**
         * Holds the same asset path that both onReceivedError overrides load for the offline case.
         */
        private val URL_FALLBACK = "file:///android_asset/html/offlinepage.html"
    }
}
