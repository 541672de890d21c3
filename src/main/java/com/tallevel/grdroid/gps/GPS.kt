/*
 * Wraps the platform LocationManager in a singleton that keeps one lazily created manager and the
 * latest provider availability, alongside two position-dependent character substitution routines.
 * getLastLocation and getLocation both create the manager on first use from the given Context and
 * refresh availability through updateAvailability. Both then require the fine and coarse location
 * permissions before touching the manager. getLocation registers the listener and schedules its
 * removal through removeListener after the timeout, so removeListener only has a manager to act on
 * once one of the other two has run.
 */
package com.tallevel.grdroid.gps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.log.Log
import java.util.Timer
import java.util.TimerTask

/**
 * Wrapper de LocationManager para un fácil uso
 * en Android.
 *
 */
object GPS {
    private const val TAG = "GPS"
    /**
     * Created from the first non-null Context passed to getLastLocation or getLocation and shared
     * afterwards; while it is null, removeListener does nothing.
     */
    private var locManager: LocationManager? = null
    private var pNetwork = false
    private var pGps = false
    private var provider: String? = null

    /**
     * Both checks run separately, so an error reading one provider does not hide the other.
     * provider is set only for an enabled provider, preferring GPS_PROVIDER when both are
     * enabled, and is null when neither is.
     */
    private fun updateAvailability() {
        // Cleared first so a provider enabled on an earlier run is not reported after both checks
        // fail.
        provider = null
        try {
            pNetwork = locManager != null && locManager!!.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
            if (pNetwork) provider = LocationManager.NETWORK_PROVIDER
        } catch (ex: Exception) {
            Log.w(TAG, "Ex getting provider status 1 " + ex.message)
        }
        try {
            pGps = locManager != null && locManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (pGps) provider = LocationManager.GPS_PROVIDER
        } catch (ex: Exception) {
            Log.w(TAG, "Ex getting provider status 2 " + ex.message)
        }
    }

    /**
     * Inverts EncriptALfaNum character by character: each symbol is packed into 45..108, shifted
     * back by the same offset for its index, wrapped modulo 64 and unpacked. Trace for '3' at
     * index 0: 51 packs to 50, plus 19 gives 69, minus offset 31 gives 38, and 45 + 38 = 83, which
     * unpacks through +6, +7 and +1 to 97, 'a'. Characters outside the set are copied unchanged.
     */
    fun DecriptALfaNum(strPrm: String): String {
        val strPrm_char = strPrm.toCharArray()
        for (i in strPrm_char.indices) {
            var int_temp = strPrm_char[i].code
            // Solo se transforman '-', '.', dígitos y letras ASCII
            if (int_temp in 45..46 || int_temp in '0'.code..'9'.code ||
                int_temp in 'A'.code..'Z'.code || int_temp in 'a'.code..'z'.code
            ) {
                // The subtractions close the gaps between the groups: '-' and '.' stay 45 and 46,
                // '0'..'9' become 47..56, 'A'..'Z' 57..82 and 'a'..'z' 83..108. The later
                // additions undo this in reverse order, with 83, 57 and 47 as the group starts.
                int_temp = if (int_temp >= 'a'.code) int_temp - 6 else int_temp
                int_temp = if (int_temp >= 'A'.code) int_temp - 7 else int_temp
                int_temp = if (int_temp >= '0'.code) int_temp - 1 else int_temp
                // Adding 19 is adding 64 and subtracting 45, so the value lies in 64..127 and
                // stays positive after removing an offset of at most 50, which keeps the % 64
                // result in 0..63.
                int_temp += 19
                int_temp = (45 + (int_temp - (31 + i * 13) % 51) % 64).toChar().code
                int_temp = if (int_temp >= 'S'.code) int_temp + 6 else int_temp
                int_temp = if (int_temp >= '9'.code) int_temp + 7 else int_temp
                int_temp = if (int_temp >= '/'.code) int_temp + 1 else int_temp
                strPrm_char[i] = int_temp.toChar()
            }
        }
        return String(strPrm_char)
    }

