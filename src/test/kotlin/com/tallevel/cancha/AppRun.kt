package com.tallevel.cancha

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.cancha.fcm.FCMMessagingService
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.DialogCityFragment
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.TrialMgr
import com.tallevel.standin.NewsServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs each test in a sandbox of its own, as a new install in a new process: the app keeps state in static
 * fields (database manager, start-up, activity instance, league filters).
 */
class NewInstallRunner(cls: Class<*>) : RobolectricTestRunner(cls) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("new.install." + method.declaringClass.name + "." + method.name).build()
}

/**
 * Test support: the stand-in server, running the main looper alongside the app's own threads, reading the screen,
 * and the steps a user takes on the app's screens, shared by every job's tests.
 */
object AppRun {
    /** The home front's first card, which shows once the start-up is over. */
    const val HOME = "Tigres golea a Cóndores"

    /**
     * Starts the stand-in server once per JVM (a sandbox of another class loader may have started it already, so
     * the server is kept in the JVM's properties); while another process holds its port, waits for it. Its classes
     * come from the JVM's own class loader, which stays open when the sandbox that started it is closed.
     */
    fun server() {
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        if (System.getProperties()["standin.server"] != null) return
        val end = System.currentTimeMillis() + 600_000
        while (true) {
            try {
                System.getProperties()["standin.server"] = ClassLoader.getSystemClassLoader().loadClass(NewsServer::class.java.name)
                    .getConstructor().newInstance().also { it.javaClass.getMethod("start").invoke(it) }
                return
            } catch (e: java.lang.reflect.InvocationTargetException) {
                if (e.cause !is java.net.BindException || System.currentTimeMillis() > end) throw e
                Thread.sleep(500)
            }
        }
    }

    /** How many statistics hits with all these values the stand-in server of this JVM has kept. */
    fun hits(query: Map<String, String>): Int {
        val server = System.getProperties()["standin.server"]!!
        return server.javaClass.getMethod("hits", Map::class.java).invoke(server, query) as Int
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
        return keep(Robolectric.buildActivity(cls, intent)).setup().get()
    }

    /** The activity the app starts next, started as the system would once it asks for it, when [ready] holds for it. */
    fun <T : Activity> started(cls: Class<T>, seconds: Double = 20.0, ready: (T) -> Boolean): ActivityController<T>? {
        var c: ActivityController<T>? = null
        idleUntil(seconds) {
            if (c == null) {
                val intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()
                if (intent != null && intent.component?.className == cls.name) {
                    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                    c = keep(Robolectric.buildActivity(cls, intent)).setup()
                }
            }
            c != null && ready(c!!.get())
        }
        return c?.takeIf { ready(it.get()) }
    }

    private val controllers = ArrayList<ActivityController<*>>()

    fun <T : ActivityController<*>> keep(c: T): T = c.also { controllers.add(it) }

    /**
     * Closes the test's activities, as leaving the app would: their started fragments stop and unregister
     * their receivers, which otherwise outlive the test in the app's process-wide singletons.
     */
    fun closeAll() {
        for (c in controllers.reversed()) try {
            c.pause().stop().destroy()
        } catch (e: Exception) {
            // Already finished or never resumed.
        }
        controllers.clear()
    }

    /** Leaves an activity as the back key does. */
    fun close(c: ActivityController<out Activity>) {
        c.get().finish()
        c.pause().stop().destroy()
        idleUntil(0.5)
    }

    /**
     * A new user on a new install: the app's in-memory state of an earlier test in this JVM (its database
     * handle, credentials and trial list) is dropped, as a new process would start without it.
     */
    fun newUser() {
        Utils::class.java.getDeclaredField("dbManager").apply { isAccessible = true }.set(Utils, null)
        CierreApp::class.java.getDeclaredField("credentials").apply { isAccessible = true }.set(CierreApp, null)
        TrialMgr.sMapTrialCache.clear()
    }

    fun cityDialog(splash: SplashActivity): DialogCityFragment? =
        splash.supportFragmentManager.fragments.filterIsInstance<DialogCityFragment>().singleOrNull()

