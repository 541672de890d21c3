/*
 * Groups stateless helpers for ending the process, converting between date strings, milliseconds
 * and Spanish day and month names, reading the device's IPv4 and Wi-Fi MAC addresses, and tracking
 * install and last-run times. The install helpers share one private shared-preferences file:
 * CheckFirstInstall writes the first install time and last-run time, setLastTimeRun refreshes the
 * last-run time, and resetLastTimeRun sets it back to zero. The platform value is worked out on
 * first read and then cached in the object.
 */
package com.tallevel.grdroid.utilerias

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import com.tallevel.grdroid.log.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object App {
    private const val TAG = "App"

    /**
     * Platform codes returned by platform; 0 is kept free to mean not yet computed.
     */
    const val OS_ANDROID = 1
    const val OS_AMAZON = 2
    const val OS_BLACKBERRY = 3

    /**
     * Cierra la aplicación actual, cancela todos los hilos y detiene JVM
     */
    @JvmStatic
    fun KillApp() {
        // The brand test is case-sensitive, so only a brand containing exactly "BlackBerry" takes
        // the killProcess branch; every other device runs pending finalizers and exits the JVM
        // with status 0.
        val brand = Build.BRAND
        if (!brand.contains("BlackBerry")) {
            System.runFinalization()
            System.exit(0)
        } else {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    /**
     *
     * @param fecha "dd/MM/yyyy HH:mm:ss"
     * @return milis
     */
    @JvmStatic
    fun fechaStringToMilis(fecha: String): Long {
        // No locale or time zone is given, so parsing follows the device defaults; a string that
        // does not match the pattern is logged and yields 0 instead of throwing.
        val format: DateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
        val date = try {
            format.parse(fecha)
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }

        return date?.time ?: 0
    }

    @JvmStatic
    val ip: String
        get() {
            // Every interface and every address is visited and ret is overwritten each time, so
            // the result is the last non-loopback IPv4 address found, or empty when there is none
            // or enumeration throws.
            var ret = ""
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress && addr is Inet4Address) {
                            val sAddr = addr.hostAddress
                            ret = sAddr.uppercase(Utilities.LOCALE_MX)
                        }
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "getIP() Ex getting IP value " + ex.message)
            }

            return ret
        }

    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getMacAddress(ctx: Context?): String {
        // Returns an empty string when the context is null or Wi-Fi reports no MAC address.
        val macAddress = if (ctx != null) {
            val wifiMan = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiMan.connectionInfo.macAddress
        } else {
            null
        }
        return macAddress ?: ""
    }

    /**
     * Revisa si es la primera instalación, en caso de serlo guarda valores por defecto.
     *
     * @param ctx Context
     * @param contenidoDescargado indica que se pudo descargar el contenido
     *
     * @return Tiempo de la última ejecución
     */
    fun CheckFirstInstall(ctx: Context, contenidoDescargado: Boolean): Long {
        var lastTime: Long = 0
        try {
            // -- Primer instalacion credenciales por default --
            val sp = ctx.getSharedPreferences("GR_InstallNoticias", Context.MODE_PRIVATE)
            val installTime = sp.getLong("grinstallation_time", 0)
            val lastRun = sp.getLong("grlast_run_time", 0)
            // A stored install time above zero means setup already happened, so the saved last-run
            // time is returned; otherwise 0 is returned and defaults are written only when content
            // was downloaded, so this first-install branch repeats on later calls until a download
            // succeeds.
            if (installTime > 0) {
                lastTime = lastRun
            } else if (contenidoDescargado) {
                val e = sp.edit()
                e.putString("grinstallation_username", "androidgreforma")
                e.putLong("grinstallation_time", System.currentTimeMillis())
                e.putLong("grlast_run_time", System.currentTimeMillis())
                e.commit()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "CheckFirstInstall() NullPointerException: " + ex.message)
        }

        return lastTime
    }

    fun durationInSecondsToString(sec: Int): String {
        // Splits seconds into h:mm:ss; for 3725, hours is 1, minutes is 62 - 60 = 2 and seconds is
        // 3725 - 3600 - 120 = 5, giving "1:02:05". Hours are not capped, so 90000 gives
        // "25:00:00".
        val hours = sec / 3600
        val minutes = sec / 60 - hours * 60
        val seconds = sec - hours * 3600 - minutes * 60

        return String.format("%d:%02d:%02d", hours, minutes, seconds)
    }

    /**
     * These getters read the current device date; the month adds 1 because Calendar months start
     * at 0.
     */
    val indexDay: String
        get() = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString()
    val indexMonth: String
        get() = (Calendar.getInstance().get(Calendar.MONTH) + 1).toString()
    val indexYear: String
        get() = Calendar.getInstance().get(Calendar.YEAR).toString()

    fun getMilliSeconds2Date(milliSeconds: Long, dateFormat: String?): String {
        // PASS null OR EMPTY TO USE THE FULL DATE FORMAT OF LOCALE_MX
        val formatter: DateFormat =
            if (Utilities.isNullorEmpty(dateFormat)) DateFormat.getDateInstance(
                DateFormat.FULL,
                Utilities.LOCALE_MX
            )
            else SimpleDateFormat(dateFormat, Utilities.LOCALE_MX)

        // Output is always in Mexico City time, whatever the device time zone.
        formatter.timeZone = TimeZone.getTimeZone("America/Mexico_City")
        return formatter.format(Date(milliSeconds))
    }

    var platform = 0
        get() {
            // Zero marks the cached value as unset; BlackBerry is tested before Kindle, and any
            // other device counts as plain Android.
            if (field == 0) {
                val isBlackBerry = Build.BRAND.lowercase(Locale.ROOT).contains("blackberry")
                field = if (isBlackBerry) OS_BLACKBERRY else if (Build.MODEL.lowercase(Locale.ROOT)
                        .contains("kindle")
                ) OS_AMAZON else OS_ANDROID
            }
            return field
        }
        private set

    val spanishDay: String
        get() {
            var retVal = ""
            // Calendar numbers days of the week from 1 for Sunday to 7 for Saturday.
            when (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
                1 -> retVal = "domingo"
                2 -> retVal = "lunes"
                3 -> retVal = "martes"
                4 -> retVal = "miércoles"
                5 -> retVal = "jueves"
                6 -> retVal = "viernes"
                7 -> retVal = "sábado"
            }
            return retVal
        }
    val spanishMonth: String
        get() {
            // Builds the whole current date rather than just the month; day 5 in month index 2
            // gives "5 MARZO " followed by the year, the spaces coming from the month strings.
            var cadenaDia = ""
            val calendario = Calendar.getInstance()
            val mes = calendario[Calendar.MONTH]
            val anio = calendario[Calendar.YEAR]
            val dia = calendario[Calendar.DAY_OF_MONTH]
            when (mes) {
                0 -> cadenaDia = " ENERO "
                1 -> cadenaDia = " FEBRERO "
                2 -> cadenaDia = " MARZO "
                3 -> cadenaDia = " ABRIL "
                4 -> cadenaDia = " MAYO "
                5 -> cadenaDia = " JUNIO "
                6 -> cadenaDia = " JULIO "
                7 -> cadenaDia = " AGOSTO "
                8 -> cadenaDia = " SEPTIEMBRE "
                9 -> cadenaDia = " OCTUBRE "
                10 -> cadenaDia = " NOVIEMBRE "
                11 -> cadenaDia = " DICIEMBRE "
            }
            return "" + dia + cadenaDia + anio
        }

    /**
     * Resetea el valor de la última vez ejecutada.
     *
     */
    fun resetLastTimeRun(ctx: Context) {
        val sp = ctx.getSharedPreferences("GR_InstallNoticias", Context.MODE_PRIVATE)
        val editor = sp.edit()
        // Zero is also what CheckFirstInstall returns before any run was recorded.
        editor.putLong("grlast_run_time", 0)
        editor.commit()
    }

    /**
     * Establece el valor de la última vez ejecutada con la hora actual del sistema.
     *
     */
    fun setLastTimeRun(ctx: Context) {
        val sp = ctx.getSharedPreferences("GR_InstallNoticias", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putLong("grlast_run_time", System.currentTimeMillis())
        editor.commit()
    }
}