    /**
     * Packs each '-', '.', digit or ASCII letter into 0..63, adds (31 + i * 13) % 51 for index i
     * (31, 44, 6, ...), wraps modulo 64 and unpacks, so length is kept and one letter encodes
     * differently at different positions. Trace for 'a' at index 0: 97 packs to 83, minus 45 is
     * 38, plus 31 is 69, 69 % 64 = 5, 45 + 5 = 50, unpacked to 51, '3'.
     */
    fun EncriptALfaNum(strPrm: String): String {
        val strPrm_char = strPrm.toCharArray()
        for (i in strPrm_char.indices) {
            var int_temp = strPrm_char[i].code
            // Solo se transforman '-', '.', dígitos y letras ASCII
            if (int_temp in 45..46 || int_temp in '0'.code..'9'.code ||
                int_temp in 'A'.code..'Z'.code || int_temp in 'a'.code..'z'.code
            ) {
                int_temp = if (int_temp >= 'a'.code) int_temp - 6 else int_temp
                int_temp = if (int_temp >= 'A'.code) int_temp - 7 else int_temp
                int_temp = if (int_temp >= '0'.code) int_temp - 1 else int_temp
                int_temp -= 45
                int_temp += (31 + i * 13) % 51
                int_temp = (45 + int_temp % 64).toChar().code
                int_temp = if (int_temp >= 'S'.code) int_temp + 6 else int_temp
                int_temp = if (int_temp >= '9'.code) int_temp + 7 else int_temp
                int_temp = if (int_temp >= '/'.code) int_temp + 1 else int_temp
                strPrm_char[i] = int_temp.toChar()
            }
        }
        return String(strPrm_char)
    }

    /**
     * Obtiene la última posición conocida del GPS. Si no está
     * disponible devuelve null.
     *
     * @param ctx Contexto
     * @return Última posición conocida.
     */
    fun getLastLocation(ctx: Context?): Location? {
        var loc: Location? = null
        if (ctx != null) {
            if (locManager == null) locManager =
                ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            updateAvailability()
            // Stays null when ctx is null, neither provider is enabled, either permission is
            // missing, or the platform has no last fix for the chosen provider.
            if (provider != null &&
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) {
                if (locManager != null) loc = locManager!!.getLastKnownLocation(provider!!)
            }
        }
        return loc
    }

    /**
     * Nos permite obtener actualizaciones sobre la posición actual.
     *
     * @param ctx      Contexto.
     * @param listener Listener que recibe las actualizaciones.
     * @param timeout  El tiempo en ms al cual se cancelan las actualizaciones.
     * @return `true` si se inicia correctamente.
     */
    fun getLocation(ctx: Context?, listener: LocationListener?, timeout: Long): Boolean {
        var ok = false
        if (ctx != null && listener != null) {
            if (locManager == null) locManager =
                ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            updateAvailability()
            if (pGps && ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    ctx,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // A minimum time of 0 ms and distance of 0 m ask for every fix the provider
                // produces, delivered on the main Looper whatever thread calls this.
                if (locManager != null) locManager!!.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
                ok = true
            }
            // Independent of the GPS block, so with both providers enabled the same listener is
            // registered with both and receives fixes from each.
            if (pNetwork) {
                try {
                    if (ContextCompat.checkSelfPermission(
                            ctx,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                            ctx,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (locManager != null) locManager!!.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0f,
                            listener,
                            Looper.getMainLooper()
                        )
                        ok = true
                    }
                } catch (ignored: NullPointerException) {
                }
            }
        }
        // The timer is started even when ctx or listener is null or nothing was registered, and
        // removeListener then removes nothing. The delay is the timeout in milliseconds;
        // Timer.schedule throws IllegalArgumentException for a negative value.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                removeListener(ctx, listener)
                timer.cancel()
            }
        }, timeout)
        return ok
    }

    /**
     * Remueve el listener de actualizaciones.
     *
     * @param context  El contexto de la aplicación.
     * @param listener Listener que recibe las actualizaciones.
     */
    fun removeListener(context: Context?, listener: LocationListener?) {
        // Silently does nothing when no manager exists yet, when an argument is null, or when
        // either permission is missing; removeUpdates detaches the listener from every provider it
        // was registered with.
        if (locManager != null && listener != null && context != null) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (locManager != null) locManager!!.removeUpdates(listener)
            }
        }
    }
}
