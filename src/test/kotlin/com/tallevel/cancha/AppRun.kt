package com.tallevel.cancha

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.tallevel.standin.NewsServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/** Test support: the stand-in server, running the main looper alongside the app's own threads, and reading the screen. */
object AppRun {
    private var server: NewsServer? = null

    /**
     * Starts the stand-in server once per JVM (a sandbox of another class loader may have started it already);
     * while another process holds its port, waits for it.
     */
    fun server() {
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        if (server != null || System.getProperty("standin.running") != null) return
        val end = System.currentTimeMillis() + 600_000
        while (true) {
            try {
                server = NewsServer().start()
                System.setProperty("standin.running", "true")
                return
            } catch (e: java.net.BindException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** Answers the app's runtime permission request as a user who allows it. */
    fun allowPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
    }

    /** Runs the main looper until [done] holds or [seconds] pass; background threads run meanwhile. */
    fun idleUntil(seconds: Double = 10.0, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with real time, so the app's delayed work runs as it would.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** The root views of every window (activities, dialogs, popups), activity windows first. */
    @Suppress("UNCHECKED_CAST")
    fun rootViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).sortedBy {
            if ((it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) 0 else 1
        }
    }

    /** The visible texts of a view tree, in layout order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out.add(v.text.toString().trim())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun screenTexts(): List<String> = rootViews().flatMap { texts(it) }

    /** Draws every window onto one 1080x1920 picture (dialogs centred) and writes it as PNG. */
    fun screenshot(file: File) {
        val bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        for (v in rootViews()) {
            val full = (v.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
            v.measure(
                View.MeasureSpec.makeMeasureSpec(1080, if (full) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, if (full) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST)
            )
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            canvas.save()
            canvas.translate((1080 - v.measuredWidth) / 2f, (1920 - v.measuredHeight) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Starts the activity that the app asked for last, as the system would. */
    fun <T : Activity> next(cls: Class<T>): T? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        if (intent.component?.className != cls.name) return null
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
