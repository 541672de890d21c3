/*
 * Builds and caches identifiers and descriptive strings for the device and app: a padded device ID
 * from ANDROID_ID and model, a padded Wi-Fi MAC ID, a user-agent string, the app version and the
 * device model. Each value is computed on first request and held in a private field of the object
 * for the life of the process, so later calls return the cached value. createDeviceIDGRApps checks
 * the same cached ID that createDeviceID fills, so its result depends on whether createDeviceID
 * ran first.
 */
package com.tallevel.grdroid.utilerias

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import kotlin.math.max
import kotlin.math.min

object InfoGR {
    private const val TAG = "InfoGR"

    /**
     * The device ID is 21 ANDROID_ID characters plus 6 model characters, matching the 27
     * characters used to pad the MAC-based ID.
     */
    private const val USER_LENGTH = 21
    private const val ID2_LENGTH = 27

    /**
     * Caches for createDeviceID and createDeviceID2; a null or empty value means not yet
     * generated.
     */
    private var dvc1: String? = null
    private var dvc2: String? = null

    private var userAgent: String? = null
    private var model: String? = null
    private var versionCode = 0
    private var versionName: String? = null

    private const val ZERO = "0"

    val modelToLongString: String
        get() = convertToNumbers(getModel())

    private fun convertToNumbers(string: String?): String {
        // Appends each byte's decimal value with no separator, so "AB" gives "6566".
        var ret = ""

        if (string != null) {
            val bytes = string.toByteArray()
            // Recorre tantos bytes como caracteres tiene la cadena
            for (i in 0 until string.length) {
                ret += bytes[i].toInt()
            }
        }

        return ret
    }

    /**
     * Genera, si hace falta, el ID del dispositivo a partir del ANDROID_ID y el modelo,
     * ambos rellenados con ceros a la izquierda.
     *
     * @param ctx Aplicación
     *
     * @return el ID del dispositivo
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun createDeviceID(ctx: Context): String? {
        if (Utilities.isNullorEmpty(dvc1)) {
            var androidId =
                Settings.Secure.getString(ctx.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            // When ANDROID_ID is missing, the app's own unique ID from GRID is used in its place.
            if (Utilities.isNullorEmpty(androidId)) {
                androidId = GRID.getUniqueID(ctx)
            }

            var model = Build.MODEL // Varia dependiendo del fabricante y el modelo

            if (androidId.length > USER_LENGTH) {
                androidId = androidId.substring(0, USER_LENGTH)
            }
            // Left-pads to exactly 21 characters; a 16-character ID gets 5 leading zeros.
            val fillAndroidId = USER_LENGTH - androidId.length
            val android_id = StringBuilder()
            for (i in 0 until fillAndroidId) {
                android_id.append(ZERO)
            }
            android_id.append(androidId)

            if (model.length > 6) {
                model = model.substring(0, 6)
            }
            // The model is cut or zero-padded to 6 characters; "Pixel 7" becomes "Pixel ", and
            // later "Pixel_" once spaces are replaced.
            val fillModel = 6 - model.length
            val modelo = StringBuilder()
            for (i in 0 until fillModel) {
                modelo.append(ZERO)
            }
            modelo.append(model)

            val deviceId = android_id.toString() + modelo
            // The preference receives the trimmed ANDROID_ID without the zero padding or the model
            // suffix.
            GRPreferences.setAndroidDeviceId(ctx, androidId)

            dvc1 = deviceId.replace(" ", "_").replace("<", "")
        }
        return dvc1
    }

    /**
     * Genera o recupera valor de la MAC WLAN.
     *
     * @param context Aplicación
     *
     * @return valor de la MAC de la interfaz WLAN (wifi), o "NOTGET" si no se pudo obtener
     */
    @JvmStatic
    fun createDeviceID2(context: Context): String? {
        if (Utilities.isNullorEmpty(dvc2)) {
            val wifiMan = context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val macAddress = wifiMan?.connectionInfo?.macAddress

            var mac = "NOTGET"
            if (!Utilities.isNullorEmpty(macAddress)) {
                // A colon-separated MAC leaves 12 hex digits, which the loop pads with 15 leading
                // zeros to reach 27; "NOTGET" is stored unpadded.
                mac = macAddress!!.replace(":", "")

                //llenando con ceros
                for (i in (ID2_LENGTH - mac.length) downTo 1) {
                    mac = ZERO + mac
                }
            }

            dvc2 = mac
        }
        return dvc2
    }

