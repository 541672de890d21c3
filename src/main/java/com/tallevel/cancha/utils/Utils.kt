/*
 * Shared static helpers for the app, kept in one object whose fields cache values read through a
 * single lazily created DatabaseManager (from getDataManager), plus screen sizes, share settings,
 * team lookups and month names. Most URL builders read a config key from that database and splice
 * in the plaza group id from getIdGrupo to form web-service, ad, promo and image-transformer URLs.
 * open() dispatches an article by its tipo to the detail, video, gallery or web screen. When only
 * a link or Cxense id is known, it first downloads the real article and then calls itself again.
 * Cached fields are filled on first use and kept for the process, so the first context and config
 * values seen stay in use until a setter or an expiry replaces them. File deletion and async image
 * download run in IO coroutines.
 */
package com.tallevel.cancha.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.Xml
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.tallevel.cancha.BuildConfig
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.activities.GalleryActivity
import com.tallevel.cancha.activities.MediaActivity
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloCxense
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.objects.ArticuloParcial
import com.tallevel.cancha.objects.ArticuloVideo
import com.tallevel.cancha.objects.ArticuloWeb
import com.tallevel.cancha.objects.Audio
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.ImpresaArticulo
import com.tallevel.cancha.objects.Liga
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.objects.Team
import com.tallevel.cancha.parsers.WsNoticiasParser
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Keys
import com.tallevel.grshare.ShareConfigs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URLConnection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.xml.sax.ContentHandler

object Utils {

    private const val TAG: String = "Utils"
    const val LOG_TAG: String = "GR_PCUTS"

    /**
     * Shared Calendar used by getDBDate and getReadableDate; each call sets the fields it reads
     * before reading them.
     */
    private val calendar: Calendar = Calendar.getInstance()
    const val EMPTY: String = ""

    val LOCALE_MX: Locale = Locale("es", "MX")

    const val ENCODING_UTF8: String = "UTF-8"

    /**
     * Article type codes accepted by buildArticleUrl besides 1, 2 and 3: DEEPLINK sends the link
     * through the universal-link service, and DEEPLINK_APPNAME uses urlDeepLink as a path segment
     * of the articles service.
     */
    const val DEEPLINK: Int = 0
    const val DEEPLINK_APPNAME: Int = -1

    //Parametros de descarga
    const val PARAM_IMG: String = "?img="
    /**
     * PARAM_IMG starts the transformer query with '?', so these height and width parts begin with
     * '&' and are appended after it.
     */
    const val PARAM_HGT: String = "&maxheight="
    const val PARAM_WDT: String = "&maxwidth="

    const val WAIT_DEFAULT: Int = 500
    const val WAIT_MINIMUM: Int = 100
    const val WAIT_SHORT: Int = 250

    // Datos config de anuncios
    const val ADS_ARRANQUE: Int = 1
    /**
     * ADS_ARRANQUE and ADS_APLICACION are the tipoAnuncio values understood by
     * showAdsByUserProfile.
     */
    const val ADS_APLICACION : Int = 2

    //PLAZAS
    const val PZA_REFORMA: Int = 1
    /**
     * PZA_REFORMA, PZA_NORTE and PZA_MURAL are the idciudad config values compared by
     * getPlazaName, with PZA_REFORMA also its fallback.
     */
    const val PZA_NORTE: Int = 2
    const val PZA_MURAL: Int = 3

    //ICONOS
    const val ICO_TJTA_A: Int = 1
    /**
     * ICO_ codes are the event ids that getDetalleIcon maps to drawables.
     */
    const val ICO_TJTA_R: Int = 2
    const val ICO_GOL: Int = 3
    const val ICO_FCHA_R: Int = 4
    const val ICO_FCHA_V: Int = 5
    const val ICO_PENAL_F: Int = 6
    const val ICO_AUTOGOL: Int = 7

    //Tamaños de imagen
    const val IMAGE_SIZE_HUB: Int = 1
    /**
     * Size codes accepted by getDownloadImageWidth.
     */
    const val IMAGE_SIZE_HUB_CARPETA: Int = 2
    const val IMAGE_SIZE_PRIME: Int = 3
    const val IMAGE_SIZE_PRIME_PREV: Int = 4
    const val IMAGE_SIZE_GALLERY: Int = 5

    private val minaminicons: SparseIntArray? = null

    /**
     * Month names filled by buildMonths from init, keyed 0 to 11.
     */
    private var months: SparseArray<String>? = null
    /**
     * League filters replaced only through their setters with non-null values; until then the
     * getters build defaults.
     */
    private var marcadorFilter: Liga? = null
    private var ligaFilter: Liga? = null
    /**
     * Screen sides cached by getSmall and getBig on first use.
     */
    private var smallSize: Int? = null
    private var bigSize: Int? = null

    /**
     * Transformer base URL read once from url_transformer by the getTransformedURL overloads.
     */
    private var transformerUrl: String? = null

    /**
     * User agent built once by getUserAgent.
     */
    private var userAgentDefault: String? = null
    /**
     * Stats control tree set by setCtrlCifras and searched by getCtrlCifra.
     */
    var ctrlCifras: MutableList<CControl>? = null
        private set
    /**
     * Current news refresh run, replaced by updateContent.
     */
    private var downloadNews: DownloadNews? = null

    /**
     * Teams copied in by setTeamids for name and id lookups.
     */
    private var teamids: Array<Team>? = null
    /**
     * The one DatabaseManager shared by these helpers, created by getDataManager or startDatabase.
     */
    private var dbManager: DatabaseManager? = null
    private var icons: MutableMap<String, Drawable>? = HashMap()
    private var selectedCity: String? = null
    /**
     * Returned by getScore when no score can be split.
     */
    private val defaultScore: Array<String> = arrayOf("", "")
    @JvmStatic
    var iOECount : Int = 0

    //Share
    private var shareTST: Long = 0
    /**
     * Cached share settings; shareTST holds when they were built, so getShareConfigs can rebuild
     * them after an hour.
     */
    private var shareConfigs: ShareConfigs? = null
    /**
     * Database maps loaded on first use by getIdfp and getModulo.
     */
    private var idfps: Map<String, String>? = null
    private var modulos: Map<String, String>? = null
    /**
     * Separate transformer base cache used only by getImgTransformerURL.
     */
    private var transformerURl: String? = null
    // Notificaciones Push
    const val PN_PLAY_SOUND : String = "pn_sound"
    /**
     * Preference key and default for the push sound value stored in canchaPrefs.
     */
    const val DEF_PLAY_SOUND : Long = 0L

    const val STR_SPACE = " "
    /**
     * One minute in milliseconds, 60000.
     */
    const val ONEMINUTE_INMILIS = 1000 * 60
    const val IMAGE_TRANSPARENT = "transparente"

    const val KEY_URL = "url"

    /**
     * Month names are built when the object is first used, before any getMonth call.
     */
    init {
        buildMonths()
    }

    /**
     * Builds a web-service URL for a push or deep-link article from the url_ws_articulos base.
     * Types 1, 2 and 3 map to the articulo, videolocal and fotogaleria paths; for example, type 1
     * with id 123 gives <base>articulo/123/<idGrupo>. Unsupported types log and yield null. The
     * whole result is null whenever the base config does not start with http, even if a URL was
     * built.
     */
    @JvmStatic
    fun buildArticleUrl(ctx: Context, pnTypeArt: Int, pnIdArt: String, urlDeepLink: String): String? {
        // Se formatea la url de acuerdo al typeArt
        val tmp = getDataManager(ctx).getConfig("url_ws_articulos")
        val url = when {
            pnTypeArt == 1 -> tmp + "articulo/" + pnIdArt + "/" + getIdGrupo(ctx)
            pnTypeArt == 2 ->  tmp + "videolocal/" + pnIdArt + "/" + getIdGrupo(ctx)
            pnTypeArt == 3 -> tmp + "fotogaleria/" + pnIdArt + "/" + getIdGrupo(ctx)
            pnTypeArt == DEEPLINK -> {
                when {
                    // An https link without default.aspx is encoded alone; any other link is
                    // prefixed with pnIdArt before encoding. Either way it becomes the url
                    // parameter of the universal-link service for this group.
                    urlDeepLink.contains("https") && !urlDeepLink.contains("default.aspx") ->
                        getDataManager(ctx).getConfig("url_ws_liga_universal") + getIdGrupo(ctx) + "?url=" + Uri.encode(urlDeepLink)
                    else -> getDataManager(ctx).getConfig("url_ws_liga_universal") + getIdGrupo(ctx) + "?url=" + Uri.encode(pnIdArt + urlDeepLink)
                }
            }
            pnTypeArt == DEEPLINK_APPNAME -> tmp + urlDeepLink + "/" +getIdGrupo(ctx)
            else -> {
                Log.e(TAG, "IntentPN. typeArt: $pnTypeArt not supported by WS")
                null
            }
        }
        // Solo se regresa la url si el WS de articulos esta configurado
        if (tmp.startsWith("http")) {
            Log.i(TAG, "buildArticleUrl() url:$url")
            return url
        }

        return null
    }

    /**
     * Keys 0 to 11 match Calendar.MONTH, so getMonth(0) is Enero; getReadableDate subtracts one
     * from the 1-based month it parses before looking it up.
     */
    private fun buildMonths() {
        months = SparseArray(12)
        months?.put(0, "Enero")
        months?.put(1, "Febrero")
        months?.put(2, "Marzo")
        months?.put(3, "Abril")
        months?.put(4, "Mayo")
        months?.put(5, "Junio")
        months?.put(6, "Julio")
        months?.put(7, "Agosto")
        months?.put(8, "Septiembre")
        months?.put(9, "Octubre")
        months?.put(10, "Noviembre")
        months?.put(11, "Diciembre")
    }

    /**
     * Title-cases text word by word, splitting on single spaces. Words longer than one character
     * get an upper-case first letter and a lower-case rest (Locale.US), and one-letter words stay
     * as they are. "LUNES 5 DE ENERO" becomes "Lunes 5 De Enero", and null or blank input gives an
     * empty string.
     */
    private fun capitalize(text: String?): String {
        var retstr: String = EMPTY
        val t: String = text?.trim() ?: EMPTY
        val words: Array<String> = t.split(STR_SPACE.toRegex()).toTypedArray()
        for (word: String in words) {
            var w: String = word
            if (w.length > 1) {
                w = w[0].toString().uppercase(Locale.US) + w.substring(1).lowercase(Locale.US)
            }
            retstr += "$w "
        }
        return retstr.trim()
    }