    /**
     * A new user's first start, Monterrey chosen, up to the home front (an earlier test of the same sandbox may
     * have kept the city in the app's database, and then the start goes on by itself). With [fcmToken], Firebase
     * issues the app its token as the process starts, and the home screen opens once the device has registered.
     */
    fun startMain(fcmToken: String? = null): MainActivity {
        val splash = keep(Robolectric.buildActivity(SplashActivity::class.java)).setup().get()
        if (fcmToken != null) Robolectric.setupService(FCMMessagingService::class.java).onNewToken(fcmToken)
        cityDialog(splash)?.requireView()?.findViewById<View>(R.id.Ciudad_btn_mty)?.performClick()
        val dbm = Utils.getDataManager(splash)
        return waitMain(splash) { fcmToken == null || !dbm.getConfig("pn_id_disp").isNullOrEmpty() }
    }

    /**
     * Runs the start-up as a user who allows notifications, until MainActivity shows [text] (MainActivity is
     * created once [ready] holds).
     */
    fun waitMain(splash: Activity, text: String = HOME, ready: () -> Boolean = { true }): MainActivity {
        var main: MainActivity? = null
        idleUntil(40.0) {
            allowPermissions(splash)
            if (ready()) main = main ?: next(MainActivity::class.java)
            main != null && texts(main!!.window.decorView).any { it.contains(text) }
        }
        return main ?: throw AssertionError("MainActivity did not open: " + screenTexts())
    }

