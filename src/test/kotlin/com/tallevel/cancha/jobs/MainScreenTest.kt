package com.tallevel.cancha.jobs

import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.AppRun
import com.tallevel.cancha.NewInstallRunner
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.DetailActivity
import com.tallevel.cancha.fragments.DetailFragment
import com.tallevel.cancha.fragments.EdicionImpresaFragment
import com.tallevel.cancha.fragments.PortadaFragment
import com.tallevel.cancha.fragments.PortadaOpinionFragment
import com.tallevel.cancha.fragments.SearchFragment
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.Matrix
import com.tallevel.cancha.objects.RedSocial
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job: main screen, menus, section fronts (MainActivity, LeftMenuAdapter, MenuToolsAdapter, PortadaFragment), shortcuts, deep links. */
@RunWith(NewInstallRunner::class)
class MainScreenTest {
    @Before
    fun server() = AppRun.server()

    /**
     * This is a getter, so each use reads the shadow of the current application.
     * nextStartedActivity removes the intent it returns, so each call sees the next activity start
     * after the last one checked.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** A new user's first start (Monterrey) up to the home front, with its cards. */
    private fun startApp(): MainActivity = AppRun.startMain().also { waitFront(it, 1) }

    /** The section id and hub view types (without spacers and header) of the front in the centre. */
    private fun front(main: MainActivity): Pair<Int, List<Int>>? {
        // Each step returns null instead of throwing while the centre holds another fragment, or
        // the front has no view or adapter yet, so waitFront can call this repeatedly during
        // loading.
        val f = main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) as? PortadaFragment ?: return null
        val rv = f.view?.findViewById<RecyclerView>(R.id.recycler_test) ?: return null
        val ad = rv.adapter ?: return null
        // View types 1 and 10 are dropped so the list lines up with feedStyles; for example, types
        // [10, 5, 1, 7] give [5, 7].
        return f.requireArguments().getInt(PortadaFragment.KEY_ID_PORTADA) to
            (0 until ad.itemCount).map { ad.getItemViewType(it) }.filter { it != 1 && it != 10 }
    }

    private fun waitFront(main: MainActivity, id: Int): List<Int> {
        // The == true turns a null front into false so polling goes on. A front that already has
        // the requested id but no cards yet also keeps polling.
        AppRun.idleUntil(20.0) { front(main)?.let { it.first == id && it.second.isNotEmpty() } == true }
        val f = front(main)
        // After a timeout this fails with the id actually shown, so the !! on the next line is
        // only reached once a front with that id exists.
        assertEquals(id, f?.first)
        return f!!.second
    }

    /** The hub style ids the stand-in's feed names for its elements, in order. */
    private fun feedStyles(feed: String): List<Int> {
        // Fetches the feed synchronously on the test thread and reads each element's layout.id;
        // elementos [{layout:{id:5}}, {layout:{id:7}}] gives [5, 7].
        val els = org.json.JSONObject(java.net.URL("http://127.0.0.1:8089/feeds/$feed.json").readText()).getJSONArray("elementos")
        return (0 until els.length()).map { els.getJSONObject(it).getJSONObject("layout").getInt("id") }
    }

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.tv_toolbar_title).text.toString()

    /** The right menu's rows, bound as the menu binds them. */
    private fun tools(main: MainActivity): List<RecyclerView.ViewHolder> {
        val rv = main.findViewById<RecyclerView>(R.id.rv_menu_options)
        val ad = rv.adapter!!
        // Each position gets a newly created and bound holder rather than the row the RecyclerView
        // laid out, so rows outside the visible area are included too. These holders are not
        // attached to the list, and the navigation test clicks one of them directly.
        return (0 until ad.itemCount).map { i -> ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) } }
    }

    private fun toolName(vh: RecyclerView.ViewHolder) = vh.itemView.findViewById<TextView>(R.id.tv_menutools_txt_name).text.toString()

    @Test
    fun menusAndHeaderShowWhatTheConfigAndSectionsGive() {
        val main = startApp()
        val elv = main.findViewById<ExpandableListView>(R.id.Menunews_elv_secciones).expandableListAdapter
        val menu = (0 until elv.groupCount).associate { g ->
            (elv.getGroup(g) as CategoriaSeccion).nombre to (0 until elv.getChildrenCount(g)).map { (elv.getChild(g, it) as SeccionLite).name }
        }
        // associate keys the map by group name, so two groups with the same name would leave only
        // the last one. Map equality ignores group order, but each child list must match in order.
        assertEquals(
            mapOf(
                "Cancha" to listOf("Portada", "Fútbol", "Más deportes", "Opinión", "Video", "Fotogalerías"),
                "Más de Cancha" to listOf("Lo más visto", "Lo último", "Edición impresa", "Calculadora de Liguilla")
            ), menu
        )
        // Alertas (tool 7) needs a push registration, which a device without Play services lacks.
        assertEquals(
            listOf("Marcadores", "Cifras", "Calendario", "Guía de TV", "Fut Virtual", "Cancha Score", "Sondeos", "Buscar",
                "Escuchar notas", "Mi Carpeta", "Cambiar vista", "Nuestras apps", "Contáctanos", "Configuración"),
            tools(main).map { toolName(it) }
        )

        // Header: one button per social network of the config.
        val redes = listOf(R.id.btnRed1, R.id.btnRed2, R.id.btnRed3, R.id.btnRed4).map { main.findViewById<View>(it) }
        assertTrue(redes.all { it.visibility == View.VISIBLE })
        // Each button's tag carries the RedSocial it opens, and the first button's click must
        // start an ACTION_VIEW for that network's address.
        assertEquals(listOf(1, 2, 3, 4), redes.map { (it.tag as RedSocial).idIcon })
        redes[0].performClick()
        val red = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, red.action)
        assertEquals("http://127.0.0.1:8089/web/redes/facebook.html", red.dataString)

        // Account button: the paywall's access options.
        assertEquals("Iniciar sesión", main.findViewById<TextView>(R.id.tvAccount).text.toString())
        main.findViewById<View>(R.id.rlAccount).performClick()
        // The cast fails the test if the latest dialog shown is anything other than the paywall
        // dialog.
        val cierre = ShadowDialog.getLatestDialog() as WebviewCierreDialog
        assertTrue(cierre.isShowing)
        // (WebViewCierre loads only https pages, so the stand-in's http page itself stays unloaded.)
        val url = WebviewCierreDialog::class.java.getDeclaredField("mUrl").apply { isAccessible = true }.get(cierre) as String
        // startsWith lets anything follow the base address. The address itself comes from the
        // dialog's private mUrl field, read by reflection on the line above.
        assertTrue(url, url.startsWith("http://127.0.0.1:8089/files/paywall/opciones.html"))
        cierre.dismiss()

        // Search box.
        val search = main.findViewById<TextView>(R.id.etBusqueda)
        search.text = "Tigres"
        // onEditorAction hands IME_ACTION_SEARCH to the box's editor action listener, the same
        // path a keyboard's search key takes.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppRun.idleUntil(1.0)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) is SearchFragment)
        assertEquals("Buscar", title(main))
    }

    @Test
    fun sectionsOpenTheirFrontsInTheFeedsHubStylesAndBackStepsOut() {
        val main = startApp()
        // Home: principal, secundaria, fotonota, include (ad), opinion, video, riel (Lo más visto)...
        assertEquals(feedStyles("portada"), front(main)!!.second)

        AppRun.openSection(main, "Fútbol")
        // waitFront needs each section's own id (Fútbol 2, Opinión 4, Video 5, Lo último 8), so
        // the front left from the previous section never satisfies it.
        assertEquals(feedStyles("futbol"), waitFront(main, 2))
        assertEquals("Fútbol", title(main))
        assertTrue(AppRun.texts(main.window.decorView).contains("Rayos remonta y se queda con el Clásico del Norte"))
        AppRun.openSection(main, "Opinión")
        assertEquals(feedStyles("opinion"), waitFront(main, 4))
        assertTrue(AppRun.texts(main.window.decorView).contains("El liderato no se celebra en noviembre"))
        AppRun.openSection(main, "Video")
        assertEquals(feedStyles("video"), waitFront(main, 5))
        AppRun.openSection(main, "Lo último")
        assertEquals(feedStyles("loultimo"), waitFront(main, 8))

        AppRun.openSection(main, "Calculadora de Liguilla")
        // This menu entry leaves the app: it must start an ACTION_VIEW for the web page rather
        // than replace the centre fragment.
        val web = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("http://127.0.0.1:8089/web/liguilla.html", web.dataString)

        AppRun.openSection(main, "Edición impresa")
        AppRun.idleUntil(2.0)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) is EdicionImpresaFragment)

        // Back: drawers first, then tool -> section -> home -> out.
        AppRun.openSection(main, "Fútbol")
        waitFront(main, 2)
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        // Passing false opens the drawer at once, so back is pressed on a fully open drawer.
        drawer.openDrawer(GravityCompat.END, false)
        main.onBackPressed()
        // The drawer slides shut as frames are drawn (computeScroll).
        AppRun.idleUntil(3.0) { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.END) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))
        drawer.openDrawer(GravityCompat.START, false)
        main.onBackPressed()
        AppRun.idleUntil(3.0) { drawer.computeScroll(); !drawer.isDrawerOpen(GravityCompat.START) }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Closing both drawers must not have changed the section shown.
        assertEquals(2, front(main)?.first)

        tools(main).first { toolName(it) == "Buscar" }.itemView.performClick()
        AppRun.idleUntil(1.0)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) is SearchFragment)
        // Back from the search tool returns to Fútbol, the section it was opened over, not to
        // home.
        main.onBackPressed()
        waitFront(main, 2)
        assertEquals("Fútbol", title(main))
        main.onBackPressed()
        waitFront(main, 1)
        assertFalse(main.isFinishing)
        // Only back on the home front finishes the activity; the assertion just before shows that
        // the previous back did not.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun opinionColumnsAuthorOpensTheOpinionFront() {
        val main = startApp()
        val rv = main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center)!!.requireView().findViewById<RecyclerView>(R.id.recycler_test)
        // first throws if the home front has no row of view type 130. Scrolling there first is
        // needed because findViewHolderForAdapterPosition returns null for rows that are not laid
        // out.
        val pos = (0 until rv.adapter!!.itemCount).first { rv.adapter!!.getItemViewType(it) == 130 }
        rv.scrollToPosition(pos)
        AppRun.idleUntil(0.5)
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        var detail: DetailActivity? = null
        // The activity is captured on the first poll where it appears and then kept, while polling
        // goes on until its text contains the column's name.
        AppRun.idleUntil(20.0) {
            detail = detail ?: AppRun.next(DetailActivity::class.java)
            detail != null && AppRun.texts(detail!!.window.decorView).contains("Columna Tiro de Esquina")
        }
        // The detail container holds a fragment whose children are the article pages; the resumed
        // DetailFragment is taken as the page currently shown.
        val page = detail!!.supportFragmentManager.findFragmentById(R.id.detail_container)!!.childFragmentManager.fragments
            .filterIsInstance<DetailFragment>().first { it.isResumed }
        // The author's picture leads to the columns' front.
        (page.requireView().findViewById<View>(R.id.img_detail).parent as View).performClick()
        AppRun.idleUntil(10.0) {
            (main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) as? PortadaOpinionFragment)?.view != null &&
                AppRun.texts(main.window.decorView).contains("Las columnas de Cancha")
        }
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.Main_frg_Center) is PortadaOpinionFragment)
        // Following the author link must also finish the DetailActivity, leaving MainActivity to
        // show the opinion front.
        assertTrue(detail!!.isFinishing)
        val texts = AppRun.texts(main.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Opinión", "Las columnas de Cancha", "Germán Robles", "El liderato no se celebra en noviembre")))
    }

    @Test
    fun shortcutAndDeepLinksOpenTheirTargets() {
        val main = startApp()
        val shortcuts = main.getSystemService(ShortcutManager::class.java).dynamicShortcuts
        // The labels are compared as a set, so the order in which the shortcuts were added does
        // not matter.
        assertEquals(setOf("Lo más visto", "Lo último", "Marcadores", "Cifras"), shortcuts.map { it.shortLabel.toString() }.toSet())

        // The launcher starts MainActivity with the shortcut's intent.
        val lmvIntent = shortcuts.first { it.shortLabel == "Lo más visto" }.intent
        // A second MainActivity is built from the shortcut intent; the checks below read only this
        // new instance.
        val lmv = Robolectric.buildActivity(MainActivity::class.java, lmvIntent).setup().get()
        assertEquals(feedStyles("lomasvisto"), waitFront(lmv, 7))
        assertEquals("Lo más visto", title(lmv))
        assertTrue(AppRun.texts(lmv.window.decorView).contains("Salcedo, el goleador que nadie esperaba"))

        // An article address of a site, then the app's own scheme.
        for (link in listOf(
            "https://www.elnorte.com/ligamx/salcedo-el-goleador-que-nadie-esperaba-1004",
            "cancha://nota?id=articulo/1007"
        )) {
            Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
            var detail: DetailActivity? = null
            val expected = if (link.startsWith("https")) "Salcedo, el goleador que nadie esperaba" else "Valentina Ríos logra su primer podio en la Fórmula 1"
            AppRun.idleUntil(20.0) {
                detail = detail ?: AppRun.next(DetailActivity::class.java)
                detail != null && AppRun.texts(detail!!.window.decorView).contains(expected)
            }
            assertNotNull(link, detail)
            // The message carries the link and the texts found, so a failure shows which link
            // opened what.
            assertTrue(link + " " + AppRun.texts(detail!!.window.decorView), AppRun.texts(detail!!.window.decorView).contains(expected))
        }
    }

    @Test
    fun timedRefreshStoresSectionsAndRereadsAChangedOne() {
        val main = startApp()
        val dm = Utils.getDataManager(main)
        // Fútbol is never opened here: the refresh after the splash stores it.
        AppRun.idleUntil(40.0) { dm.getArticulos(2).isNotEmpty() }
        assertTrue(dm.getArticulos(2).isNotEmpty())
        val checksum = dm.getCheckSum(2)
        // The stored checksum must be 32 characters long; a null checksum gives a null length and
        // fails here as well.
        assertEquals(32, checksum?.length)

        // Another reader comments on a Fútbol article, which changes the section on the server;
        // the next refresh (what the timer runs every refresh_time) reads it again.
        val post = java.net.URL("http://127.0.0.1:8089/comentarios/InsertaComentarios2020").openConnection() as java.net.HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        // The form-encoded POST goes straight to the local server's comment endpoint for article
        // 1003, outside the app.
        post.outputStream.use { it.write("idelemento=1003&nombre=Lector&localidad=Monterrey&comentario=Buen+fichaje".toByteArray()) }
        assertEquals(200, post.responseCode)
        val changed = org.json.JSONObject(java.net.URL("http://127.0.0.1:8089/feeds/futbol_checksum.json").readText()).getString("checksum")
        // The server's checksum must already differ; otherwise the wait below could pass without
        // any reread.
        assertFalse(changed == checksum)
        // updateContent is called directly instead of waiting for the timer. The poll then waits
        // until the data manager's stored checksum equals the server's new one.
        Utils.updateContent(main)
        AppRun.idleUntil(30.0) { dm.getCheckSum(2) == changed }
        assertEquals(changed, dm.getCheckSum(2))
    }

    /**
     * childs?.size is null when childs is null, so assertEquals(2, null) fails as an assertion
     * rather than with a NullPointerException.
     */
    @Test
    fun gridBlocksWithNoRowSplitAreSplitByColumns() {
        // Block code 3131 fills a 3x2 grid as [[1,2],[1,3],[4,3]]: no row boundary, one column boundary.
        assertEquals(2, Matrix(3131, 3, 2).generateInfo().childs?.size)
    }
}
