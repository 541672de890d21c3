/*
 * Gathers helpers used across the app as static members of a companion object: lenient string and
 * number parsing with fallback values, URL query extraction, HTML and date formatting, toasts, and
 * ad preferences keyed by the subscriber profile. Image loading first builds a transformer URL
 * from a cached base address and widths derived from the screen. It then hands that URL to
 * Picasso, either straight into the view or through a Target that also writes a JPEG copy on an IO
 * coroutine, so a later call can read the saved file instead. State shared across calls lives in
 * companion fields: transformerUrl, bigSize and smallSize are filled on first use and then reused.
 * Java callers reach most members as statics through @JvmStatic, while the purchase-preference
 * methods and SIZE sit on the class itself.
 */
package com.tallevel.grdroid.utilerias

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.imagenes.CropCircleTransformation
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.storage.AppStorage
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * The private constructor stops code outside the class from creating instances, so most callers go
 * through the companion object.
 */
class Utilities private constructor() {

    /**
     * Reads the value saved by savePurchasePreferences from the private "SWG_PURCHASE" preferences
     * under "bodyPost". It returns the empty string, not null, when nothing was saved.
     */
    fun getPurchasetoPreferences(context: Context): String? {
        val prefs = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE)
        return prefs.getString("bodyPost", "")
    }

    companion object {
        /**
         * Aliases for the Toast duration constants, so callers of showCustomToast can pass them
         * without importing Toast.
         */
        const val LENGTH_LONG = Toast.LENGTH_LONG
        const val LENGTH_SHORT = Toast.LENGTH_SHORT
        /**
         * Position codes for showCustomToast. Any other value falls back to bottom, and from API
         * 30 the position is not used at all.
         */
        const val TOAST_BOTTOM = 2
        const val TOAST_CENTER = 1
        const val TOAST_TOP = 0
        private const val TAG = "Utilities"
        /**
         * Padding digit that md5 prepends to hex bytes that have only one digit.
         */
        private const val STR_ZERO = "0"
        const val USERAGENT_REFORMA = "examplenews/iphonenoticias"
        private const val EMPTY = ""
        /**
         * Spanish (Mexico) locale, used by dateFormatter for month names and by capitalize for
         * case mapping.
         */
        val LOCALE_MX = Locale("es", "MX")
        const val WAIT_DEFAULT = 500
        const val ONE_SECOND = 1
        /**
         * Base address for image transformation. The first getTransformedURL call that has a
         * context reads it from GRPreferences and keeps it for later calls. While it stays null,
         * every such call reads it again.
         */
        private var transformerUrl: String? = null
        const val BASE64 = "base64"
        const val UTF_8 = "UTF-8"
        const val MIME_HTML = "text/html"
        /**
         * Widths derived from the screen by getBig and getSmall. Each is computed once and then
         * reused, so a later change in screen size or orientation does not update it.
         */
        private var bigSize: Int? = null
        private var smallSize: Int? = null

        @JvmStatic
        fun isNullorEmpty(str: String?): Boolean {
            return str == null || str.trim().isEmpty()
        }

        @JvmStatic
        fun removeHTML(html: String?): String {
            var string = ""
            if (html != null) {
                string = html.replace("\\<a.*?\\>".toRegex(), "")
                    .replace("\\</a.*?\\>".toRegex(), "")
                    .replace("\\<img.*?\\>".toRegex(), "")
                    .replace("\\<IMG.*?\\>".toRegex(), "")
            }
            return string
        }

        @JvmStatic
        fun parseToInt(strNumber: String): Int {
            val chars = strNumber.toCharArray()
            val chars2 = CharArray(strNumber.length)
            var finished = false
            var encontrado = false
            var j = 0
            for (i in 0 until strNumber.length) {
                // ':' is the character right after '9', so this range covers exactly the ASCII
                // digits.
                if (chars[i] >= '0' && chars[i] < ':') {
                    chars2[j] = chars[i]
                    j++
                    encontrado = true
                    finished = false
                } else if (chars[i] == '.' || finished && encontrado) {
                    break
                } else {
                    finished = true
                }
            }
            // Unfilled slots of chars2 hold the null character, which the double parser drops as
            // surrounding whitespace. With no digit at all nothing is left, and a
            // NumberFormatException is thrown. Converting through Double means a digit run beyond
            // Int.MAX_VALUE clamps to that maximum rather than failing.
            return String(chars2).toDouble().toInt()
        }

        @JvmStatic
        fun isNullorEmptyList(lst: List<*>?): Boolean {
            return lst == null || lst.isEmpty()
        }

        @JvmStatic
        fun isNumeric(number: String?): Boolean {
            var isNumeric = false
            if (number != null) {
                try {
                    number.toDouble()
                    isNumeric = true
                } catch (nfe: NumberFormatException) {
                    Log.w(TAG, "NFException value: $number")
                }
            }
            return isNumeric
        }

        @JvmStatic
        fun coarseInt(numero: String?, coarsedInt: Int): Int {
            var temp = coarsedInt
            if (numero != null) {
                try {
                    temp = numero.toInt()
                } catch (e: NumberFormatException) {
                    Log.i(TAG, "NFE coarsing int")
                }
            }
            return temp
        }

        @JvmStatic
        fun coarseDouble(numero: String?, coarsedDouble: Double): Double {
            var temp = coarsedDouble
            if (numero != null) {
                try {
                    temp = numero.toDouble()
                } catch (e: NumberFormatException) {
                    Log.i(TAG, "NFE coarsing double")
                }
            }
            return temp
        }

        @JvmStatic
        fun coarseLong(numero: String?, coarsedLong: Long): Long {
            var temp = coarsedLong
            if (numero != null) {
                try {
                    temp = numero.toLong()
                } catch (e: NumberFormatException) {
                    Log.i(TAG, "NFE coarsing int")
                }
            }
            return temp
        }

        @JvmStatic
        fun removeAccents(text: String?): String {
            // Replaces only the lowercase accented vowels and ñ, and removes every '#' and space.
            // For example, "Año Nuevo #1" becomes "AnoNuevo1", while uppercase letters such as "Á"
            // pass through unchanged. Null gives the empty string.
            return text?.replace("á", "a")
                ?.replace("é", "e")
                ?.replace("í", "i")
                ?.replace("ó", "o")
                ?.replace("ú", "u")
                ?.replace("ñ", "n")
                ?.replace("#", "")
                ?.replace(" ", "")
                ?: ""
        }

        @JvmStatic
        fun checkPermission(context: Context, permission: String?) =
                permission != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun isPackageInstalled(packagename: String?, context: Context): Boolean {
            var isInstalled = false
            if (packagename != null) {
                try {
                    val pm = context.packageManager
                    pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES)
                    isInstalled = true
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.i(
                        TAG,
                        "NNFE validating package " + e.message
                    )
                }
            }
            return isInstalled
        }

        @JvmStatic
        fun isModuloLibre(context: Context?, modulo: String): Boolean {
            Cierre.recuperarEsquema(context!!)
            return CierreApp.getEsquema().contains(modulo)
        }

        @JvmStatic
        fun encodeUTF8(str: String?): String? {
            var string = str
            try {
                string = URLEncoder.encode(str, UTF_8)
            } catch (unsEnc: UnsupportedEncodingException) {
                Log.e(
                    TAG,
                    "encode()" + unsEnc.message
                )
            }
            return string
        }

        @JvmStatic
        fun getQueryString(url: String?, tag: String?): String? {
            android.util.Log.d(TAG, "getQueryString(" + tag + ") url: " + url)
            var value: String? = ""
            try {
                if (isNullorEmpty(url)) {
                    return value
                }
                val strUrl = URLDecoder.decode(url, UTF_8)
                var uri = Uri.parse(if (strUrl.contains("https://")) strUrl else "https://$strUrl")
                value = uri.getQueryParameter(tag)
            } catch (e: UnsupportedEncodingException) {
                Log.e(
                    TAG,
                    "getQueryString() " + e.message
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "getQueryString() " + e.message
                )
            }
            return value
        }

        @JvmStatic
        fun getReffpUser(ctx: Context?): String {
            var userCxense = EMPTY
            try {
                if (ctx != null) {
                    var arrUsuario: Array<String>? = null
                    val usuarioCxense =
                            Cierre.getCredentials(ctx).usuarioInfostats?.uppercase(Locale.ROOT)
                    var usuarioCxenseString: String? = EMPTY
                    if (usuarioCxense != null && usuarioCxense.contains("+")) {
                        usuarioCxenseString =
                                Cierre.getCredentials(ctx).usuarioInfostats?.uppercase(Locale.ROOT)
                        arrUsuario = usuarioCxenseString?.split("+")?.toTypedArray()
                        if (arrUsuario != null) {
                            // Takes the third '+'-separated part, so "a+b+c" gives "C". With fewer
                            // parts the index throws, and the catch leaves the empty string.
                            userCxense = arrUsuario[2]
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e(
                    TAG,
                    "CXense no se pudo obtener usuario, getReffpUser() " + ex.message
                )
            }
            return userCxense
        }

        /**
         * Returns a parameter's decoded value from the URL, and the empty string for a blank URL.
         * When the parameter is absent, the !! on the null value throws, and the catch leaves the
         * result as the empty string.
         */
        fun getParamsFromQueryString(url: String?, parameter: String?): String? {
            android.util.Log.d(TAG, "getParamsFromQueryString($parameter) url: $url")
            var value: String? = ""
            try {
                if (isNullorEmpty(url)) {
                    return value
                }
                val uriStrTmp = Uri.parse(url)
                var queryValue = uriStrTmp.getQueryParameter(parameter)
                if (queryValue?.startsWith("https://")!!) {
                    for (innerParameter in uriStrTmp.queryParameterNames) {
                        if (innerParameter != parameter) {
                            queryValue =
                                "$queryValue&$innerParameter=" +
                                        uriStrTmp.getQueryParameter(innerParameter)
                        }
                        android.util.Log.i(
                            TAG,
                            "parameter => " + innerParameter + " | value: " + uriStrTmp.getQueryParameter(
                                innerParameter
                            )
                        )
                    }
                }
                android.util.Log.i(
                    TAG,
                    "getParamsFromQueryString($parameter): $parameter"
                )
                value = queryValue
            } catch (unsEnc: UnsupportedEncodingException) {
                Log.e(
                    TAG,
                    "getParamsFromQueryString() " + unsEnc.message
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "getParamsFromQueryString() " + e.message
                )
            }
            return value
        }

        @JvmStatic
        fun asUpperCaseFirstChar(target: String): String {
            return if (isNullorEmpty(target)) {
                target
            } else Character.toUpperCase(target[0]).toString() + if (target.length > 1) target.substring(
                1
            ) else ""
        }

        @JvmStatic
        fun showCustomToast(
            msg: String?,
            duration: Int,
            position: Int,
            ctx: Context
        ) {
            // A blank message shows nothing. Any exception thrown while building or showing the
            // toast is logged instead of propagating.
            try {
                if (!isNullorEmpty(msg)) {
                    // From API 30 a plain text toast is shown, so the custom layout and the
                    // position argument are not used on those versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val toast = Toast.makeText(ctx, msg, duration)
                        toast.show()
                    } else {
                        val inflater = LayoutInflater.from(ctx)
                        val layout: View = inflater.inflate(R.layout.lyt_custom_toast, null)
                        val tvTexto = layout.findViewById<TextView>(R.id.textToShow)
                        tvTexto.text = msg
                        // The Toast is built on the application context, while the layout is
                        // inflated from ctx itself.
                        val customToast = Toast(ctx.applicationContext)
                        // TOAST_CENTER centers vertically only, and unknown position codes fall
                        // through to the bottom, the same as TOAST_BOTTOM.
                        when (position) {
                            TOAST_TOP -> customToast.setGravity(Gravity.TOP, 0, 0)

                            TOAST_CENTER -> customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)

                            TOAST_BOTTOM -> customToast.setGravity(Gravity.BOTTOM, 0, 0)

                            else -> customToast.setGravity(Gravity.BOTTOM, 0, 0)
                        }
                        customToast.duration = duration
                        customToast.view = layout
                        customToast.show()
                    }
                }
            } catch (e: IllegalStateException) {
                Log.e(
                    TAG,
                    "IllegalStateException showCustomToast(), " + e.message
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "Exception showCustomToast(), " + e.message
                )
            }
        }

        @JvmStatic
        @JvmOverloads
        fun fromHtml(
            text: String?,
            getter: Html.ImageGetter? = null,
            handler: Html.TagHandler? = null
        ): Spanned? {
            var result: Spanned? = null
            if (text != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    result = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, getter, handler)
                } else {
                    result = Html.fromHtml(text, getter, handler)
                }
            }
            return result
        }

        @JvmStatic
        fun md5(s: String): String {
            var digest: MessageDigest? = null
            var hexString: String = EMPTY
            try {
                digest = MessageDigest.getInstance("MD5")
                digest.update(s.toByteArray())
                val messageDigest = digest.digest()
                val hexBuf = StringBuilder()
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255
                    // and "ff". Values below 16 give one hex digit, which the loop pads, so 10
                    // becomes "0a".
                    var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    var i = 0
                    while (i < 2 - h.length) {
                        hexBuf.append(STR_ZERO)
                        i++
                    }
                    hexBuf.append(h)
                }
                hexString = hexBuf.toString()
            } catch (e: NoSuchAlgorithmException) {
                Log.e(
                    TAG,
                    "md5() NoSuchAlgorithmException: " + e.message
                )
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "md5() Exception: " + e.message
                )
            }
            return hexString
        }

        /**
         * Returns the last eight digits of the current time in milliseconds, as text. Two reads
         * within the same millisecond return the same value.
         */
        val random: String
            get() {
                val millis = System.currentTimeMillis()
                val selectedRandom = millis.toString()
                return selectedRandom.substring(
                    selectedRandom.length - 8,
                    selectedRandom.length
                )
            }

        @JvmStatic
        val isNotLollipop: Boolean
            get() {
                Log.i(TAG, "isLollipop() hace uso de BlurTransformation")
                return true
            }

        /**
         * Compares the seconds since the stored timestamp against timeToElapse, and stores the
         * current time only when it returns true. Checking therefore also restarts the interval.
         * The context must not be null.
         */
        fun timeElapsed(context: Context?, key: String?, timeToElapse: Int): Boolean {
            var bElapsed = false
            val prevDate = GRPreferences.getLongValue(context!!, key)
            // Seconds as a fraction: 90,000 ms ago gives 90.0, which passes a limit of 60. Exactly
            // 60,000 ms gives 60.0, which does not pass, because the comparison is strict.
            val timeElapsed = (System.currentTimeMillis() - prevDate) / 1000.0
            if (timeElapsed > timeToElapse) {
                bElapsed = true
                GRPreferences.setLongValue(context, key, System.currentTimeMillis())
            }
            return bElapsed
        }

        fun getEmails(s: String): ArrayList<String> {
            val emails = ArrayList<String>()
            if (s.isNotEmpty()) {
                // The domain part must contain a dot after the '@', so "a@b" alone is not matched.
                val matcher = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+")
                    .matcher(s)
                while (matcher.find()) {
                    emails.add(matcher.group())
                }
            }
            return emails
        }

        @JvmStatic
        fun isActivityAlive(act: Activity?): Boolean {
            // True only for an activity that is neither finishing nor destroyed. Null gives false.
            return act != null && !act.isFinishing && !act.isDestroyed
        }

        @JvmStatic
        fun eliminaIdCuenta(idSuscriptor: String): String {
            var idS = idSuscriptor
            try {
                if (idS.contains("_")) {
                    val arrIdt = idS.split("_").toTypedArray()
                    idS = arrIdt[0]
                }
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "eliminaIdCuenta() " + e.message
                )
            }
            return idS
        }

        @JvmStatic
        fun setAdsConfArranqueByProfile(ctx: Context, value: String) {
            val perfilSuscriptor =
                    Cierre.getCredentials(ctx).perfilSuscriptor ?: ""
            Log.i(
                    TAG,
                    "GRPreferences.setAdsConfArranqueByProfile(ctx, perfilSuscriptor : $perfilSuscriptor" +
                            " , value: $value ) "
            )
            GRPreferences.setConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor, value)
        }

        @JvmStatic
        fun getAdsConfArranqueByProfile(ctx: Context): String? {
            val perfilSuscriptor =
                    Cierre.getCredentials(ctx).perfilSuscriptor ?: ""
            Log.i(
                    TAG,
                    "GRPreferences.getAdsConfArranqueByProfile(ctx, perfilSuscriptor) " +
                            GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor)
            )
            return GRPreferences.getConfig_ANUNCIOS_ARRANQUE(ctx, perfilSuscriptor)
        }

        @JvmStatic
        fun setAdsConfTodosByProfile(ctx: Context, value: String) {
            val perfilSuscriptor =
                    Cierre.getCredentials(ctx).perfilSuscriptor ?: ""
            Log.i(
                    TAG,
                    "GRPreferences.setAdsConfTodosByProfile(ctx, perfilSuscriptor : $perfilSuscriptor" +
                            " , value: $value ) "
            )
            GRPreferences.setConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor, value)
        }

        @JvmStatic
        fun getAdsConfTodosByProfile(ctx: Context): String? {
            val perfilSuscriptor =
                    Cierre.getCredentials(ctx).perfilSuscriptor ?: ""
            Log.i(
                TAG,
                "GRPreferences.getAdsConfTodosByProfile(ctx, perfilSuscriptor) " +
                        GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor)
            )
            return GRPreferences.getConfig_ANUNCIOS_DESACTIVADOS(ctx, perfilSuscriptor)
        }

        @JvmOverloads
        @JvmStatic
        fun dateFormatter(
                inputFormat: String?,
                outputFormat: String?,
                inputDate: String?,
                retOrigValueOnError: Boolean = true
        ): String? {
            var inFormat = inputFormat
            // hh is the 12-hour field, so the default input pattern reads hours as 01-12.
            if (isNullorEmpty(inputFormat)) inFormat = "yyyy-MM-dd hh:mm:ss"

            var outFormat = outputFormat
            // The default output spells out the month in Spanish through LOCALE_MX, with literal
            // 'de' and 'del' between day, month and year.
            if (isNullorEmpty(outputFormat)) outFormat = "d 'de' MMMM 'del' yyyy"
            var date = inputDate
            try {
                val parser = SimpleDateFormat(inFormat, LOCALE_MX)
                date = SimpleDateFormat(outFormat, LOCALE_MX).format(parser.parse(date))
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "dateFormatter() " + e.message
                )
                if (!retOrigValueOnError) {
                    date = EMPTY
                }
            }
            return date
        }

        @JvmStatic
        fun detectEnterOrSearch(event: KeyEvent?): Boolean {
            var enterOrSearch = false
            if (event != null) {
                if (event.action == KeyEvent.ACTION_DOWN &&
                    (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_SEARCH)
                ) {
                    enterOrSearch = true
                }
            }
            return enterOrSearch
        }

        @JvmStatic
        fun addUrlParams(ctx: Context, url: String): String {
            var concatenatedChar = "?"
            val webViewParams = CierreApp.getWebViewParams(ctx, true)
            if (url.contains("?")) {
                concatenatedChar = "&"
            }
            // Every '?' in the parameter string is replaced, not only the leading one.
            return url + webViewParams.replace("?", concatenatedChar)
        }

        @JvmStatic
        fun loadImage(
            iv: ImageView?,
            urlImage: String?,
            it: String?,
            w: Int,
            h: Int,
            fitCenterCrop: Boolean
        ) {
            val folder = AppStorage.getExternalStoragePath(iv?.context)
            Utilities.loadImage(iv, urlImage, folder, it, w, h, fitCenterCrop, false)
        }

        @JvmStatic
        fun loadImage(
            iv: ImageView?,
            urlImage: String?,
            it: String?,
            w: Int,
            h: Int,
            fitCenterCrop: Boolean,
            circleImage: Boolean
        ) {
            val folder = AppStorage.getExternalStoragePath(iv?.context)
            Utilities.loadImage(iv, urlImage, folder, it, w, h, fitCenterCrop, circleImage)
        }

        @JvmStatic
        fun getTransformedURL(
            context: Context?,
            imgURL: String?,
            it: String?,
            ancho: Int,
            alto: Int
        ): String {
            if (transformerUrl == null) {
                transformerUrl = if (context != null) GRPreferences.getTransformerUrl(context) else null
            }
            val sb = StringBuilder()
            sb.delete(0, sb.length)
            if (!isNullorEmpty(transformerUrl) && !isNullorEmpty(imgURL)) {
                val fotoURLS = imgURL!!.lowercase(Locale.ROOT)
                // An address already pointing at the transformer is returned untouched, so it is
                // never wrapped twice. The check ignores case.
                if (!fotoURLS.contains("/imagetransformer")) {
                    sb.append(transformerUrl)
                    // imgURL is appended without encoding, so any '&' in it becomes part of the
                    // outer query.
                    sb.append("?img=").append(imgURL)
                    sb.append(if (alto > 0) "&maxheight=$alto" else "")
                    sb.append(if (ancho > 0) "&maxwidth=$ancho" else "")
                    // An it value of "3", in any case, adds blur=1. For example, base T, image I,
                    // ancho 300, alto 200 and it "3" give
                    // "T?img=I&maxheight=200&maxwidth=300&blur=1". Zero or negative sizes are left
                    // out.
                    if ("3".equals(it, ignoreCase = true)) {
                        sb.append("&blur=1")
                    }
                } else {
                    sb.append(imgURL)
                }
            } else {
                sb.append(imgURL)
            }
            return sb.toString()
        }

        /**
         * Picks the width from SIZE and builds the URL with the caller's transformerUrl, not the
         * cached field.
         */
        fun getTransformedURL(
            context: Context,
            transformerUrl: String?,
            imgURL: String,
            size: SIZE?,
            height: Int,
            extraParams: String
        ): String {
            // BIG takes the larger of Screen.getWidth and Screen.getHeight, and SMALL or null
            // takes half the smaller. If those return 1080 and 1920, the width is 1920 or 540.
            val ancho = if (size == SIZE.BIG) getBig(context) else getSmall(context)
            return getTransformedURL(
                context,
                transformerUrl,
                imgURL,
                ancho,
                height,
                extraParams
            )
        }

        /**
         * A null transformerUrl yields the empty string, and an empty one yields imgURL alone.
         * Otherwise the same img, maxheight and maxwidth parameters are built as in the public
         * five-argument version.
         */
        private fun getTransformedURL(
            context: Context,
            transformerUrl: String?,
            imgURL: String,
            ancho: Int,
            alto: Int,
            extraParams: String
        ): String {
            val sb = StringBuilder()
            if (transformerUrl != null) {
                sb.delete(0, sb.length)
                if (!TextUtils.isEmpty(
                        transformerUrl
                    )
                ) {
                    sb.append(transformerUrl)
                    sb.append("?img=").append(imgURL)
                    sb.append(if (alto > 0) "&maxheight=$alto" else "")
                    sb.append(if (ancho > 0) "&maxwidth=$ancho" else "")
                    // extraParams is appended as given, so it has to start with '&' to form a
                    // separate parameter.
                    if (!TextUtils.isEmpty(extraParams)) sb.append(extraParams)
                } else {
                    sb.append(imgURL)
                }
            }
            return sb.toString()
        }

        private fun getBig(context: Context): Int {
            // Computed once per process. getSmall below follows the same caching, using half the
            // smaller dimension.
            if (bigSize == null) {
                bigSize =
                        Math.max(Screen.getWidth(context), Screen.getHeight(context))
            }
            return bigSize!!
        }

        private fun getSmall(context: Context): Int {
            if (smallSize == null) {
                smallSize =
                        Math.min(Screen.getWidth(context), Screen.getHeight(context)) / 2
            }
            return smallSize!!
        }

        @JvmStatic
        fun capitalize(text: String?): String {
            val st = text?.trim() ?: ""
            val parts = st.split(" ")
            val sb = StringBuilder()
            for (param in parts) {
                var part = param
                // One-letter words are left exactly as typed. Empty parts from repeated spaces are
                // kept, so inner double spaces survive.
                if (part.length > 1) {
                    part = part.substring(0, 1).uppercase(LOCALE_MX) + part.substring(1).lowercase(
                        LOCALE_MX
                    )
                }
                sb.append(part).append(" ")
            }
            return sb.toString().trim()
        }

        @JvmStatic
        fun copyFile(from: String?, to: String): Boolean {
            var copied = true
            try {
                //create output directory if it doesn't exist
                val dir =
                        File(to.substring(0, to.lastIndexOf("/")))
                dir.mkdirs()
                val fileName = to.substring(to.lastIndexOf("/") + 1)
                val file2 = File(dir, fileName)
                val inPutFile = File(from)
                if (inPutFile.exists()) {
                    val `in` = FileInputStream(from)
                    `in`.use {
                        val out: OutputStream = FileOutputStream(file2)
                        out.use {
                            // Transfer bytes from in to out
                            val buf = ByteArray(1444)
                            var len: Int
                            // read returns -1 at end of file. Each chunk is written with its
                            // actual length, so a short last read does not copy stale buffer
                            // bytes.
                            while (`in`.read(buf).also { len = it } != -1) {
                                out.write(buf, 0, len)
                            }
                            `in`.close()
                            out.close()
                        }
                    }
                }
            } catch (e: Exception) {
                copied = false
                Log.w(
                    TAG,
                    "Ex copying file " + e.message
                )
            }
            return copied
        }

        /**
         * Carga la imagen desde el almacenamiento externo si ya fue guardada;
         * si no, la descarga y la guarda en disco.
         */
        fun loadUrlImageToDisk(
            iv: ImageView?,
            urlImage: String?,
            it: String?,
            w: Int,
            h: Int,
            fitCenterCrop: Boolean,
            circleImage: Boolean
        ) {
            // Needs a view and a non-blank URL. Otherwise it only logs.
            if (iv != null && !isNullorEmpty(urlImage)) {
                // Cargamos imagen desde disco y se aplica transformacion circular
                // si la imagen fué guardada en el storage externo.
                val tag = iv.tag?.toString() ?: EMPTY
                var blur = false
                // The net result is a circle crop only when the view tag contains "circleImage",
                // and blur only when it contains "blur". A null or blank tag means neither.
                var isCircleTransf =
                        !(isNullorEmpty(tag) || !tag.contains("circleImage"))
                if (isNullorEmpty(tag)) {
                    isCircleTransf = false
                } else if (tag.contains("circleImage")) {
                    isCircleTransf = true
                }
                if (isNullorEmpty(tag)) {
                    blur = false
                } else if (tag.contains("blur") && isNotLollipop) {
                    blur = true
                }
                // The cache name encodes the URL hash, the tag-driven blur and circle flags, and
                // the requested size. For example, a circle tag with w 300 and h 200 gives the
                // hash followed by "-c_300x200".
                val imgName = (md5(urlImage!!) + (if (blur) "-b" else "") +
                        if (isCircleTransf) "-c" else EMPTY) + "_" + w + "x" + h
                val folder = AppStorage.getExternalStoragePath(iv.context)
                // folder and imgName are joined without a separator, so the storage path has to
                // end with one for the file to land inside the folder.
                val file = File(folder + imgName)
                // A saved copy is decoded from disk with no transformer URL and no blur, applying
                // only the circle crop when asked.
                if (file.exists()) {
                    val creator = Picasso.get().load(file)
                    if (fitCenterCrop)
                        iv.scaleType =  ImageView.ScaleType.CENTER_CROP
                    // The circleImage argument also triggers the crop, but only the tag is encoded
                    // in imgName.
                    if (isCircleTransf || circleImage) {
                        creator.transform(CropCircleTransformation())
                    }
                    creator.into(iv)
                } else {
                    // Clears the previous image so the view shows nothing until the download
                    // arrives.
                    iv.setImageDrawable(null as Drawable?)
                    val target: Target = object : Target {
                        override fun onBitmapLoaded(
                            bitmap: Bitmap?,
                            loadedFrom: Picasso.LoadedFrom
                        ) {
                            if (fitCenterCrop)
                                iv.scaleType =  ImageView.ScaleType.CENTER_CROP
                            iv.setImageBitmap(bitmap)
                            iv.startAnimation(
                                AnimationUtils.loadAnimation(
                                    iv.context,
                                    R.anim.load_image
                                )
                            )
                            //guardamos bitmap en el celular
                            CoroutineScope(Dispatchers.IO).launch {
                                val file = File(folder + imgName)
                                var fos: FileOutputStream? = null
                                try {
                                    fos = FileOutputStream(file)
                                    val bos = ByteArrayOutputStream()
                                    // The bitmap is stored as JPEG at quality 60, and the
                                    // compressed bytes are written in a single call.
                                    bitmap?.compress(
                                        Bitmap.CompressFormat.JPEG, 60, bos
                                    )
                                    val bArray = bos.toByteArray()
                                    //close stream
                                    bos.close()
                                    //write bArray into FileOutputStream
                                    fos.write(bArray, 0, bArray.size)
                                    fos.flush()
                                    //Close Stream
                                    fos.close()
                                } catch (ioe: IOException) {
                                    Log.e(
                                        TAG,
                                        "loadUrlImageToDisk() " +
                                                "IOE loading image " + ioe.message
                                    )
                                } finally {
                                    try {
                                        fos?.close()
                                    } catch (ioe: IOException) {
                                        Log.e(TAG, "loadUrlImageToDisk() IOE closing " + ioe.message)
                                    }
                                }
                            }
                        }

                        // The view was cleared earlier, so a failed download leaves it empty and
                        // only logs.
                        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                            Log.e(
                                TAG,
                                "loadUrlImageToDisk() " +
                                        "onBitmapFailed " + e.message
                            )
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            Log.d(TAG, "onPrepareLoad() Drawable")
                        }
                    }
                    // The download goes through the transformer URL, with the size and the it
                    // value applied.
                    val tUrl = getTransformedURL(
                        iv.context, urlImage, it, w, h
                    )
                    val creator = Picasso.get().load(tUrl)
                    // Unlike the private loadImage, the circle crop and blur can both apply here.
                    if (isCircleTransf || circleImage) {
                        creator.transform(CropCircleTransformation())
                    }
                    if (blur) {
                        creator.transform(BlurTransformation(iv.context))
                    }
                    // into(target) starts the request. Picasso keeps only a weak reference to a
                    // Target, which is why the view tag below holds it so the callback can still
                    // run.
                    creator.into(target)
                    // mantiene una referencia al target en la vista
                    iv.setTag(
                        R.id.targetPicasso, target
                    )
                }
            } else {
                Log.e(
                    TAG,
                    "loadUrlImageToDisk() " +
                            "imageview null or empty url img"
                )
            }
        }

        /**
         * Loads straight into the view through the transformer URL, with no disk copy. The flags
         * are read from the tag in the same way as in loadUrlImageToDisk.
         */
        private fun loadImage(
            iv: ImageView?,
            urlImage: String?,
            pathName: String?,
            it: String?,
            w: Int,
            h: Int,
            fitCenterCrop: Boolean,
            circleImage: Boolean
        ) {
            if (iv != null && !isNullorEmpty(urlImage)) {
                val tag = iv.tag?.toString() ?: EMPTY
                var blur = false
                var isCircleTransf =
                        !(isNullorEmpty(tag) || !tag.contains("circleImage"))
                if (isNullorEmpty(tag)) {
                    isCircleTransf = false
                } else if (tag.contains("circleImage")) {
                    isCircleTransf = true
                }
                if (isNullorEmpty(tag)) {
                    blur = false
                } else if (tag.contains("blur") && isNotLollipop) {
                    blur = true
                }
                var tUrl = getTransformedURL(
                        iv.context, urlImage, it, w, h
                )
                val creator = Picasso.get().load(tUrl)
                if (fitCenterCrop)
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                // A circle crop takes precedence, so blur applies only when no circle was
                // requested.
                if (isCircleTransf || circleImage) {
                    creator.transform(CropCircleTransformation())
                } else if (blur) {
                    creator.transform(BlurTransformation(iv.context))
                }
                // The callback only logs success or failure. On error, the view keeps whatever
                // Picasso shows.
                creator.into(iv, object : Callback {
                    override fun onSuccess() {
                        android.util.Log.d(TAG, "loadImage() Picasso onSuccess() tUrl:$tUrl")
                    }

                    override fun onError(e: Exception?) {
                        android.util.Log.e(
                            TAG,
                            "loadImage() " +
                                    "Picasso onError() " + e?.message + " tUrl:" + tUrl
                        )
                    }
                })
            } else {
                Log.e(TAG, "loadImage() " + "imageview null or empty url img")
            }
        }

        /**
         * Hace un GET a urlHit con extraParams, enviando el User-Agent de la app.
         */
        fun logHttpRequest(
            context: Context,
            urlHit: String,
            extraParams: String,
            urlParams: ContentValues
        ) {
            // Only https addresses are requested. urlParams is used only in the log line, and
            // extraParams is appended directly, so it has to carry its own '?' or '&'.
            if (urlHit.isNotEmpty() && urlHit.startsWith("https://")) {
                try {
                    val headers = ContentValues()
                    // The User-Agent header is sent only when InfoGR reports a non-blank value.
                    if (!isNullorEmpty(InfoGR.getUserAgent(context))) {
                        headers.put("User-Agent", InfoGR.getUserAgent(context))
                    }
                    android.util.Log.d(
                        TAG,
                        "* Hitting execHttpGet() urlHit: $urlHit | extraParams: $extraParams" +
                                " | urlParams: $urlParams"
                    )
                    SimpleRequest.get(urlHit + extraParams, headers)
                } catch (e: Exception) {
                    android.util.Log.e(TAG, "* execHttpGet() ex Hitting : " + e.message)
                }
            }
        }

        /**
         * Alto del statusBar, tomado del borde superior del área visible de la ventana.
         */
        @JvmStatic
        fun getStatusBarHeight(activity: Activity?): Int {
            // A null activity gives 0. Otherwise the result is the top edge of the window's
            // visible frame in pixels.
            var result = 0
            if (activity != null) {
                val rect = Rect()
                activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                val statusBarHeight = rect.top
                result = statusBarHeight
            }
            return result
        }
    }

    /**
     * commit writes on the calling thread, and its boolean result is ignored. A null bodyPost
     * removes the key, after which getPurchasetoPreferences returns the empty string.
     */
    fun savePurchasePreferences(context: Context, bodyPost: String?) {
        val prefs = context.getSharedPreferences("SWG_PURCHASE", Context.MODE_PRIVATE)
        val edito = prefs.edit()
        edito.putString("bodyPost", bodyPost)
        edito.commit()
    }

    /**
     * Selects the width used by getTransformedURL: BIG is the larger screen dimension, and SMALL
     * is half the smaller one.
     */
    enum class SIZE {
        SMALL, BIG
    }
}