    /**
     * Copies src to dst in 1 KB chunks, creating dst's parent folders first. The parent is
     * everything before the last '/', so a dst without a slash makes substring throw and the
     * method returns false. A missing source is not an error: nothing is written and the result is
     * still true. Any other exception is logged and gives false.
     */
    private fun copyFile(src: String, dst: String): Boolean {
        val bufferSize: Int = 1024
        val buffer: ByteArray = ByteArray(bufferSize)
        try {
            val dstFolder: String = dst.substring(0, dst.lastIndexOf('/'))
            val folder: File = File(dstFolder)
            folder.mkdirs()
            val dstFile: String = dst.substring(dst.lastIndexOf('/') + 1)
            val f: File = File(folder, dstFile)
            val sFile: File = File(src)
            if (sFile.exists()) {
                FileInputStream(src).use { input ->
                    FileOutputStream(f).use { output ->
                        var count: Int
                        while ((input.read(buffer).also { count = it }) != -1) {
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Copy exception " + e.message)
        }
        return false
    }

    /**
     * Deletes path/name when both are non-empty and the file exists; every outcome, including a
     * failed delete, is only logged.
     */
    private fun deleteFile(path: String?, name: String?) {
        if (!Utilities.isNullorEmpty(path) && !Utilities.isNullorEmpty(name)) {
            val file = File(path, name)
            if (file.exists()) {
                val deleted = file.delete()
                Log.w(TAG, "deleteFile(): " + if (deleted) "file deleted correctly" else "file NOT deleted")
            } else {
                Log.e(TAG, "deleteFile(): file not found")
            }
        } else {
            Log.e(TAG, "deleteFile(): path/name null or empty")
        }
    }

    /**
     * True only for the key-down event of Enter or Search, so one press triggers once rather than
     * on both down and up; a null event gives false.
     */
    @JvmStatic
    fun detectEnterOrSearch(event: KeyEvent?): Boolean {
        return event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER || event != null && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_SEARCH
    }

    /**
     * Downloads urlImg into path/fileName on the calling thread, asking for gzip and unwrapping
     * the stream when the response is gzip-encoded. An existing file counts as already downloaded
     * and an empty URL is skipped; both cases fall through to the final log line. IOExceptions are
     * logged, and the connection is released in finally whether or not the write succeeded.
     */
    private fun downloadImageSync(urlImg: String, path: String, fileName: String) {
        val file = File(path, fileName)
        if (!Utilities.isNullorEmpty(urlImg) && !file.exists()) {
            var connection: URLConnection? = null
            try {
                connection = Net.getConnection(urlImg, null, Net.buildContentValues("Accept-Encoding", "gzip"))
                val inputStream: InputStream? = connection?.inputStream
                // Descomprime la respuesta si viene en gzip
                val stream: InputStream? =
                    if ("gzip".equals(connection?.contentEncoding, ignoreCase = true)) GZIPInputStream(inputStream) else inputStream
                AppStorage.writeFileToDisk(Net.getStreamAsBytes(stream), path, fileName)
            } catch (e: IOException) {
                Log.e(TAG, "downloadImageSync(): IOE " + e.message)
            } finally {
                Net.disconnect(connection)
            }
            return
        }
        Log.i(TAG, "imageExist: " + file.exists())
    }

    /**
     * Scales dp by the screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel: 10 dp at density 2.625 gives 26.25 + 0.5 = 26.75, returned as 26. A null context
     * throws.
     */
    @JvmStatic
    fun dpToPx(dp: Double, ctx: Context?): Int {
        val density: Float = Screen.getDensidad(ctx!!)
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Parses HTML into a Spanned, using the flags overload with 0 (legacy mode) on API 24 and
     * later and the older overload below that; null text returns null.
     */
    @JvmStatic
    @JvmOverloads
    fun fromHtml(text: String?, getter: Html.ImageGetter? = null, handler: Html.TagHandler? = null): Spanned? {
        return if (text != null) {
            if (Build.VERSION.SDK_INT >= 24)
                Html.fromHtml(text, 0, getter, handler)
            else
                Html.fromHtml(text, getter, handler)
        } else null
    }

    /**
     * Reads the start-up ads flag stored in GRPreferences for the current subscriber profile; the
     * profile and the stored value must both be non-null or the !! throws.
     */
    private fun getAdsConfArranqueByProfile(ctx: Context): String {
        val perfilSuscriptor: String = Cierre.getCredentials(ctx).perfilSuscriptor!!
        Log.i(TAG, "GRPreferences.getAdsConfArranqueByProfile(ctx, perfilSuscriptor) " +
                                                GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor))
        return GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor)!!
    }

    /**
     * Same lookup as getAdsConfArranqueByProfile, but for the flag that turns off all ads for the
     * profile.
     */
    private fun getAdsConfTodosByProfile(ctx: Context): String {
        val perfilSuscriptor: String = Cierre.getCredentials(ctx).perfilSuscriptor!!
        Log.i(TAG, "GRPreferences.getAdsConfTodosByProfile(ctx, perfilSuscriptor) " +
                                                GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor))
        return GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor)!!
    }

    /**
     * Returns "1" when either the all-ads flag or the start-up-ads flag is "1" for the current
     * profile, else "0". processPromoUrl puts this value into [app_configuro_anuncios]. Each flag
     * is read again for every log and test.
     */
    private fun getAdsConfigChanged(ctx: Context): String {
        Log.i(TAG,"buildWebView ANUNCIOS_DESACTIVADOS : " + getAdsConfTodosByProfile(ctx)
                + " ARRANQUE " + getAdsConfArranqueByProfile(ctx))
        if ("1" == getAdsConfTodosByProfile(ctx) || "1" == getAdsConfArranqueByProfile(ctx)) {
            Log.i(TAG,"buildWebView Deshabilitar anuncios ACTIVADO: ANUNCIOS_DESACTIVADOS : " + getAdsConfTodosByProfile(ctx)
                    + " ARRANQUE " + getAdsConfArranqueByProfile(ctx))
            return "1"
        } else {
            return "0"
        }
    }

    /**
     * Query tail appended by processAdUrl: the group id, the stored GRID, a fixed version string
     * and the user's account reference.
     */
    private fun getAdsParams(ctx: Context): String {
        return "&idapp=" + getIdGrupo(ctx) +
                "&grid=" + GRID.getStoredGRID(ctx) +
                "&version=3.6.8" +
                "&fpcuenta=" + Utilities.getReffpUser(ctx)
    }

    /**
     * Longer screen side in pixels, computed once and cached in bigSize; since it takes the max of
     * width and height, orientation at the first call does not change it.
     */
    private fun getBig(ctx: Context): Int {
        if (bigSize == null) {
            val width: Int = Screen.getWidth(ctx)
            val height: Int = Screen.getHeight(ctx)
            bigSize = Math.max(width, height)
        }
        return bigSize!!
    }

    /**
     * Depth-first, case-insensitive search of the CControl tree for a name. Each entry's menu
     * children are searched before the entry itself, so a child with the same name wins over its
     * parent, and the first hit ends the loop. A null or empty list or name gives null.
     */
    private fun getCifra(lst: List<CControl>?, name: String?): CControl? {
        if (Utilities.isNullorEmptyList(lst) || Utilities.isNullorEmpty(name))
            return null

        var ret: CControl? = null
        for (c: CControl in lst!!) {
            if (ret != null)
                break
            ret = getCifra(c.menu, name)
            if (ret == null) {
                if (name?.equals(c.nombre, true) == true) {
                    ret = c
                }
            }
        }
        return ret
    }

    /**
     * Today's date as month-day-year with zero-padded month and day; month 3, day 5 gives 03-05-
     * followed by the four-digit year. getReadableDate parses this same order.
     */
    @JvmStatic
    fun getDBDate(): String {
        val cal: Calendar = calendar
        cal.timeInMillis = System.currentTimeMillis()
        val mo: Int = cal.get(Calendar.MONTH) + 1
        var ret: String
        ret = if (mo < 10) "0$mo-" else "$mo-"
        val d: Int = cal.get(Calendar.DAY_OF_MONTH)
        ret += if (d < 10) "0" else ""
        ret += "$d-" + cal.get(Calendar.YEAR)
        return ret
    }

    /**
     * Returns the single shared DatabaseManager, creating it on the first call; only that first
     * call needs a non-null context, and later calls ignore the argument.
     */
    @JvmStatic
    fun getDataManager(context: Context?): DatabaseManager {
        val manager: DatabaseManager = dbManager ?: DatabaseManager(context!!)
        dbManager = manager
        return manager
    }

    /**
     * Looks up an idfp by name in a map loaded from the database on first use and then cached; a
     * missing name gives an empty string. A null map from the database is not cached, so the next
     * call tries the load again.
     */
    @JvmStatic
    fun getIdfp(context: Context?, nombre: String): String? {
        val map = idfps ?: getDataManager(context).getIdfps()
        idfps = map
        return if (map != null && map.containsKey(nombre)) idfps!![nombre] else EMPTY
    }

    /**
     * Finds how many characters of text fit in the narrowed lines beside the thumbnail. It grows a
     * window from mCount one character at a time and measures it with the TextView's paint against
     * measuredWidth minus mThumbW. Each overflow moves mCount past the last space in the window
     * and counts one line; a line separator counts as two lines and restarts the window beyond it.
     * It stops once the line count reaches mTotalW or the text ends, and returns mCount as
     * flowText's split index.
     */
    private fun getMaxCount(txt: TextView, text: String, mTotalW: Int, mThumbW: Int): Int {
        //almacena el indice general del texto
        var mCount: Int = 0
        //bandera para el cambio de linea
        val linea = System.getProperty("line.separator")

        //toma el tamano original del texto
        val longi: Int = text.length
        //toma como referencia total cuantos pixeles de ancho son a considerar para las lineas
        val mPaint: Paint = txt.paint
        val anchoTotal: Int = txt.measuredWidth - mThumbW

        if (linea != null) {
            //controla la cantidad de lineas que quieren moverse alrededor de la imagen
            var cantidadLineas: Int = 0
            var cursorTotal: Int = 1
            while (cantidadLineas < mTotalW && cursorTotal < longi) {
                val texto: String = text.substring(mCount, cursorTotal)

                //un salto de linea cuenta como dos lineas
                if (texto.contains(linea)) {
                    cantidadLineas += 2
                    ++cursorTotal
                    mCount = cursorTotal
                    continue
                }
                if (mPaint.measureText(texto) > anchoTotal) {
                    //avanza hasta despues del ultimo espacio
                    mCount += texto.lastIndexOf(" ") + 1
                    ++cantidadLineas
                }
                cursorTotal += 1
            }
        }
        return mCount
    }

    private fun getMinAMinIcon(id: Int): Int {
        return minaminicons?.get(id) ?: 0
    }

    /**
     * Same cached lookup as getIdfp, but over the modules map, and with "0" instead of an empty
     * string for a missing name.
     */
    @JvmStatic
    fun getModulo(context: Context?, nombre: String): String? {
        val map = modulos ?: getDataManager(context).getModulos()
        modulos = map
        return if (map != null && map.containsKey(nombre)) modulos?.get(nombre) else "0"
    }

    /**
     * Last eight digits of the current time in milliseconds; getParametrosFichaWeb uses it as the
     * r parameter, so URLs built in different milliseconds differ.
     */
    private fun getRandom(): String {
        val rand = System.currentTimeMillis().toString()
        return rand.substring(rand.length - 8)
    }

    /**
     * Maps a section id to the name passed to MediaActivity.openVideo. Ids -5 to -2 have fixed
     * names and -1 gives an empty string. Other ids are looked up in the database: the section
     * name when tipop is 1 or more, "video" when it is 0, and empty otherwise. It reads dbManager
     * without creating it, so before getDataManager or startDatabase has run these ids give an
     * empty string.
     */
    private fun getSeccionVideoName(id: Int): String {
        if (id == -5) {
            return "fotogaleria"
        } else if (id == -4) {
            return "loultimo"
        } else if (id == -3) {
            return "lomasvisto"
        } else if (id == -2) {
            return "video"
        } else if (id != -1) {
            val s: SeccionLite? = dbManager?.getSeccionLite(id)
            if (s != null)
                if (s.tipop >= 1)
                    return s.name ?: EMPTY
                else if (s.tipop == 0)
                    return "video"
        }
        return EMPTY
    }

    /**
     * Builds the sharing settings from database config and caches them for one hour (3600 * 1000
     * ms since shareTST). After that the next call rebuilds them, so config changes reach sharing
     * within an hour.
     */
    @JvmStatic
    fun getShareConfigs(context: Context): ShareConfigs? {
        if (shareConfigs == null || System.currentTimeMillis() - shareTST > 3600 * 1000) {
            val dManager = getDataManager(context)
            shareConfigs = ShareConfigs()
            shareConfigs?.let {
                it.appVersion = "2.4.6"
                it.configVersion = dManager.getConfig("share_version")
                it.idApp = getIdGrupo(context)
                it.product = dManager.getConfig("share_product")
                it.shareVersion = dManager.getConfig("share_version")
                it.tempPath = context.cacheDir.absolutePath
                it.urlConfig = dManager.getConfig("url_share")
                it.urlWs = dManager.getConfig("url_wsshare")
                it.setShowComposer(dManager.getConfig("share_composer"))
                it.urlEmail = dManager.getConfig("url_email_share")
                // A non-numeric share_timeout falls back to 6000.
                it.share_timeout = coarseInt(dManager.getConfig("share_timeout"),6000)
            }
            shareTST = System.currentTimeMillis()
        }
        return shareConfigs
    }

    /**
     * Fills the share Keys from the app's string resources; a null context returns Keys with
     * nothing set.
     */
    @JvmStatic
    fun getShareKeys(context: Context?): Keys {
        val keys: Keys = Keys()
        if (context != null) {
            val res: Resources = context.resources
            keys.facebookAppId = res.getString(R.string.FBAppId)
            keys.facebookRedirectUri = res.getString(R.string.FBAppRedirect)
            keys.twitterConsumerKey = res.getString(R.string.TWconsumerKey)
            keys.twitterConsumerSecret = res.getString(R.string.TWconsumerSecret)
        }
        return keys
    }

    /**
     * Half of the shorter screen side, computed once: a 1080 x 1920 screen gives 1080 / 2 = 540.
     * getTransformedURL uses it for SIZE.SMALL and getBig's value for SIZE.BIG.
     */
    private fun getSmall(ctx: Context): Int {
        if (smallSize == null) {
            smallSize = Math.min(Screen.getWidth(ctx), Screen.getHeight(ctx))
            smallSize = smallSize!! / 2
        }
        return smallSize!!
    }

    /**
     * Opens an article on the screen that matches its tipo. Types 1 and 8 go straight to the
     * detail screen, while video and gallery items may first request a trial through
     * CloseBehavior. Web links, Cxense items and partial articles may first download the full
     * article through WsNoticiasParser and then call open again with it, without the list. A null
     * article only logs. A tipo with no branch that is not an ArticuloParcial does nothing.
     */
    @JvmStatic
    fun open(ctx: Context, a: ArticuloBase?, lstArticulos: List<ArticuloBase?>?, idSeccion: Int) {
        if (a == null) {
            Log.e(TAG, "open() article null")
            return
        }
        when (a.tipo) {
            // With a list, the detail pager gets the filtered list and starts at this article;
            // without one it opens the single article.
            1, 8 -> {
                if (Utilities.isNullorEmptyList(lstArticulos))
                    DetailActivity.open(a, idSeccion, ctx)
                else
                    DetailActivity.open(ArticuloBase.filterArticles(lstArticulos), a, ctx, idSeccion, false, true, 0)
            }

            // Video items must be ArticuloVideo or the cast throws; getSeccionVideoName turns the
            // section id into the name passed to the player.
            2 -> {
                if (a.canRequestTrial())
                    CloseBehavior.requestTrial(ctx, a.tipo.toString(), a.id.toString(), null)

                MediaActivity.openVideo(ctx, (a as ArticuloVideo).video, getSeccionVideoName(idSeccion))
            }

            3 -> {
                if (a.canRequestTrial())
                    CloseBehavior.requestTrial(ctx, a.tipo.toString(), a.id.toString(), null)

                GalleryActivity.open(ctx, a as Galeria, 0)
            }

            // Only links starting with http (case-insensitive) are handled, and others do nothing.
            // The link is resolved into an article through the universal-link service, falling
            // back to the string resource when url_ws_liga_universal is empty.
            7 -> {
                val wb = a as ArticuloWeb
                val link = if (Utilities.isNullorEmpty(wb.clickUrl)) EMPTY else wb.clickUrl!!
                if (link.lowercase(Locale.ROOT).startsWith("http")) {
                    var ligu = getDataManager(ctx).getConfig("url_ws_liga_universal")
                    //Aqui no deberia de llegar, pero sino usar el default
                    if (Utilities.isNullorEmpty(ligu))
                        ligu = ctx.getString(R.string.ligaUniversal)
                    // Obtener un articulo desde la url
                    JsonDownloader()
                        .parser(WsNoticiasParser(ctx))
                        .async(ligu + getIdGrupo(ctx) + "?url=" + Uri.encode(wb.clickUrl),
                        object : Downloader.DownloadListener {
                            override fun onDownloadReady(success: Boolean, downloadData: Map<String, Any>?) {
                                // A null or non-empty map opens the article if the parser put one
                                // under "article", and otherwise only logs. An empty map opens the
                                // link itself in the web view with the parameters from
                                // addUrlParams, after requesting a trial if the item allows it.
                                if (downloadData == null || !downloadData.isEmpty()) {
                                    val art =
                                        downloadData?.get("article") as ArticuloBase?
                                    if (art != null) {
                                        DetailActivity.open(art, 0, ctx)
                                    } else
                                        Log.e(TAG, "ArticuloBase is null")
                                } else {
                                    if (wb.canRequestTrial())
                                        CloseBehavior.requestTrial(ctx, wb.tipo.toString(), wb.id.toString(), null)
                                    // The web view treats the session as active for registered
                                    // users on registration-free items, for free items, or when
                                    // the navigation status is "1".
                                    val activeSession = (CloseBehavior.isRegistered(ctx) && wb.isLibreReg) || wb.isLibre || (CierreApp.getStatusNavegacion() == "1")
                                    WebviewActivity.openWeb(addUrlParams(ctx, wb.clickUrl),ctx,wb.titulo, activeSession)
                                }
                            }
                        })
                }
            }

            // Cxense recommendations: without an is3idfp nothing happens.
            101 -> {
                val ac:ArticuloCxense = a as ArticuloCxense
                val targetID = ac.is3idfp ?: return

                // Ids containing CMS_12 or CMS_203 open directly in the detail screen, using the
                // list when there is one.
                if(targetID.contains("CMS_12") || targetID.contains("CMS_203")) {
                    if (!Utilities.isNullorEmptyList(lstArticulos))
                        DetailActivity.open(ArticuloBase.filterArticles(lstArticulos), a, ctx, idSeccion, false, true, 0)
                    else
                        DetailActivity.open(a, idSeccion, ctx)
                }
                else if (ac.getArticulo() != null)
                    // An article already fetched for this item and stored with setArticulo is
                    // reopened without another download.
                    open(ctx, ac.getArticulo(), lstArticulos, idSeccion)
                else {
                    // CMS_144, CMS_100 and CMS_9 ids are sent as the cxense parameter; any other
                    // item sends its url, which must be non-null.
                    var cxIdentifier: String
                    if (targetID.contains("CMS_144") || targetID.contains("CMS_100") || targetID.contains("CMS_9"))
                        cxIdentifier = targetID
                    else
                        cxIdentifier = ac.url!!

                    // With base <ws>, group G and identifier X, this gives
                    // <ws>elementocxense/G?cxense=X.
                    val cxUrlTemplate = getDataManager(ctx).getConfig("url_ws_articulos") + "elementocxense/[idApp]?cxense=[idfpOrUrl]"
                    val cxUrlForApp = cxUrlTemplate.replace("[idApp]", getIdGrupo(ctx))
                    val cxArticleUrl = cxUrlForApp.replace("[idfpOrUrl]",cxIdentifier)

                    JsonDownloader().parser(WsNoticiasParser(ctx)).async(
                        cxArticleUrl,
                        object : Downloader.DownloadListener {
                            override fun onDownloadReady(
                                success: Boolean,
                                downloadData: Map<String, Any>?
                            ) {
                                // The result is stored on the Cxense item, so a later open reuses
                                // it when it is not null. A web result takes the item's title,
                                // summary and image so it shows what the recommendation showed.
                                val art = downloadData?.get("article") as ArticuloBase?
                                ac.setArticulo(art)
                                if (art != null && art is ArticuloWeb) {
                                    art.titulo = ac.titulo
                                    art.resumen = ac.resumen
                                    art.imagenUrl = ac.imagenUrl
                                }
                                // Reopens with the downloaded article and no list; a null article
                                // just logs inside the recursive call.
                                open(ctx, art, null, idSeccion)
                            }
                        }
                    )
                }
            }

            else -> {
                // Partial articles without urlArticulo are ignored. A URL containing "articulo"
                // opens the detail screen with the partial item itself.
                if (a is ArticuloParcial) {
                    if (Utilities.isNullorEmpty(a.urlArticulo))
                        return

                    val urlDetalle = a.urlArticulo
                    Log.i(TAG, "open() [Cxense] opening: $urlDetalle")

                    if (urlDetalle!!.contains("articulo"))
                        DetailActivity.open(a, idSeccion, ctx)
                    else {
                        // Obtener el articulo desde el urlArticulo para pasar el articuloBase al adapter
                        JsonDownloader().parser(WsNoticiasParser(ctx)).async(
                            urlDetalle,
                            object : Downloader.DownloadListener {
                                override fun onDownloadReady(
                                    success: Boolean,
                                    downloadData: Map<String, Any>?
                                ) {
                                    // Otherwise the full article is downloaded, stored on the
                                    // partial item and opened; a download that yields no article
                                    // does nothing.
                                    val art = downloadData?.get("article") as ArticuloBase?
                                    if (art != null) {
                                        a.setArticulo(art)
                                        open(ctx, art, null, idSeccion) // no mandar lstarticulos, dejarlo nulo
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Stores the control list by reference. When top_cifras is configured, it moves the first
     * entry whose nombre matches (case-insensitive) to the front of that same list, so the
     * caller's list is reordered. An empty top_cifras leaves the order unchanged.
     */
    @JvmStatic
    fun setCtrlCifras(context: Context?, control: MutableList<CControl>?) {
        ctrlCifras = control
        val filterName: String = getDataManager(context).getConfig("top_cifras")
        if(Utilities.isNullorEmpty(filterName))
            return

        // Mueve al inicio la cifra configurada en top_cifras
        val cifras = ctrlCifras!!
        // The loop returns right after the move, so it never keeps indexing the list it has just
        // changed.
        for (i in 0 until cifras.size) {
            val c = cifras[i]
            if (filterName.equals(c.nombre, true)) {
                cifras.remove(c)
                cifras.add(0, c)
                return
            }
        }
    }

    /**
     * Splits a dash-separated date into [day, month, year]. Format 0 reads year-month-day, and
     * format 1 reads month-day-year as written by getDBDate. Other formats leave all three null,
     * and fewer than three parts throw.
     */
    private fun splitFechas(r: String, formato: Int): Array<String?> {
        val retorno = arrayOfNulls<String>(3)
        val sFecha: Array<String> = r.split("-".toRegex()).toTypedArray()
        when (formato) {
            0 -> {
                retorno[0] = sFecha[2] //dia
                retorno[1] = sFecha[1] //mes
                retorno[2] = sFecha[0] //año
            }
            1 -> {
                retorno[0] = sFecha[1] //dia
                retorno[1] = sFecha[0] //mes
                retorno[2] = sFecha[2] //año
            }
        }
        return retorno
    }

    /**
     * Format 0 first drops everything after the first space (such as a time) before splitting;
     * format 1 splits the whole string; other formats return three nulls.
     */
    private fun splitter(r: String, formato: Int): Array<String?> {
        var retorno: Array<String?> = arrayOfNulls(3)
        when (formato) {
            0 -> {
                val fecha: Array<String> = r.split(STR_SPACE.toRegex()).toTypedArray()
                retorno = splitFechas(fecha[0], formato)
            }
            1 -> retorno = splitFechas(r, formato)
        }
        return retorno
    }

    @JvmStatic
    fun updateContent(context: Context?) {
        // A DownloadNews runs once (it drops its context when done), so every timed refresh
        // starts a new one; a run still going is stopped first.
        downloadNews?.stopExecution()
        downloadNews = DownloadNews(context)
        downloadNews?.start()
    }

    /**
     * Appends the web-view parameters from CierreApp to url; when url already has a query, each
     * '?' in the parameters becomes '&'. For example, "page?a=1" plus "?x=2" gives "page?a=1&x=2".
     * Both arguments must be non-null.
     */
    fun addUrlParams(ctx: Context?, url: String?): String {
        val params = CierreApp.getWebViewParams(ctx!!, true)
        return url!! + if (url.contains("?")) params.replace("?", "&") else params
    }

    /**
     * Adds a boolean to the fragment's existing arguments, creating a Bundle only when none is
     * set, so earlier keys survive. Returns the same fragment for chaining; null stays null.
     */
    fun bundleBoolean(fr: androidx.fragment.app.Fragment?, key: String?, b: Boolean): androidx.fragment.app.Fragment? {
        fr?.let {
            var bundle = it.arguments
            if (bundle == null)
                bundle = Bundle()
            bundle.putBoolean(key, b)
            it.arguments = bundle
        }
        return fr
    }

    /**
     * Same as bundleBoolean, for an Int value.
     */
    fun bundleInt(fr: androidx.fragment.app.Fragment?, key: String?, b: Int): androidx.fragment.app.Fragment? {
        fr?.let {
            var bundle = it.arguments
            if (bundle == null)
                bundle = Bundle()
            bundle.putInt(key, b)
            it.arguments = bundle
        }
        return fr
    }

    /**
     * Same as bundleBoolean, for a single String value.
     */
    fun bundleString(fr: androidx.fragment.app.Fragment?, key: String?, value: String?): androidx.fragment.app.Fragment? {
        fr?.let {
            var bundle = it.arguments
            if (bundle == null)
                bundle = Bundle()
            bundle.putString(key, value)
            it.arguments = bundle
        }
        return fr
    }

    /**
     * Puts alternating key, value strings into the fragment's arguments: ("a", "1", "b", "2")
     * stores a=1 and b=2. An odd count or a null fragment changes nothing.
     */
    @JvmStatic
    fun bundleString(fr: Fragment?, vararg keyvaluepair: String?): Fragment? {
        // Los argumentos vienen en pares llave, valor
        if (fr != null && keyvaluepair.size % 2 == 0) {
            var bundle = fr.arguments
            if (bundle == null)
                bundle = Bundle()
            var keyIndex = 0
            for (valueIndex in 1 until keyvaluepair.size step 2) {
                bundle.putString(keyvaluepair[keyIndex], keyvaluepair[valueIndex])
                keyIndex += 2
            }
            fr.arguments = bundle
        }
        return fr
    }

    /**
     * Parses numero as an Int, returning coarsedInt when it is not a number; unlike parseInt it
     * does not accept null.
     */
    fun coarseInt(numero:String, coarsedInt: Int): Int {
        return try {
            numero.toInt()
        } catch (ex:NumberFormatException) {
            Log.i(TAG, "NFE coarsing int: " + numero)
            coarsedInt
        }
    }

    /**
     * Deletes each named file under path in a fire-and-forget IO coroutine; the call returns
     * before any file is removed, and results are only logged by deleteFile.
     */
    fun deleteFiles(path: String?, lstNames: List<String?>?) {
        CoroutineScope(Dispatchers.IO).launch {
            lstNames?.forEach { name ->
                deleteFile(path, name)
            }
        }
    }

    /**
     * Same background deletion with the list as the first argument; a null list does nothing.
     */
    fun deleteFiles(lstNames: List<String>?, path: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            if (lstNames != null) {
                for (s in lstNames) {
                    deleteFile(path, s)
                }
            }
        }
    }

    /**
     * Runs downloadImageSync on an IO coroutine and then calls onImagesReady on that background
     * thread. The listener is also called when an argument is null or an IOException was logged,
     * so the callback means the attempt ended, not that the file exists.
     */
    fun downloadImageAsync(
        urlImg: String?,
        path: String?,
        fileName: String?,
        listener: DownloadListener?
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            if (urlImg != null && path != null && fileName != null) {
                downloadImageSync(urlImg, path, fileName)
            }
            listener?.onImagesReady()
        }
    }

    /**
     * Starts a DownloadXML with the encoding, SAX handler, listener and URL, and returns at once.
     */
    fun downloadXML(url:String?, enc: Xml.Encoding?, handler: ContentHandler?, handlerListener: com.tallevel.cancha.interfaces.DownloadListener?) {
        DownloadXML(enc, handler, null,null, null, handlerListener, url).start()
    }

    /**
     * True when the article body is longer than mincharacters. Articulo and ArticuloOpinion supply
     * their text; any other type fails the cast and gives false, as does any other exception.
     */
    fun enableAudioByTextLength(articulo: ArticuloBase, mincharacters: Int): Boolean {
        try {
            val strcontent: String

            strcontent = if (articulo is Articulo)
                articulo.texto ?: ""
            else
               (articulo as ArticuloOpinion).texto ?: ""

            Log.d(TAG, "habilitaAudio: "+articulo.titulo+" : "+strcontent.length)
            if (strcontent.length > mincharacters)
                return true
        } catch (ex: Exception) {
            Log.d(TAG, "enableAudioByChars(ArticuloBase) : "+ex.message)
            return false
        }

        return false
    }

    /**
     * For Audio items the summary length is compared instead of a body text.
     */
    fun enableAudioByTextLength(articulo: Audio, mincharacters: Int): Boolean {
        try {
            val resumen: String = articulo.resumen ?: ""
            Log.d(TAG, "habilitaAudio: " + articulo.titulo + " : " + resumen.length)
            if (resumen.length > mincharacters)
                return true
        } catch (ex: Exception) {
            Log.d(TAG, "enableAudioByTextLength(Audio) : " + ex.message)
        }
        return false
    }

    /**
     * Index of the first tag equal to tag ignoring case, or tagGroup.size when none matches, so
     * callers can treat the size as "not found".
     */
    fun findTag(tagGroup: Array<String>, tag: String?): Int {
        for (i in tagGroup.indices) {
            if (tagGroup[i].equals(tag, ignoreCase = true)) {
                return i
            }
        }
        return tagGroup.size
    }

    /**
     * Wraps text around a thumbnail. It measures the thumbnail, adds 6 dp of margin to its width
     * and converts its height into text lines: 300 px tall at textSize 40 gives round(7.5) - 2 = 6
     * lines. getMaxCount returns how many characters fit in those lines. A CustomMarginSpan built
     * from that line count and width then covers the leading part of the text.
     */
    fun flowText(context: Context?, text: String, thumbnailView: View, msgView: TextView) {
        var lines = text
        //primero se asignan los tamaños de la imagen a ser utilizada
        thumbnailView.measure(Screen.getWidth(context!!), Screen.getHeight(context))
        val altoImagen = thumbnailView.measuredHeight
        //aplicamos el separador para el margen de la imagen
        val anchoThumbnail = thumbnailView.measuredWidth + (6 * Screen.getDensidad(context)).toInt()
        //descubre el tamano del texto aplicado en el TextView destino del texto
        val textSize: Float = msgView.paint.textSize

        //hace el reporte de cuantas lineas ocupa la imagen
        val imageLines = Math.round(altoImagen / textSize) - 2

        //procura el lugar del espacio mas cercano para hacer la division de las palabras
        var totalSize = getMaxCount(msgView, text, imageLines, anchoThumbnail)
        val lugarEspacio = text.lastIndexOf(' ', totalSize)

        //bandera de apoyo para el cambio de linea
        val linea: String? = System.getProperty("line.separator")

        // Splits only when the limit falls inside the text with a space before it and the
        // character just before the limit is not the line separator. In that case the last space
        // becomes "\n" and the span ends there.
        if (lugarEspacio >= 0 && totalSize > 0 && totalSize < text.length) {
            if (!text.substring(totalSize - 1, totalSize).equals(linea, ignoreCase = true)) {
                //corta el texto en el ultimo espacio antes del limite
                lines = text.substring(0, lugarEspacio) + "\n" + text.substring(lugarEspacio + 1)
                totalSize = lugarEspacio
            }
        }

        //crea el span con el margen de la imagen y lo aplica
        val spannableString = SpannableString(lines)
        // The span covers characters 0 to totalSize, the part meant to sit beside the thumbnail.
        spannableString.setSpan(
            CustomMarginSpan(imageLines, anchoThumbnail), 0, totalSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        msgView.text = spannableString
    }

    /**
     * Reformats initialDate from inputFormat to outputFormat, removes periods and title-cases the
     * result with capitalize. If parsing fails the input is returned unchanged, so a null input
     * comes back as null.
     */
    fun formatDate(inputFormat: SimpleDateFormat, outputFormat: SimpleDateFormat, initialDate: String?): String? {
        var dateIn: String? = initialDate
        try {
            // Obtiene la fecha formateada y da formato al texto con mayusculas
            dateIn = Utils.capitalize(
                outputFormat.format(inputFormat.parse(initialDate)).replace(".", "")
            )
        } catch (ex: java.lang.Exception) {
            Log.w("ImpresaAdapter", "Ex formating date " + ex.message)
        }
        return dateIn
    }

    /**
     * Takes characters 4 to 7 of a yyyyMMdd string as MMdd and prefixes the year three years
     * before the current one; MMdd 0315 gives that year followed by 0315. The input needs at least
     * 8 characters; null or empty gives an empty string.
     */
    fun get3YearsAgo(fecha:String?):String{
        var date = EMPTY
        if (!Utilities.isNullorEmpty(fecha)) {
            val mesdia: String = fecha!!.substring(4, 6) + fecha.substring(6, 8)
            val year = Calendar.getInstance().get(Calendar.YEAR) - 3
            date = year.toString() + mesdia
        }
        return date
    }

    /**
     * Returns the league chosen with setCalendarFilter. Before one is chosen, it uses the first
     * league in the database, or builds a Liga MX entry with the LigaMX idfp when there are none.
     * This default is not stored, so each such call recomputes it.
     */
    fun getCalendarFilter(context: Context?): Liga {
        var filter = ligaFilter
        if (filter == null) {
            val ligas = getDataManager(context).getLigas() ?: mutableListOf()
            filter = if (!Utilities.isNullorEmptyList(ligas))
                ligas[0]
            else {
                val lg = Liga("Liga MX", "MX", "0", "0")
                lg.set3idfp(getIdfp(context, "LigaMX"))
                lg
            }
        }
        return filter
    }

    /**
     * Makes a circular image from the centred square of bitmap; a 400 x 300 input gives a 300 x
     * 300 output cropped from x 50 to 350, with radius 150. The circle is drawn opaque first and
     * the bitmap is then drawn with SRC_IN, so only pixels inside the circle keep the image and
     * the rest stay transparent.
     */
    fun getCircleBitmap(bitmap: Bitmap): Bitmap? {
        var output: Bitmap? = null
        var sourceRect: Rect? = null
        var destRect: Rect? = null
        var r = 0f

        try {
            val sourceWidth = bitmap.width
            val sourceHeight = bitmap.height

            // Obtiene el radio del circulo de acuerdo al lado mas corto
            if (sourceWidth > sourceHeight) {
                output = Bitmap.createBitmap(
                    sourceHeight, sourceHeight,
                    Bitmap.Config.ARGB_8888
                )
                val dst = (sourceWidth - sourceHeight) / 2
                sourceRect = Rect(dst, 0, dst + sourceHeight, sourceHeight)
                destRect = Rect(0, 0, sourceHeight, sourceHeight)
                r = sourceHeight / 2.0f
            } else {
                output = Bitmap.createBitmap(
                    sourceWidth, sourceWidth,
                    Bitmap.Config.ARGB_8888
                )
                val dst = (sourceHeight - sourceWidth) / 2
                sourceRect = Rect(0, dst, sourceWidth, dst + sourceWidth)
                destRect = Rect(0, 0, sourceWidth, sourceWidth)
                r = sourceWidth / 2.0f
            }
            val canvas = Canvas(output!!)
            val paint = Paint()
            paint.isAntiAlias = true

            canvas.drawARGB(0, 0, 0, 0)
            val color = -0xbdbdbe
            paint.color = color
            canvas.drawCircle(r, r, r, paint)

            //Draw bitmap
            val xfermodeSrcIn = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            paint.setXfermode(xfermodeSrcIn)
            canvas.drawBitmap(bitmap, sourceRect!!, destRect!!, paint)
            // The input bitmap is recycled here, so callers must not use it afterwards; on an
            // exception the partly built output, or null, is returned.
            bitmap.recycle()
        } catch (ex: Exception) {
            Log.e(TAG, "getCircleBitmapScaled() " + ex.message)
        }
        return output
    }

    /**
     * Finds a control by name in the list set through setCtrlCifras, using getCifra's child-first
     * search; gives null before that list is set.
     */
    fun getCtrlCifra(nombre: String): CControl? {
        return getCifra(ctrlCifras, nombre)
    }

    /**
     * Formats the current time in es-MX with the given pattern, or yyyyMMdd when the pattern is
     * null or empty; an invalid pattern throws from SimpleDateFormat.
     */
    fun getCurrentDate(formato: String?): String {
        val TIMESTAMP_FORMAT: SimpleDateFormat?
        if (Utilities.isNullorEmpty(formato))
            TIMESTAMP_FORMAT = SimpleDateFormat("yyyyMMdd", LOCALE_MX)
        else
            TIMESTAMP_FORMAT = SimpleDateFormat(formato, LOCALE_MX)
        return TIMESTAMP_FORMAT.format(Date())
    }

    //Traduce el dia de la semana
    fun getDayofWeek(dia: Int): String {
        // Expects a Calendar.DAY_OF_WEEK value from SUNDAY to SATURDAY; anything else gives an
        // empty string.
        return when (dia) {
            Calendar.SUNDAY -> "Domingo"
            Calendar.MONDAY -> "Lunes"
            Calendar.TUESDAY -> "Martes"
            Calendar.WEDNESDAY -> "Mi\u00e9rcoles"
            Calendar.THURSDAY -> "Jueves"
            Calendar.FRIDAY -> "Viernes"
            Calendar.SATURDAY -> "S\u00e1bado"
            else -> EMPTY
        }
    }

    /**
     * Maps event icon ids to drawables; ids outside the ICO_ set fall back to getMinAMinIcon.
     */
    fun getDetalleIcon(id: Int): Int {
        //IMPORTANTE HACER LA EQUIVALENCIA CON EL WS DE DETALLE
        return when (id) {
            ICO_GOL -> R.drawable.ico_gol
            ICO_AUTOGOL -> R.drawable.ico_autogol
            ICO_FCHA_R -> R.drawable.ico_flecha_roja
            ICO_FCHA_V -> R.drawable.ico_flecha_verde
            ICO_TJTA_A -> R.drawable.ico_tarjeta_amarilla
            ICO_TJTA_R -> R.drawable.ico_tarjeta_roja
            ICO_PENAL_F -> R.drawable.ico_penal_fallado
            else ->  getMinAMinIcon(id)

        }
    }

    /**
     * Download width in pixels for an image size code, based on the screen's shorter and longer
     * sides. On 1080 x 1920: HUB and PRIME give 1080, HUB_CARPETA max(540, 640) = 640, PRIME_PREV
     * 1080 / 2.5 = 432, and GALLERY 1080 * 1.3 = 1404. Unknown codes log and give 0.
     */
    fun getDownloadImageWidth(imageSize: Int, ctx: Context?): Int {
        val width = Screen.getWidth(ctx!!)
        val height = Screen.getHeight(ctx)
        val small = Math.min(width, height)
        val big = Math.max(width, height)
        when (imageSize) {
            IMAGE_SIZE_HUB -> return small.toDouble().toInt()
            IMAGE_SIZE_HUB_CARPETA -> return Math.max(small / 2, big / 3)
            IMAGE_SIZE_PRIME -> return small.toDouble().toInt()
            IMAGE_SIZE_PRIME_PREV -> return (small / 2.5).toInt()
            IMAGE_SIZE_GALLERY -> return (small * 1.3).toInt()
            else -> {
                Log.e(TAG, "getDownloadImageWidth(): invalid image size, returning 0")
                return 0
            }
        }
    }

    /**
     * Team icons are read and written under the Utils lock by getIcon and setIcon; an unknown team
     * id gives null.
     */
    @Synchronized
    fun getIcon(teamId: String): Drawable? {
        return icons?.get(teamId)
    }

    /**
     * Maps the idciudad config (1, 2 or 3) to that plaza's group id string resource; a non-numeric
     * or unknown value falls back to the first plaza's id. Many URL builders in this object append
     * this value.
     */
    fun getIdGrupo(context: Context): String {
        val ciudad: Int = Utilities.coarseInt(getDataManager(context).getConfig("idciudad"), 0)
        return when (ciudad) {
            1 -> context.resources.getString(R.string.id_plaza_ref)
            2 -> context.resources.getString(R.string.id_plaza_elnorte)
            3 -> context.resources.getString(R.string.id_plaza_mural)
            else -> context.resources.getString(R.string.id_plaza_ref)
        }
    }

    /**
     * Builds <transformer>?img=<imgURL>, adding maxheight and maxwidth only when they are above 0;
     * an empty imgURL is returned unchanged. The transformer base is read into transformerURl on
     * first use and kept, separately from the cache used by getTransformedURL.
     */
    fun getImgTransformerURL(context: Context?, imgURL: String, ancho: Int, alto: Int): String {
        if (transformerURl == null)
            transformerURl = getDataManager(context).getConfig("url_transformer")
        var URLfinal: String? = imgURL
        if (!Utilities.isNullorEmpty(imgURL)) {
            URLfinal = transformerURl + PARAM_IMG + imgURL + (if (alto > 0) PARAM_HGT + alto else EMPTY) + if (ancho > 0) PARAM_WDT + ancho else EMPTY
        }
        Log.d(TAG, "getImgTransformerURL(context: Context?, imgURL: String, ancho: Int, alto: Int) ancho:" + ancho + " alto:" + alto + " url: " + URLfinal)
        return URLfinal as String
    }

    fun getMarcadorFilter(): Liga {
        return marcadorFilter ?: Liga("Todos", "%", "0", "0")
    }

    /**
     * Collects the video player settings from database config, subscriber data and resources into
     * a new MediaConfigs on each call; a non-numeric discover_behavior becomes 0.
     */
    fun getMediaConfigs(context: Context): MediaConfigs {
        val mc = MediaConfigs()
        val dataManager = getDataManager(context)
        mc.isShareEnabled = "1" == dataManager.getConfig("share_video")
        mc.discoverBehavior = parseInt(dataManager.getConfig("discover_behavior"), 0)
        mc.playerCode = dataManager.getConfig("pcode_ooyala")
        mc.playerDomain = dataManager.getConfig("pdomain_ooyala")
        mc.urlNewsletter = dataManager.getConfig("url_video_newsletter")
        mc.idSuscriptor = Cierre.idSuscriptor
        mc.grid = GRID.getStoredGRID(context)
        mc.shareText = dataManager.getConfig("share_msg")
        mc.appName = context.getString(R.string.app_name_gr)
        mc.idApp = getIdGrupo(context)
        mc.appVersion = "2.4.6"
        mc.is3Modulo = "70"
        mc.is3ModuloError = "70"

        // Nombre de la cuenta
        mc.nombreCuenta = Cierre.nombreCuenta

        mc.urlConcentradora = context.getString(R.string.websiteCancha)
        mc.urlAppDownload = dataManager.getConfig("url_concentradora")
        mc.urlWebsite= context.getString(R.string.websiteCancha)
        mc.externalStoragePath = AppStorage.getExternalStoragePath(context)
        mc.setTimeoutMillis(dataManager.getConfig("mediaplayer_fallback"))
        mc.transformerUrl = dataManager.getConfig("url_transformer")
        return mc
    }

    /**
     * Month name for a 0-based month; ids outside 0 to 11 give an empty string.
     */
    fun getMonth(id: Int): String {
        return months!!.get(id, "")
    }

    /**
     * Uses the tablet/orientation table (3 or 2 columns on tablets, 2 or 1 on phones) only when
     * the app width is at least the real screen width divided by 2.1; otherwise returns 1.
     */
    fun getNumCols(ctx: Context?): Int {
        var numCols = 1
        val width: Int = Screen.getWidth(ctx!!)
        val real: Double = Screen.getRealWidth(ctx) / 2.1
        if (real <= width) {
            if (Screen.isLandscape(ctx)) {
                numCols = if (Screen.isTablet(ctx)) 3 else 2
            } else {
                numCols = if (Screen.isTablet(ctx)) 2 else 1
            }
        }
        return numCols
    }

    /**
     * Column count from device type and orientation alone: tablets get 3 in landscape and 2 in
     * portrait, phones 2 and 1.
     */
    fun getNumColumns(context: Context?): Int {
        val isTablet = Screen.isTablet(context!!)
        val isLandScape = Screen.isLandscape(context)
        return if (isTablet) {
            if (isLandScape) 3 else 2
        } else {
            if (isLandScape) 2 else 1
        }
    }

    /**
     * Reads the push sound value saved by setPNPlaySound in canchaPrefs; 0 when it was never
     * saved.
     */
    fun getPNPlaySound(context: Context): Long {
        return context.getSharedPreferences("canchaPrefs", Context.MODE_PRIVATE).getLong(PN_PLAY_SOUND, DEF_PLAY_SOUND)
    }

    /**
     * Query tail for web cards: a changing r value, the installed version name and the group id.
     */
    fun getParametrosFichaWeb(ctx: Context): String {
        return "&r=" + getRandom() + "&appversion=" + getVersionName(ctx) + "&appid=" + getIdGrupo(ctx)
    }

    /**
     * Builds a web-view query starting with '?' from the device ids, GRID config, group id,
     * version and model. The session token is added when agregarToken is true.
     * MainActivity.getInstance() must be non-null or the !! throws.
     */
    fun getParametrosWebView(ctx: Context, agregarToken: Boolean): String {
        val idGrupo = getIdGrupo(ctx)
        val deviceId = InfoGR.createDeviceID(ctx)
        val deviceId2 = InfoGR.createDeviceID2(ctx)
        val grid = getDataManager(ctx).getConfig("grid")
        val instance = MainActivity.getInstance()!!
        val params = "?idDisp=" + deviceId + "&idDisp2=" + deviceId2 + "&idDisp3=" + grid + "&idApp=" + idGrupo +
                "&version=" + getVersionName(instance) + "&fname=" + Build.MODEL
        return if (agregarToken) params + "&token=" + Cierre.tokenApp else params
    }

    /**
     * Plaza id for push: config "3" is sent as "4", and other values pass through unchanged.
     */
    fun getPlazaFCM(context: Context?): String {
        val config = getDataManager(context).getConfig("idciudad")
        return if ("3" == config) "4" else config
    }

    /**
     * Display name of the configured plaza; non-numeric config or an unknown number gives the
     * first plaza's name.
     */
    fun getPlazaName(context: Context): String {
        val config = getDataManager(context).getConfig("idciudad")
        val plaza: Int = if (Utilities.isNumeric(config)) Integer.parseInt(config) else PZA_REFORMA
        return when (plaza) {
            PZA_NORTE -> context.resources.getString(R.string.elnorte)
            PZA_MURAL -> context.resources.getString(R.string.mural)
            else -> context.resources.getString(R.string.reforma)
        }
    }

    /**
     * Turns a month-day-year string from getDBDate into "<weekday> <day> de <month>". For day 05
     * and month 03 the result is "<weekday> 5 de Marzo", with the leading zero dropped by toInt.
     * The weekday comes from the shared calendar set to that date.
     */
    fun getReadableDate(date: String): String {
        val fecha = splitter(date, 1)
        val cal: Calendar = calendar
        cal.set(fecha[2]!!.toInt(), fecha[1]!!.toInt() - 1, fecha[0]!!.toInt())
        val dayofWeek = getDayofWeek(cal.get(Calendar.DAY_OF_WEEK))
        return dayofWeek + " " + fecha[0]!!.toInt() + " de " + getMonth(fecha[1]!!.toInt() - 1)
    }

    /**
     * Splits a score such as "2 1" into ["2", "1"]. Null, empty or space-free input gives
     * defaultScore, the same array object on each such call.
     */
    fun getScore(score: String?): Array<String> {
        var arrScore = defaultScore
        if (!Utilities.isNullorEmpty(score) && score!!.contains(STR_SPACE)) {
            arrScore = score.split(STR_SPACE.toRegex()).toTypedArray()
        }
        return arrScore
    }

    /**
     * Share bundle for an article: title, summary, body (the text for Articulo, the summary
     * otherwise), stats ids, GRID and app names for the share library. URL, short link and user
     * are left empty.
     */
    fun getShareContent(ctx: Context, a: ArticuloBase): Bundle {
        val params = Bundle()
        //VARIABLES OBLIGATORIAS
        params.putInt("SHARE_TYPE", 0)
        params.putString("SHARE_TITLE", a.titulo)
        params.putString("SHARE_RESUME", a.resumen)
        if (a is Articulo)
            params.putString("SHARE_CONTENT", a.texto)
        else
            params.putString("SHARE_CONTENT", a.resumen)
        params.putString("SHARE_IS3IDFP", a.is3idfp)
        params.putString("SHARE_IS3FECHA", a.is3fechapub)
        params.putString("SHARE_URL", EMPTY)
        params.putString("SHARE_SHORT", EMPTY)
        params.putString("SHARE_GRID", GRIDPreferences.getGRID(ctx, 0))
        params.putString("SHARE_USER", EMPTY)
        params.putString("SHARE_TIPOWSS", a.tipowss)
        params.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        //VARIABLES PARA CORREO
        params.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        params.putString("SHARE_APPURL", ctx.getString(R.string.websiteCancha))
        params.putString("SHARE_APPDOWN", getDataManager(ctx).getConfig("pn_urlshare"))
        params.putString("SHARE_URLMARCA", getDataManager(ctx).getConfig("url_concentradora"))
        params.putInt("contentType", 0)

        params.putString("SHARE_AUTOR", a.autor)
        return params
    }

    /**
     * Maps a share target index to a module code; 3 and 4 share a code, and unlisted values get
     * the same code as 2.
     */
    fun getSharedModule(sharedOn: Int): String {
        when (sharedOn) {
            0 -> {
                return "82"
            }
            1 -> {
                return "83"
            }
            2 -> {
                return "76"
            }
            3 -> {
                return "188"
            }
            4 -> {
                return "188"
            }
        }
        return "76"
    }

    /**
     * Stores a copy of the array, so later changes to the caller's array do not affect getTeamId
     * or getTeamName.
     */
    fun setTeamids(teams: Array<Team>) {
        teamids = teams.clone()
    }

    /**
     * Case-insensitive search from name to id; gives null when teams are not set or none matches.
     * getTeamName does the reverse lookup and gives an empty string instead of null.
     */
    fun getTeamId(name: String?): String? {
        var i = 0
        while (teamids != null && i < teamids!!.size) {
            if (teamids!![i].nombre.equals(name, ignoreCase = true)) {
                return teamids!![i].id
            }
            i++
        }
        return null
    }

    fun getTeamName(teamID: String?): String? {
        if (teamids == null)
            return ""
        for (i in teamids!!.indices) {
            if (teamids!![i].id.equals(teamID, ignoreCase = true)) {
                return teamids!![i].nombre
            }
        }
        return ""
    }

    /**
     * Plain TextView with the given text and colour and 10 px padding on each side.
     */
    fun getTextView(ctx: Context?, text: String?, textColor:Int): TextView {
        val txtView = TextView(ctx)
        txtView.text = text
        txtView.setTextColor(textColor)
        txtView.setPadding(10, 10, 10, 10)
        return txtView
    }

    /**
     * Builds <transformer>?img=<imgURL>, adding maxheight and maxwidth only when above 0 and
     * &blur=1 when itemTag is "3". For example, width 540, height 0 and tag "3" give
     * ...?img=<img>&maxwidth=540&blur=1. Without a configured transformer or an image, the image
     * URL alone is returned.
     */
    fun getTransformedURL(context: Context?, imgURL: String?, itemTag: String?, ancho: Int, alto: Int): String {
        if (transformerUrl == null)
            transformerUrl = getDataManager(context).getConfig("url_transformer")
        val sb: StringBuilder = StringBuilder()
        sb.delete(0, sb.length)

        if (!Utilities.isNullorEmpty(transformerUrl) && !Utilities.isNullorEmpty(imgURL)) {
            sb.append(transformerUrl)
            sb.append(PARAM_IMG)
            sb.append(imgURL)
            sb.append(if (alto > 0) PARAM_HGT + alto else EMPTY)
            sb.append(if (ancho > 0) PARAM_WDT + ancho else EMPTY)

            // Poner blur si el tipo de imagen es 3
            if (itemTag != null && "3".equals(itemTag, ignoreCase = true))
                sb.append("&blur=1")
        } else {
            sb.append(imgURL)
        }
        return sb.toString()
    }

    /**
     * Installed versionName from the package manager, or the hard-coded default when the package
     * is not found.
     */
    fun getVersionName(c: Context): String {
        var ver = "2.4.6"
        try {
            ver = c.packageManager.getPackageInfo(c.packageName, 0).versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "NNFE getting version " + e.message)
        }
        return ver
    }

    /**
     * Builds once, then reuses,
     * "appName/version/device,product,model,resolution,tabletFlag/Android/release", where
     * tabletFlag is 1 on tablets and 0 otherwise.
     */
    fun getUserAgent(context: Context): String? {
        if (Utilities.isNullorEmpty(userAgentDefault)) {
            val appName = context.resources.getString(R.string.app_name_gr)
            val appVersion = getVersionName(context)
            userAgentDefault = appName + "/" + appVersion + "/" + Build.DEVICE + "," +
                    Build.PRODUCT + "," + Build.MODEL + "," + Screen.getResolucion(context) + "," + (if (Screen.isTablet(context)) 1 else 0) +
                    "/Android/" + Build.VERSION.RELEASE
        }
        return userAgentDefault
    }


    /**
     * Hides the soft keyboard using the focused view's window token, or a new View's token when
     * nothing has focus; a null activity only logs.
     */
    fun hideKeyboard(act: Activity?) {
        if (act != null) {
            val input = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            if (input != null) {
                val view = act.currentFocus ?: View(act)
                input.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } else {
            Log.w(TAG, "can't hide Keyboard: null activity")
        }
    }

    /**
     * Compares idSeccion, ignoring case, with the id_portada_opinion config; dbManager must
     * already exist (through getDataManager or startDatabase) or this throws.
     */
    fun isBusquedaOpinion(idSeccion: String?): Boolean {
        return (dbManager!!.getConfig("id_portada_opinion").equals(idSeccion, ignoreCase = true))
    }

    /**
     * Accepts a local part of letters, digits and common symbols, then '@'. After that comes
     * either a bracketed dotted quad of 1 to 3 digits each, or dot-separated labels ending in a
     * label of two or more letters. The pattern is compiled on each call.
     */
    fun isEmailValid(email: String?): Boolean {
        val expression =
            "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"
        val inputStr: CharSequence? = email
        val pattern: Pattern = Pattern.compile(expression)
        val matcher = pattern.matcher(inputStr)
        return matcher.matches()
    }

    /**
     * Compares dotted version strings by their first three numbers: major first, then minor when
     * the majors are equal, then patch when both are equal. "2.4.6" against "2.5.0" is true at the
     * minor step, and "2.4" against "2.4.1" is true because the missing patch counts as 0. Null
     * input, an equal or newer current version and unparsable parts give false.
     */
    fun isUpdateRequired(versionActual: String?, versionNueva: String?): Boolean {
        val versiones = IntArray(6)
        try {
            if (versionActual == null || versionNueva == null)
                return false

            //inicializacion
            for (i in versiones.indices)
                versiones[i] = 0

            var indexA = 0
            var inicio = 0
            var i = 0
            var contador = 0

            //se consolidan los valores de versionAct
            do {
                // Each pass stores the number before the next dot, or the rest after the last dot,
                // in the next slot; the loop ends once no dot is left.
                i = versionActual.indexOf('.', contador)
                if (i > 0) {
                    indexA = Integer.parseInt(versionActual.substring(contador, i))
                    versiones[inicio] = indexA
                } else {
                    indexA = Integer.parseInt(versionActual.substring(contador))
                    versiones[inicio] = indexA
                }
                inicio++
                contador = i + 1
            } while (i != -1)
            //***---------------***

            contador = 0
            // The new version fills slots 3 to 5 the same way, stopping after three numbers or
            // when no dot is left.
            var index = 3
            //se consolidan los valores de versionNew
            while (index < 6) {
                i = versionNueva.indexOf('.', contador)
                if (i > 0) {
                    indexA = Integer.parseInt(versionNueva.substring(contador, i))
                    versiones[index] = indexA
                } else {
                    indexA = Integer.parseInt(versionNueva.substring(contador))
                    versiones[index] = indexA
                }
                index++
                contador = i + 1
                if (i == -1) break
            }
            //***---------------***

            //------------- INSPECCION

            //EVALUACION MAYOR
            if (versiones[0] < versiones[3]) {
                return true
                //EVALUACION REGULADORA
            } else if (versiones[1] < versiones[4] && versiones[0] == versiones[3]) {
                return true
                //EVALUACION MENOR
            } else if (versiones[2] < versiones[5] && versiones[0] == versiones[3] && versiones[1] == versiones[4]) {
                return true
            }
        } catch (nfe: NumberFormatException) {
            Log.e(TAG, "NFE " + nfe.message + " parsing versionAct " + versionActual + " and versionNew " + versionNueva)
        } catch (rex: Exception) {
            Log.e(TAG, "Ex " + rex.message + " parsing versionAct " + versionActual + " and versionNew " + versionNueva)
        }
        return false
    }

    /**
     * Parses a float, logging and returning defVal when the text is not a number.
     */
    fun parseFloat(strNumber: String, defVal: Float): Float {
        return try {
            strNumber.toFloat()
        } catch (ex: NumberFormatException) {
            Log.e(TAG, "parseFloat(): " + ex.message)
            defVal
        }
    }

    /**
     * Parses an Int; null or non-numeric text returns defaultValue.
     */
    fun parseInt(strNumber: String?, defaultValue: Int): Int {
        try {
            if (strNumber != null)
                return strNumber.toInt()
        } catch (ex: NumberFormatException) {
            Log.w(TAG, "convertToInt() : NumberFormatException " + strNumber + " | " + defaultValue)
        }
        return defaultValue
    }

    /**
     * Fills an ad URL. It appends anchoc and altoc, then replaces the [plaza], [plataforma],
     * [aplicacion] and [densidad] placeholders. [seccion] and [subseccion] get lower-case,
     * accent-free names when given, and getAdsParams is appended last. An empty url gives an empty
     * string.
     */
    fun processAdUrl(context: Context, url: String?, width: Int, height: Int, seccion: String?, subseccion: String?): String {
        var procesado = ""
        if (!Utilities.isNullorEmpty(url)) {
            val banderaCompacto = (568 * Screen.getDensidad(context)).toInt()
            val banderaGrande = (736 * Screen.getDensidad(context)).toInt()
            val anchoPH = Screen.getWidth(context)
            procesado = url + "&anchoc=" + width + "&altoc=" + height
            procesado = procesado.replace("[plaza]", getPlazaName(context))
            procesado = procesado.replace("[plataforma]", if (Screen.isTablet(context)) "androidtab" else "android")
            procesado = procesado.replace("[aplicacion]", "noticias")
            // Density bucket from the screen width measured against 568 dp and 736 dp in pixels.
            // At density 3 the limits are 1704 and 2208 px, so a 1080 px width is compact, 1704 to
            // 2208 is regular, and wider is big.
            procesado = procesado.replace("[densidad]", if (anchoPH > banderaGrande) "big" else if (anchoPH >= banderaCompacto) "regular" else "compact")

            if (!Utilities.isNullorEmpty(seccion))
                procesado = procesado.replace("[seccion]", Utilities.removeAccents(seccion!!.lowercase(LOCALE_MX)))
            if (!Utilities.isNullorEmpty(subseccion))
                procesado = procesado.replace("[subseccion]", Utilities.removeAccents(subseccion).lowercase(LOCALE_MX))
            procesado += getAdsParams(context)
        }
        Log.e("AdUrl", "ProcessAd URL = $procesado\n with section $seccion")
        return procesado
    }

    /**
     * Replaces the [app_*] placeholders in a promo URL with the group id, GRID, a fixed version,
     * the user reference, the ads flag from getAdsConfigChanged and the subscriber profile, which
     * must be non-null. A null or empty url is returned as given.
     */
    fun processPromoUrl(ctx: Context, url: String?): String? {
        var processedURL: String? = url
        if (!Utilities.isNullorEmpty(url)) {
            processedURL = url?.replace("[app_id]", getIdGrupo(ctx))
            processedURL = processedURL?.replace("[app_grid]", GRID.getStoredGRID(ctx))
            processedURL = processedURL?.replace("[app_version]", "2.4.6")
            processedURL = processedURL?.replace("[app_usuario]", Utilities.getReffpUser(ctx))
            processedURL = processedURL?.replace("[app_configuro_anuncios]", getAdsConfigChanged(ctx))
            val perfilSuscriptor: String =  Cierre.getCredentials(ctx).perfilSuscriptor!!
            processedURL = processedURL?.replace("[app_perfil]",perfilSuscriptor)
        }
        return processedURL
    }

    /**
     * Caches the current idciudad config in selectedCity.
     */
    fun refreshCity(context: Context?) {
        selectedCity = getDataManager(context).getConfig("idciudad")
    }

    fun sendInfostats(context:Context?, iS3Modulo: String, iS3IdFP: String?, iS3FechaPub: String?, isLibre: Boolean, textoBusqueda: String? ) {
        InfoStats3.sendInfoStat(context!!, iS3Modulo, iS3IdFP, iS3FechaPub, isLibre, textoBusqueda)
    }

    /**
     * Collects device ids, push tokens, network details, versions and the promo parameters into
     * text, logs it, and opens an email chooser with that text as the body and "Debug info" as the
     * subject.
     */
    fun sendUserData(ctx: Context) {
        val dataManager = getDataManager(ctx)
        val builder = StringBuilder()
        val context = ctx
        builder.append("\u2022 Device Id: " + InfoGR.createDeviceID(context) + "\n")
        builder.append(("" + "\u2022 GRID: " + GRID.getStoredGRID(context)).toString() + "\n")
        builder.append(("" + "\u2022 FCM DeviceToken: " + dataManager.getConfig("pn_fcm_reg_token")).toString() + "\n")
        builder.append(("" + "\u2022 idPushNotification: " + dataManager.getConfig("pn_id_disp")).toString() + "\n")
        builder.append(("" + "\u2022 Status navegaci\u00f3n: " + CierreApp.getStatusNavegacion()).toString() +"\n")
        builder.append(("" + "\u2022 IP Address: " + App.ip).toString() + "\n")
        builder.append(("" + "\u2022 Mac Address: " + App.getMacAddress(context)).toString() + "\n")
        builder.append(("" + "\u2022 OS Platform: " + "Android").toString() + "\n")
        builder.append(("" + "\u2022 OS version: " + Build.VERSION.RELEASE).toString() + "\n")
        builder.append("\u2022 App versionName: 2.4.6\n")
        builder.append("\u2022 App versionCode: 55\n")
        builder.append(("" + "\u2022 App build: " + com.tallevel.cancha.BuildConfig.BUILD_TIME).toString() + "\n")
        builder.append("\u2022 Promo info: " + processPromoUrl(ctx, "?app_id=[app_id]&app_grid=[app_grid]&app_version=[app_version]&app_usuario=[app_usuario]&app_configuro_anuncios=[app_configuro_anuncios]&app_perfil=[app_perfil]\n"))
        builder.append(InfoGR.deviceInformation(ctx.getString(R.string.app_name_gr), "2.4.6"))
        Log.d(TAG, builder.toString())
        val emailIntent = Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", EMPTY, null))
        emailIntent.putExtra("android.intent.extra.SUBJECT", "Debug info")
        emailIntent.putExtra("android.intent.extra.TEXT", builder.toString())
        ctx.startActivity(Intent.createChooser(emailIntent, "Email:"))
    }

    /**
     * Null is ignored, so the current filter stays; setMarcadorFilter follows the same rule.
     */
    fun setCalendarFilter(liga: Liga?) {
        if (liga != null) {
            ligaFilter = liga
        }
    }

    @Synchronized
    fun setIcon(teamId: String, icon: Drawable) {
        icons?.put(teamId, icon)
    }

    fun setMarcadorFilter(liga: Liga?) {
        if (liga != null) {
            marcadorFilter = liga
        }
    }

    /**
     * Saves the push sound value under pn_sound in canchaPrefs, written asynchronously by apply().
     */
    fun setPNPlaySound(ctx:Context, millis: Long) {
        val sharedPreferences = ctx.getSharedPreferences("canchaPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit().putLong(PN_PLAY_SOUND, millis).apply()
    }

    /**
     * Decides whether an ad type may be shown. Profile "3" always gets true; otherwise an all-ads
     * flag of "1" hides every type. Past that, ADS_ARRANQUE shows unless the start-up flag is "1",
     * ADS_APLICACION shows, and unknown types do not.
     */
    fun showAdsByUserProfile(ctx: Context?, tipoAnuncio: Int): Boolean {

        val perfilSuscriptor: String? =  Cierre.getCredentials(ctx!!).perfilSuscriptor
        if (perfilSuscriptor == "3")
            return true;

        val todosDesactivados = "1" == getAdsConfTodosByProfile(ctx)
        val arranqueDesactivado = "1" == getAdsConfArranqueByProfile(ctx)

        Log.d(TAG,"showAdsByUserProfile() DESACTIVA_ADS_TODOS: "+todosDesactivados+" DESACTIVA_ADS_ARRANQUE: "+arranqueDesactivado)
        if (todosDesactivados) return false

        when (tipoAnuncio) {
            ADS_ARRANQUE -> {
                if (perfilSuscriptor != "3" && !arranqueDesactivado)
                    return true
                else
                    return false
            }
            ADS_APLICACION -> {
                if (perfilSuscriptor == "3" || !todosDesactivados)
                    return true
                else
                    return false
            }
            else -> return false
        }
    }

    fun startAnimation(ctx: Context?, container: View?, idAnimation: Int) {
        container?.startAnimation(AnimationUtils.loadAnimation(ctx, idAnimation))
    }

    /**
     * Inicia la conexión a la base de datos
     */
    fun startDatabase(ctx: Context?) {
        // Creates the shared DatabaseManager only if none exists yet; the context is needed only
        // in that case.
        dbManager = dbManager ?: DatabaseManager(ctx!!)
    }

    fun stopAnimation(container: View?) {
        container?.clearAnimation()
    }

    /**
     * Chooses the width from the cached screen sizes (SIZE.BIG uses the longer side, SMALL or null
     * half the shorter one) and passes the rest on unchanged.
     */
    fun getTransformedURL(context: Context, imgURL: String?, role: String?, size: SIZE?, height: Int, extraParams: String?): String {
        val w = when (size) {
            SIZE.BIG -> {
                getBig(context)
            }
            else -> {
                getSmall(context)
            }
        }

        return getTransformedURL(context, imgURL, role, w, height, extraParams)
    }

    /**
     * Works like the five-argument version, but appends extraParams as given after the blur flag.
     * It only requires a configured transformer, not a non-empty image.
     */
    fun getTransformedURL(context: Context?, imgURL: String?, role: String?, ancho: Int, alto: Int, extraParams: String?): String {
        if (transformerUrl == null)
            transformerUrl = getDataManager(context).getConfig("url_transformer")
        // Borrar el string builder
        val sb = StringBuilder()
        sb.delete(0, sb.length)
        if (!TextUtils.isEmpty(transformerUrl)) {
            sb.append(transformerUrl)
            sb.append(PARAM_IMG)
            sb.append(imgURL)
            sb.append(if (alto > 0) "&maxheight=$alto" else "")
            sb.append(if (ancho > 0) "&maxwidth=$ancho" else "")
            if ("3".equals(role, ignoreCase = true))
                sb.append("&blur=1")
            if (!TextUtils.isEmpty(extraParams))
                sb.append(extraParams)
        } else
            sb.append(imgURL)
        Log.d(TAG, "getTransformedURL() ancho:$ancho alto:$alto extraParams:$extraParams url: $sb.toString()")
        return sb.toString()
    }

    /**
     * Construye un Bundle para compartir un articulo impreso.
     */
    fun getShareContent(ctx: Context, aei: ImpresaArticulo, tipoWss: String?): Bundle {
        // The image is expected to be already saved in external storage under the md5 of its big
        // transformed URL. It is copied next to itself with .jpg added, and that path is shared
        // whether or not the copy produced a file.
        val params = Bundle()
        params.putString("SHARE_TITLE", aei.titulo)
        params.putString("SHARE_RESUME", aei.balazo)
        params.putString("SHARE_CONTENT", fromHtml(aei.contenido).toString())
        params.putString("SHARE_URL", EMPTY)
        params.putString("SHARE_SHORT", EMPTY)

        // Copia la imagen guardada con extension .jpg para compartirla
        val finalUrl = getTransformedURL(ctx, aei.imgUrl, null, SIZE.BIG, 0, null)
        val imgFile = AppStorage.getExternalStoragePath(ctx) + Utilities.md5(finalUrl)
        val destFile = "$imgFile.jpg"
        copyFile(imgFile, destFile)
        params.putString("SHARE_FILE", destFile)

        params.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        params.putString("SHARE_APPURL", ctx.getString(R.string.websiteCancha))
        params.putString("SHARE_APPDOWN", getDataManager(ctx).getConfig("pn_urlshare"))
        params.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        params.putString("SHARE_GRID", GRID.getStoredGRID(ctx))
        params.putString("SHARE_URLMARCA", getDataManager(ctx).getConfig("url_concentradora"))
        params.putString("SHARE_USER", Cierre.nombreCuenta)
        params.putString("SHARE_TIPOWSS", tipoWss)
        params.putInt("contentType", 6)
        params.putString("SHARE_AUTOR", aei.autor)
        params.putString("SHARE_IS3FECHA", aei.is3fecha)
        return params
    }

    /**
     * Photo share bundle: the caption fills title, summary and content, and the image is copied to
     * a .jpg as for printed articles. foto must be a Foto or the tipowss cast throws.
     */
    fun getShareContent(ctx: Context, foto: MediaElement): Bundle {
        val params = Bundle()
        // Obligatorios
        params.putString("SHARE_TITLE", foto.pie)
        params.putString("SHARE_RESUME", foto.pie)
        params.putString("SHARE_CONTENT", foto.pie)
        params.putString("SHARE_URL", EMPTY)
        params.putString("SHARE_SHORT", EMPTY)

        // Opcionales
        // Copia la imagen guardada con extension .jpg para compartirla
        val finalUrl = getTransformedURL(ctx, foto.imageUrl, foto.it, SIZE.BIG, 0, null)
        val imgFile = AppStorage.getExternalStoragePath(ctx) + Utilities.md5(finalUrl)
        val destFile = "$imgFile.jpg"
        copyFile(imgFile, destFile)
        params.putString("SHARE_FILE", destFile)

        params.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        params.putString("SHARE_APPURL", ctx.getString(R.string.websiteCancha))
        params.putString("SHARE_APPDOWN", getDataManager(ctx).getConfig("pn_urlshare"))
        params.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        params.putString("SHARE_GRID", GRID.getStoredGRID(ctx))
        params.putString("SHARE_URLMARCA", getDataManager(ctx).getConfig("url_concentradora"))
        params.putString("SHARE_USER", Cierre.nombreCuenta)
        params.putString("SHARE_TIPOWSS", (foto as Foto).tipowss)
        params.putInt("contentType", 2)
        return params
    }

    /**
     * Size choice for getTransformedURL: BIG is the longer screen side, and SMALL is half the
     * shorter one.
     */
    enum class SIZE { SMALL, BIG }
}