    private val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))

    /**
     * Runs the app like [idleUntil], drawing the activity's window (by default the main screen) each step as the
     * display would, so that animations driven by drawing (drawers, lists) move on, until [done] holds.
     */
    fun frames(activity: Activity?, seconds: Double, done: () -> Boolean = { false }): Boolean = idleUntil(seconds) {
        (activity ?: MainActivity.getInstance())?.window?.decorView?.draw(canvas)
        done()
    }

    /** Opens the right-hand drawer (search box, account, tools) with the header's tools button. */
    fun openDrawer(main: MainActivity) {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        if (drawer.isDrawerOpen(GravityCompat.END)) return
        // A drawer still sliding shut settles first; the user taps once it is fully open.
        frames(main, 2.0) { !main.findViewById<View>(R.id.rv_menu_options).isShown }
        main.findViewById<View>(R.id.Header_btn_tools).performClick()
        frames(main, 5.0) { drawer.isDrawerOpen(GravityCompat.END) }
    }

    /** Opens the tools drawer and scrolls it, as a user does, until the tool named [name] shows; returns its row. */
    fun showTool(main: MainActivity, name: String): View {
        openDrawer(main)
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        fun row() = views(rv, TextView::class.java).firstOrNull { it.id == R.id.tv_menutools_txt_name && it.isShown && it.text.toString() == name }
        for (i in 0 until 10) {
            if (row() != null) break
            rv.scrollBy(0, rv.height / 2)
            frames(main, 0.2)
        }
        var v: View? = row() ?: throw AssertionError("no tool '$name': " + screenTexts())
        while (v != null && !v.isClickable) v = v.parent as? View
        return v!!
    }

    /** Opens the tools drawer with its header button and taps the tool named [name]. */
    fun openTool(main: MainActivity, name: String) {
        assertTrue("'$name' is tappable", showTool(main, name).performClick())
        // The drawer slides shut over the tool's screen.
        frames(main, 3.0) { !main.findViewById<View>(R.id.rv_menu_options).isShown }
    }

    /** Opens the sections menu and taps the section named [name] (the list laid out at a phone's size first). */
    fun openSection(main: MainActivity, name: String) {
        main.findViewById<DrawerLayout>(R.id.drawer).openDrawer(GravityCompat.START, false)
        val elv = main.findViewById<ExpandableListView>(R.id.Menunews_elv_secciones)
        elv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        elv.layout(0, 0, 800, 4000)
        val row = (0 until elv.childCount).map { elv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txt_child_title)?.text == name }
        val pos = elv.getPositionForView(row)
        elv.performItemClick(row, pos, elv.getItemIdAtPosition(pos))
        idleUntil(0.5)
    }

    /** Changes the league or sport with the header's league switcher (QuickActionFragment). */
    fun switchLeague(league: String) {
        tap("Más deportes")
        tap(league)
    }

    fun <T> views(root: View, cls: Class<T>): List<T> {
        val out = ArrayList<T>()
        fun walk(v: View) {
            if (cls.isInstance(v)) out.add(cls.cast(v))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The first shown TextView under [root] whose text holds [text]. */
    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.isShown && root.text.toString().contains(text)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The shown TextView showing exactly [text], topmost window first. */
    fun findOnScreen(text: String): TextView? = rootViews().reversed().firstNotNullOfOrNull { root ->
        views(root, TextView::class.java).firstOrNull { it.isShown && it.text?.toString()?.trim() == text }
    }

    /** Runs the app until every text shows on screen, and fails with the screen's texts if one doesn't. */
    fun see(vararg texts: String) =
        assertTrue(screenTexts().toString(), frames(null, 20.0) { screenTexts().containsAll(texts.toList()) })

    /** Taps [v] as a finger on it would: the nearest view around it that acts on a tap, or its list row. */
    fun tap(v: View) {
        var c: View? = v
        while (c != null) {
            if (c.hasOnClickListeners()) {
                c.performClick()
                return
            }
            val parent = c.parent
            if (parent is AdapterView<*>) {
                val pos = parent.getPositionForView(c)
                parent.performItemClick(c, pos, parent.getItemIdAtPosition(pos))
                return
            }
            c = parent as? View
        }
        throw AssertionError("nothing to tap around $v")
    }

    /** Waits for the text [text] on screen and taps it. */
    fun tap(text: String) {
        var v: TextView? = null
        frames(null, 10.0) { v = findOnScreen(text); v != null }
        tap(v ?: throw AssertionError("'$text' not on screen: " + screenTexts()))
        frames(null, 1.0)
    }

    /** Taps the text under [root] that holds [text]. */
    fun tapText(root: View, text: String) = tap(findText(root, text) ?: throw AssertionError("no '$text' on screen: " + screenTexts()))

    /** Scrolls the shown lists, as a thumb would, until a row that can be tapped shows [text]; returns that text. */
    fun scrollTo(text: String): TextView {
        fun tappable(v: View): Boolean = generateSequence(v) { it.parent as? View }.any { it.hasOnClickListeners() }
        fun find() = rootViews().firstNotNullOfOrNull { root -> views(root, TextView::class.java).firstOrNull { it.isShown && it.text.toString().contains(text) && tappable(it) } }
        find()?.let { return it }
        for (rv in rootViews().flatMap { root -> views(root, RecyclerView::class.java).filter { it.isShown } }) {
            for (i in 0 until (rv.adapter?.itemCount ?: 0)) {
                rv.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idle()
                find()?.let { return it }
            }
        }
        throw AssertionError("nothing to tap shows \"$text\": ${screenTexts()}")
    }

    /** The address the last web page fragment on the main screen loaded, once it has loaded one. */
    fun webUrl(main: MainActivity): String? {
        fun url() = main.supportFragmentManager.fragments.filterIsInstance<CustomWebViewFragment>().lastOrNull()?.view
            ?.let { views(it, WebView::class.java).firstOrNull() }?.let { shadowOf(it).lastLoadedUrl }
        frames(main, 10.0) { url() != null }
        return url()
    }

    /** A data message as Firebase delivers it. */
    fun message(vararg data: Pair<String, String>): RemoteMessage =
        RemoteMessage.Builder("x@fcm.googleapis.com").setMessageId(System.nanoTime().toString()).setData(mapOf(*data)).build()

    /** Firebase delivers a data message to the app's messaging service. */
    fun deliver(vararg data: Pair<String, String>) =
        Robolectric.setupService(FCMMessagingService::class.java).onMessageReceived(message(*data))

    fun notification(id: Int): Notification {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(id) ?: throw AssertionError("no notification $id: " + shadowOf(nm).allNotifications)
    }

    /** The user taps the notification: the system starts the activity its intent names. */
    fun tap(n: Notification): MainActivity {
        val intent: Intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = keep(Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        idleUntil(1.0)
        return main
    }

    /** What a WebView hands its client when the page follows a link. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /** A page as a browser fetches it (spaces escaped). */
    fun fetch(url: String): String {
        val con = URL(url.replace(" ", "%20")).openConnection() as HttpURLConnection
        assertEquals(url, 200, con.responseCode)
        return con.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
    }
}
