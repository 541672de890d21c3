/*
 * Reports screen sizes, density and orientation for a Context, and can lock or release an
 * Activity's requested orientation. On API 30 and above, sizes come from the window manager's
 * current window metrics, and getWidth and getHeight subtract navigation bar and display cutout
 * insets; older releases read the default display. Density, the resolution string and the tablet
 * flag are computed on first use and cached in the object's fields for the process, so later calls
 * ignore the Context passed. mLockScreenRotation relies on isTablet to choose which
 * rotation-to-orientation table applies.
 */
package com.tallevel.grdroid.utilerias

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager

import androidx.annotation.RequiresApi

import kotlin.jvm.JvmStatic

object Screen {
    /**
     * Null means not yet computed; it is set once by isTablet and never reset, so a later
     * configuration change does not refresh it.
     */
    private var isTablet: Boolean? = null
    /**
     * Zero marks the cache as empty; getDensidad fills it from the first Context it receives.
     */
    private var densidad = 0f
    private var resolucion: String? = null
    @JvmStatic
    fun getDensidad(context: Context): Float {
        if (densidad == 0f) {
            densidad = context.resources.displayMetrics.density
        }
        return densidad
    }

    @JvmStatic
    fun getHeight(mContext: Context): Int {
        // On API 30+, the full window bounds height minus the top and bottom insets of navigation
        // bars and cutouts; getInsetsIgnoringVisibility subtracts those insets even while the bars
        // are hidden. Example: bounds 2400 high, top inset 80, bottom 120 gives 2200.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics =
                (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets
            val insetsCompat = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        or WindowInsets.Type.displayCutout()
            )
            wm.currentWindowMetrics.bounds.height() - (insetsCompat.bottom + insetsCompat.top)
        } else {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            size.y
        }
    }

    @JvmStatic
    fun getRealWidth(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        var realWidth: Int
        // Unlike getWidth, no insets are removed: on API 30+ this is the whole window bounds
        // width, and older releases use getRealMetrics for the full display width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            realWidth = manager.currentWindowMetrics.bounds.width()
        } else {
            manager.defaultDisplay.getRealMetrics(displayMetrics)
            realWidth = displayMetrics.widthPixels
        }
        return realWidth
    }

    @JvmStatic
    fun getResolucion(context: Context): String? {
        // Built once from getWidth and getHeight and never rebuilt. The smaller side always comes
        // first, so 1080 by 2200 and the rotated 2200 by 1080 both give "1080X2200".
        if (resolucion == null) {
            val anchoPantalla = getWidth(context)
            val altoPantalla = getHeight(context)
            resolucion = if (anchoPantalla > altoPantalla) {
                altoPantalla.toString() + "X" + anchoPantalla
            } else {
                anchoPantalla.toString() + "X" + altoPantalla
            }
        }
        return resolucion
    }

    @JvmStatic
    fun getWidth(mContext: Context): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics =
                (mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics
            val insets = windowMetrics.windowInsets
            val insetsCompat = insets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars()
                        or WindowInsets.Type.displayCutout()
            )
            // Same approach as getHeight, but subtracting the left and right insets from the
            // bounds width.
            wm.currentWindowMetrics.bounds.width() - (insetsCompat.right + insetsCompat.left)
        } else {
            val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            size.x
        }
    }

    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    @JvmStatic
    fun isMultiwindowSmall(context: Context?): Boolean {
        return if (context != null) {
            val anchoPantalla = getRealWidth(context)
            val width = getWidth(context)
            // True when the inset-adjusted width is under the real width divided by 2.1, about
            // 47.6 percent of it. With a real width of 1080 the limit is about 514.3, so 500
            // counts as small and 540 does not.
            width < anchoPantalla / 2.1
        } else {
            false
        }
    }

    @JvmStatic
    fun isPortrait(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    @JvmStatic
    fun isTablet(ctx: Context): Boolean {
        // Masking out the size bits and comparing with LARGE makes both large and xlarge layouts
        // count as tablets.
        if (isTablet == null)
            isTablet =
                ((ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        return isTablet!!
    }

    @JvmStatic
    fun mEnableScreenRotation(ctx: Activity) {
        @Suppress("SourceLockedOrientationActivity")
        ctx.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }


    // Locks the requested orientation to the one matching the current display rotation
    @JvmStatic
    @RequiresApi(api = Build.VERSION_CODES.R)
    fun mLockScreenRotation(actividad: Activity) {
        // With no display attached, the requested orientation is left unchanged.
        actividad.display?.let { display ->
            val windowManager = actividad.windowManager
            val rotation = display.rotation
            var width = 0
            var height = 0
            // At 0 and 180 the window bounds are used as they are; at 90 and 270 the display's
            // width and height are swapped. Both ways, width and height describe the screen in its
            // unrotated position. Any other rotation value leaves both at 0.
            when (rotation) {
                Surface.ROTATION_0 -> {
                    width = windowManager.currentWindowMetrics.bounds.width()
                    height = windowManager.currentWindowMetrics.bounds.height()
                }
                Surface.ROTATION_90 -> {
                    width = display.height
                    height = display.width
                }
                Surface.ROTATION_180 -> {
                    width = windowManager.currentWindowMetrics.bounds.width()
                    height = windowManager.currentWindowMetrics.bounds.height()
                }
                Surface.ROTATION_270 -> {
                    width = display.height
                    height = display.width
                }
                else -> {}
            }
            // Phones: 0 and 180 both lock to normal portrait, so an upside-down phone is not kept
            // upside down; 90 and 270 map to landscape and reverse landscape.
            if (!isTablet(actividad)) {
                when (rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> actividad.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    Surface.ROTATION_90 -> actividad.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    Surface.ROTATION_270 -> actividad.requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> {}
                }
            } else {
                // Tablet whose unrotated screen is wider than tall: rotation 0 is landscape, and
                // the other rotations step around from there.
                if (width > height) {
                    when (rotation) {
                        Surface.ROTATION_0 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_90 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        Surface.ROTATION_180 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        Surface.ROTATION_270 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        else -> {}
                    }
                } else {
                    // Tablet whose unrotated screen is taller than wide, or equal: rotation 0 is
                    // portrait, 90 landscape, 180 reverse portrait, 270 reverse landscape.
                    when (rotation) {
                        Surface.ROTATION_0 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        Surface.ROTATION_90 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_180 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        Surface.ROTATION_270 -> actividad.requestedOrientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        else -> {}
                    }
                }
            }
        }
    }
}