    /**
     * Genera si hacia falta el id del dispositivo para dispositivos.
     *
     *
     * @return el ANDROID_ID (o el ID único) recortado, o vacío si el ID ya se había generado
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun createDeviceIDGRApps(ctx: Context): String {
        // Returns the trimmed ID only while createDeviceID has not yet filled dvc1, and an empty
        // string after that; this method never caches anything itself.
        if (Utilities.isNullorEmpty(dvc1)) {
            var androidId =
                Settings.Secure.getString(ctx.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
            if (Utilities.isNullorEmpty(androidId)) {
                androidId = GRID.getUniqueID(ctx)
            }

            if (androidId.length > USER_LENGTH) {
                androidId = androidId.substring(0, USER_LENGTH)
            }
            return androidId
        }
        return ""
    }

    /**
     *
     *
     * @return fabricante, modelo, versión de Android, nombre y versión de la app
     */
    @JvmStatic
    fun deviceInformation(appname: String, version: String): String {
        return "\n\n" + Build.MANUFACTURER + " " + Build.MODEL +
                "/" + Build.VERSION.RELEASE + "/" + appname + " " + version
    }

    // Android/3.1.5/GT-S6310,GT-S6310N,GT-S6310N,400x480,0/Android/2.3.6
    @JvmStatic
    fun getUserAgent(context: Context): String? {
        if (userAgent == null) {
            val version = getVersionName(context)
            val device = Build.DEVICE
            val product = Build.PRODUCT
            val model = Build.MODEL
            // Width and height are written smaller first, so the string is the same in portrait
            // and landscape; 2340 by 1080 gives "1080x2340".
            val tablet = if (Screen.isTablet(context)) "1" else "0"
            val height = Screen.getHeight(context)
            val width = Screen.getWidth(context)
            val android_version = Build.VERSION.RELEASE
            userAgent = StringBuilder()
                .append("Android")
                .append("/").append(version)
                .append("/").append(device)
                .append(",").append(product)
                .append(",").append(model)
                .append(",").append(min(width, height))
                .append("x").append(max(width, height))
                .append(",").append(tablet)
                .append("/").append("Android")
                .append("/").append(android_version)
                .toString()
            // Strips "<" characters, as is also done for the model and the device ID.
            userAgent = userAgent!!.replace("<", "")
        }
        return userAgent
    }

    @JvmStatic
    fun getVersionCode(ctx: Context): Int {
        // Zero means not yet read; if the package lookup fails, 1 is cached, so the lookup is not
        // retried.
        if (versionCode == 0) {
            versionCode = try {
                val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                pInfo.versionCode
            } catch (ex: PackageManager.NameNotFoundException) {
                Log.e(TAG, "getVersionCode() NameNotFoundException, Message: " + ex.message)
                1
            }
        }
        return versionCode
    }

    @JvmStatic
    fun getVersionName(ctx: Context): String? {
        // On lookup failure the version saved in preferences is used; the check runs on every
        // call, so a null or empty result is looked up again next time.
        if (Utilities.isNullorEmpty(versionName)) {
            versionName = try {
                val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                pInfo.versionName
            } catch (ex: PackageManager.NameNotFoundException) {
                val appVersion = GRPreferences.getAppVersion(ctx)
                Log.e(TAG, "getVersionName() NameNotFoundException, Message: " + ex.message)
                appVersion
            }
        }
        return versionName
    }

    fun getModel(): String? {
        // Strips "<" from Build.MODEL once and caches it; modelToLongString turns this value into
        // digits through convertToNumbers.
        if (Utilities.isNullorEmpty(model)) {
            model = Build.MODEL
            model = model!!.replace("<", "")
        }

        return model
    }
}
