/*
 * Runs the app's main screen: a drawer layout with a left section menu, a right tools menu and a
 * center container where fragments are swapped on a back stack of named levels. onCreate restores
 * saved flags, builds the listeners before init attaches them to views, then loads both menus, the
 * printed-edition preview and the front page, and publishes launcher shortcuts. onResume routes
 * push notifications, shortcuts and deep links, then starts a shared repeating refresh timer.
 * setMainView keeps the flags isPortada, isTool, isToolDetail and isEI in step with the back
 * stack, and onBackPressed reads them to pop, reload the front page or finish. The companion
 * object holds the drawer, the header views and the current instance, so other classes can swap
 * fragments and change the header.
 */
package com.tallevel.cancha

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.google.android.material.snackbar.Snackbar
import com.tallevel.cancha.activities.ParentActivity
import com.tallevel.cancha.adapters.LeftMenuAdapter
import com.tallevel.cancha.adapters.MenuToolsAdapter
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.dialogs.SondeosDialogo
import com.tallevel.cancha.fragments.CustomWebViewFragment
import com.tallevel.cancha.fragments.EdicionImpresaFragment
import com.tallevel.cancha.fragments.PortadaFragment
import com.tallevel.cancha.fragments.PortadaOpinionFragment
import com.tallevel.cancha.fragments.SearchFragment
import com.tallevel.cancha.objects.ArticuloParcial
import com.tallevel.cancha.objects.CControl
import com.tallevel.cancha.objects.CategoriaSeccion
import com.tallevel.cancha.objects.RedSocial
import com.tallevel.cancha.objects.Seccion
import com.tallevel.cancha.objects.SeccionLite
import com.tallevel.cancha.objects.SondeoPregunta
import com.tallevel.cancha.parsers.CtrlCifrasContentHandler
import com.tallevel.cancha.parsers.SondeosContentHandler
import com.tallevel.cancha.splash.SplashActivity
import com.tallevel.cancha.utils.DownloadNews
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.MainActivityViewModel
import com.tallevel.cancha.views.InstantAutoComplete
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Besides the screen itself, this class receives download, click and news-download callbacks; the
 * XML and image download callbacks here are empty, and only the account row and the search bar are
 * handled as clicks.
 */
class MainActivity : ParentActivity(), DownloadListener, View.OnClickListener, DownloadNews.DownloadNewsListener {

    /**
     * Id of the section shown as the current portada. LeftMenuAdapter receives it to mark the
     * selected entry, and it survives recreation through onSaveInstanceState and restoreData.
     */
    var currentPortada: Int = 0
        private set
    /**
     * True while the main front page is on screen. onBackPressed finishes the activity only when
     * this is true and no tool is open; otherwise it rebuilds the front page.
     */
    private var isPortada: Boolean = true
    /**
     * True while the printed edition is shown, so that leaving a tool restores the header image
     * instead of a section title.
     */
    private var isEI: Boolean = false
    /**
     * True after a view is shown at LEVEL_HOME_TOOL; back presses then go through the fragment
     * back stack instead of reloading the portada.
     */
    private var isTool: Boolean = false
    /**
     * True when a detail view is stacked over a tool, so the next back press only clears this flag
     * and leaves isTool set.
     */
    private var isToolDetail: Boolean = false
    private var portadaFeedUrl: String? = null
    /**
     * Title of the last section opened; shown again in the header when the user comes back from a
     * tool.
     */
    private var seccionTitle: String? = null
    /**
     * Written by showHeaderTitle whenever it is called for a tool, and used by loadPortada to
     * restore the tool header after recreation.
     */
    private var toolTitle: String? = null

    /**
     * Set from the KEY_SPLASH extra in onCreate and read once in onResume, where it forces the
     * first refresh to run soon; it is cleared right after.
     */
    var fromSplash = false

    /**
     * Holds the application context, assigned at the start of onCreate; most DataManager lookups
     * and stats calls use it.
     */
    private var context: Context? = null

    /**
     * Obtained lazily; several methods check for null and fetch it again before use, and onResume
     * and openSondeos dereference it with !!, relying on init having set it.
     */
    private var dbm: DatabaseManager? = null

    /**
     * Keeps the printed-edition preview bytes and their timestamp across configuration changes; it
     * must exist before getImpresaPreview runs.
     */
    private var viewModel: MainActivityViewModel? = null
    private var txtBusqueda: InstantAutoComplete? = null
    private var btnSearch: LinearLayout? = null
    private var snackbar: Snackbar? = null

    //Objects for menu left and right
    private var imageView_ei: ImageView? = null

    /**
     * Category list for the left menu, reloaded on every call to loadLeftMenu.
     */
    private var lstCateg: List<CategoriaSeccion>? = null
    /**
     * Created on the first loadLeftMenu call; later calls only swap its data, so the list
     * listeners are attached once.
     */
    private var leftMenuAdapter: LeftMenuAdapter? = null

    /**
     * The listener fields are built in setUpListeners and attached in init, loadLeftMenu and
     * loadRightMenu, so setUpListeners must run first; if it does not, null listeners get attached
     * and init throws on drawerListener!!.
     */
    private var onClickListener_headerBtnNews: View.OnClickListener? = null
    private var onClickListener_headerBtnTools: View.OnClickListener? = null
    private var onClickListener_EI: View.OnClickListener? = null

    private var oclRedesSociales: View.OnClickListener? = null

    private var ogcListener: ExpandableListView.OnGroupClickListener? = null
    private var occListener: ExpandableListView.OnChildClickListener? = null

    private var searchEditorActionListener: TextView.OnEditorActionListener? = null

    private var drawerListener: DrawerLayout.DrawerListener? = null
    /**
     * Dialog returned by the account flow in onClick, kept so that onCredentialsUpdated can
     * dismiss it.
     */
    private var mSubTrialDialog: WebviewCierreDialog? = null

    /**
     * Fixed module id; it selects both the main portada and the category list for the left menu.
     */
    private val currentModule: Int = MODULE_TR

    /**
     * Registers the newest instance as soon as it is constructed, so the companion helpers and the
     * refresh timer reach the current activity.
     */
    init {
        instance = this
    }

    /**
     * Collects the poll question ids in list order; the !! throws NullPointerException if any
     * question has no id.
     */
    internal fun getSondeosIDs(sp: List<SondeoPregunta>): List<String> {
        val res = ArrayList<String>()
        var i = 0
        val l = sp.size
        while (i < l)
            res.add(sp[i++].id!!)
        return res
    }

    /**
     * Pairs each social network from the DataManager with the button slot at the same index, sets
     * its icon, stores the RedSocial in the view tag for oclRedesSociales and makes the slot
     * visible. There are four slots, so the list must hold at most four entries or the index goes
     * past the array.
     */
    private fun buildRedesSociales() {
        val redesLayouts = intArrayOf(R.id.btnRed1, R.id.btnRed2, R.id.btnRed3, R.id.btnRed4)

        val dm = Utils.getDataManager(this)
        val redesSociales = dm.getRedesSociales()

        val size = redesSociales.size

        for (i in 0 until size) {
            val ibtnRed = findViewById<View>(redesLayouts[i]) as ImageButton
            val draw = getIconById(redesSociales[i].idIcon)
            ibtnRed.setImageDrawable(draw)
            findViewById<View>(redesLayouts[i]).tag = redesSociales[i]
            findViewById<View>(redesLayouts[i]).setOnClickListener(oclRedesSociales)
            findViewById<View>(redesLayouts[i]).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Toggles the start drawer; does nothing until init has assigned drawerLayout.
     */
    private fun closeOrOpenLeftDrawer() {
        if (drawerLayout != null) {
            if (drawerLayout!!.isDrawerOpen(GravityCompat.START))
                drawerLayout!!.closeDrawer(GravityCompat.START)
            else
                drawerLayout!!.openDrawer(GravityCompat.START)
        }
    }

    /**
     * App shortcuts exist only from API 25 (N_MR1), so older devices return at once. Shortcuts are
     * published only when none are published yet, so later launches keep the first list even if
     * section names or feeds change.
     */
    private fun createDynamicShortcut() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        val shortcutManager = getSystemService(ShortcutManager::class.java)
        val shortInfoList = ArrayList<ShortcutInfo>()
        var intent: Intent
        if (shortcutManager != null && shortcutManager.dynamicShortcuts.size == 0) {
            Log.i(TAG_SHORTCUTS, "Creating shortcuts")
            //Create SC Lo mas visto
            val dm = Utils.getDataManager(this)
            val secLMVTitle = getString(R.string.lo_mas_visto)
            // Sections are looked up by their localized title from string resources, so a shortcut
            // appears only when the stored section name matches that string.
            val secMV = dm.getSeccion(secLMVTitle)

            val dmLU = Utils.getDataManager(this)
            val secLUTitle = getString(R.string.lo_ultimo)
            val secLU = dmLU.getSeccion(secLUTitle)

            // A shortcut is added only when the section has a feed URL; a section without one gets
            // no shortcut.
            if (!Utilities.isNullorEmpty(secMV.feedUrl)) {
                intent = Intent(this, MainActivity::class.java)
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                // The integer extras 1 to 4 are the exact values onResume compares against to pick
                // the route, so both places must stay in step.
                intent.putExtra(KEY_OPEN_LMV_SC, 1)
                val siLMV = getShortcutLMV_LU(intent, secMV, "dynamic_shortcut_lmv", R.drawable.ic_mas_visto_sc)
                shortInfoList.add(siLMV)
            }
            if (!Utilities.isNullorEmpty(secLU.feedUrl)) {
                intent = Intent(this, MainActivity::class.java)
                intent.action = Intent.ACTION_VIEW
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra(KEY_OPEN_LU_SC, 2)
                val siLU = getShortcutLMV_LU(intent, secLU, "dynamic_shortcut_lu", R.drawable.ic_lu_sc)
                shortInfoList.add(siLU)
            }


            // Create SC Marcadores
            if (dbm == null)
                dbm = Utils.getDataManager(context)
            // Menu options are matched by substring of their name, so one option whose name
            // contains both strings would add both the bookmarks and the figures shortcut.
            dbm!!.getOpcionesMenu().forEach { tools ->
                if (tools.nombre!!.contains(getString(R.string.marcadores))) {
                    intent = Intent(this, MainActivity::class.java)
                    intent.action = Intent.ACTION_VIEW
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra(KEY_OPEN_MARCADORES_SC, 3)
                    val siLU = ShortcutInfo.Builder(this, "dynamic_shortcut_marc")
                        .setShortLabel(tools.nombre!!)
                        .setLongLabel(tools.nombre!!)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_marcadores_sc))
                        .setIntent(intent)
                        .build()
                    shortInfoList.add(siLU)
                }

                //Create SC Control de cifras
                if (tools.nombre!!.contains(getString(R.string.cifras))) {
                    intent = Intent(this, MainActivity::class.java)
                    intent.action = Intent.ACTION_VIEW
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra(KEY_OPEN_CIFRAS_SC, 4)
                    val siLU = ShortcutInfo.Builder(this, "dynamic_shortcut_cifras")
                        .setShortLabel(tools.nombre!!)
                        .setLongLabel(tools.nombre!!)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_cifras_sc))
                        .setIntent(intent)
                        .build()
                    shortInfoList.add(siLU)
                }
            }
            // Replaces the published dynamic shortcuts with this list; when nothing matched, an
            // empty list is published and the next launch tries again because the count is still
            // zero.
            shortcutManager.setDynamicShortcuts(shortInfoList)
        } else {
            Log.i(TAG_SHORTCUTS, "There are shortcuts published")
        }
    }

    /**
     * Maps a social-network icon id to its vector drawable; any other id returns null, which
     * leaves the button without an image.
     */
    private fun getIconById(idIcon: Int): VectorDrawableCompat? {
        var draw: VectorDrawableCompat? = null
        when (idIcon) {
            RM_ICON_FB -> draw = VectorDrawableCompat.create(resources, R.drawable.ic_facebook, null)
            RM_ICON_TWITTER -> draw = VectorDrawableCompat.create(resources, R.drawable.ic_x, null)
            RM_ICON_INSTAGRAM -> draw = VectorDrawableCompat.create(resources, R.drawable.ic_instagram, null)
            RM_ICON_SPOTIFY -> draw = VectorDrawableCompat.create(resources, R.drawable.ic_spotify, null)
        }
        return draw
    }

    /**
     * The configured id is parsed with a default of 0, and 0 falls back to the module's first
     * section. For example, a config value of "12" gives portada 12, while a missing or
     * non-numeric value gives the first section id for MODULE_TR.
     */
    private fun getIdPortadaPrincipal(idModulo: Int): Int {
        if (dbm == null)
            dbm = Utils.getDataManager(context)
        var idPortada = 0
        when (idModulo) {
            MODULE_TR -> idPortada = Utilities.coarseInt(dbm!!.getConfig("id_portada_tr"), 0)
        }
        if (idPortada == 0)
            idPortada = dbm!!.getFirstIdSeccion(idModulo)
        return idPortada
    }

    /**
     * Builds the preview URL from the url_periodico config plus today's date, then shows cached
     * bytes from the view model when they are younger than EXPIRY, and otherwise downloads the
     * image through Utilities.loadImage.
     */
    private fun getImpresaPreview() {
        val urlImpresaPreview = Utils.getDataManager(this).getConfig("url_periodico") + "?date=" + Utils.getDBDate()
        val vm = viewModel

        var reqTime: Long = 0
        // Reads the stored request time, or 0 when there is none, and writes back the same value.
        // With 0, the age is the whole epoch time, so the cached branch is skipped. A timestamp 30
        // minutes old gives 1,800,000 ms, which is under 3,600,000, so the cached bytes are used.
        if (vm!!.containsValue(KEY_PERIODICO_TST))
            reqTime = vm.retrieveValue(KEY_PERIODICO_TST) as Long
        vm.saveNewValue(KEY_PERIODICO_TST, reqTime)
        if (!Utilities.isNullorEmpty(urlImpresaPreview)) {
            if (vm.containsValue(KEY_PERIODICO) && System.currentTimeMillis() - reqTime < EXPIRY) {
                val bitmap: ByteArray?
                bitmap = vm.retrieveValue(KEY_PERIODICO) as ByteArray?
                vm.saveNewValue(KEY_PERIODICO, bitmap)
                // The cached bytes are decoded again on each call; the !! throws if a null value
                // is stored under KEY_PERIODICO.
                imageView_ei?.setImageBitmap(BitmapFactory.decodeByteArray(bitmap!!, 0, bitmap.size))
            } else
                Utilities.loadImage(imageView_ei, urlImpresaPreview, "0", 0, 0, false)
        }
    }

    private fun getParameter(uriDeepLink: String, param: String): String {
        val parameters = uriDeepLink.substring(uriDeepLink.indexOf("//") + 2).split("&".toRegex()).toTypedArray()
        var result = ""
        for (parameter in parameters) {
            if (parameter.contains(param)) {
                result = parameter
            }
        }
        return result.substring(result.indexOf("=") + 1)
    }

    /**
     * Adds the section id as an extra so onResume can look the section up again; both labels use
     * the section name, which must not be null.
     */
    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private fun getShortcutLMV_LU(intent: Intent, seccion: Seccion, id: String, drawable: Int): ShortcutInfo {
        intent.putExtra(KEY_ID_SECCION_SC, seccion.id)

        return ShortcutInfo.Builder(this, id)
            .setShortLabel(seccion.nombre!!)
            .setLongLabel(seccion.nombre!!)
            .setIcon(Icon.createWithResource(this, drawable))
            .setIntent(intent)
            .build()
    }

    private fun getUrlFromDeepLink(uriDeepLink: String): String {
        var url = ""
        try {
            if (uriDeepLink.contains("url=")) {
                val fullUrl = uriDeepLink.substring(uriDeepLink.indexOf("url"))
                url = "?" + fullUrl
            } else if (uriDeepLink.contains("www.")) {
                url = if (uriDeepLink.contains("&")) {
                    val productId = uriDeepLink.substring(0, uriDeepLink.indexOf("&"))
                    "?url=https:$productId"
                } else {
                    "?url=https:$uriDeepLink"
                }
            } else
                url = "?url=https:$uriDeepLink"
        } catch (e: Exception) {
            Log.e(TAG, "Exception: " + e.message)
        }

        return url
    }

    /**
     * Picks the website string resource whose domain appears in the link; unknown domains fall
     * back to the same resource as the third case.
     */
    private fun getWebSite(deeplink: String): String {
        return when {
            deeplink.contains("elnorte.com") -> resources.getString(R.string.websiteElNorte)
            deeplink.contains("mural.com") -> resources.getString(R.string.websiteMural)
            deeplink.contains("reforma.com") -> resources.getString(R.string.websiteReforma)
            else -> resources.getString(R.string.websiteReforma)
        }
    }

    /**
     * popBackStack with flag 0 keeps the primary entry, then setMainView at LEVEL_HOME_PRIMARY
     * pops it inclusively and adds a fresh portada, so the stack ends with only the new front
     * page. The stat is sent only when the section carries an InfoStats id.
     */
    private fun goHome(idSeccion: Int, feedUrl: String?) {
        tvHeaderTitle?.visibility = View.GONE
        tvHeaderTitle?.text = ""
        ivHeaderTitle?.visibility = View.VISIBLE
        val fm = supportFragmentManager
        fm.popBackStack(LEVEL_HOME_PRIMARY, 0)
        setMainView(PortadaFragment.getInstance(idSeccion, feedUrl, true), LEVEL_HOME_PRIMARY)
        val sec = dbm?.getSeccion(idSeccion)
        if (sec?.iS3IdFp != null) {
            val module = Utils.getModulo(context, "Principal")
            InfoStats3.sendInfoStat(context!!, module!!, sec.iS3IdFp, sec.iS3FechaPub, sec.isLibre, null)
        }
    }

    /**
     * Must run after setContentView and setUpListeners. The "lastopen" time stored here is what
     * onResume compares with the refresh period when it decides how soon the timer first fires.
     */
    private fun init() {
        //Configs
        dbm = Utils.getDataManager(context)
        dbm?.saveConfig("lastopen", System.currentTimeMillis().toString(), true)
        // These views are written to companion fields, so static helpers such as showHeaderTitle
        // and closeRightDrawer act on the layout of the most recently created activity.
        drawerLayout = findViewById(R.id.drawer)
        tvHeaderTitle = findViewById(R.id.tv_toolbar_title)
        ivHeaderTitle = findViewById(R.id.iv_header_title)
        drawerLayout?.addDrawerListener(drawerListener!!)
        imageView_ei = findViewById(R.id.MenuSecciones_img_impresa)
        imageView_ei?.setOnClickListener(onClickListener_EI)
        txtBusqueda = findViewById(R.id.etBusqueda)
        findViewById<View>(R.id.rlAccount).setOnClickListener(this)

        txtBusqueda?.setOnEditorActionListener(searchEditorActionListener)
        //RedesSociales
        buildRedesSociales()
    }

    /**
     * Acts only when the launch intent carries the figures shortcut value 4. The XML download is
     * synchronous, so it runs on the IO dispatcher, and the stored list is opened back on the main
     * thread.
     */
    private fun loadCifrasData() {
        val extras = intent.extras
        if (extras != null) {
            if (extras.getInt(KEY_OPEN_CIFRAS_SC) == 4) {
                CoroutineScope(Dispatchers.IO).launch {
                    if (dbm == null)
                        dbm = Utils.getDataManager(context)

                    val controlCifras = ArrayList<CControl>()
                    Net.downloadSyncXML(dbm!!.getConfig("url_controlcifrasv21"), Xml.Encoding.UTF_8, CtrlCifrasContentHandler(controlCifras))
                    Utils.setCtrlCifras(context, controlCifras)

                    withContext(Dispatchers.Main) {
                        MenuToolsAdapter.openCifras()
                    }
                }
            }
        }
    }

    /**
     * The first call creates the adapter and attaches the group and child listeners; later calls
     * only swap in the new list and the current portada. Both paths expand every group, so
     * categories always show their sections.
     */
    private fun loadLeftMenu() {
        if (dbm == null)
            dbm = Utils.getDataManager(context)
        lstCateg = dbm?.getListCategoriaSeccionLite(currentModule, -1)
        val cCat = lstCateg
        if (cCat != null) {
            val expCategorias = findViewById<ExpandableListView>(R.id.Menunews_elv_secciones)

            if (leftMenuAdapter == null) {
                leftMenuAdapter = LeftMenuAdapter(cCat, currentPortada, applicationContext)
                expCategorias.setOnGroupClickListener(ogcListener)
                expCategorias.setOnChildClickListener(occListener)
                expCategorias.setAdapter(leftMenuAdapter)
                val groups: Int = expCategorias.expandableListAdapter.groupCount
                for (i in 0 until groups) {
                    expCategorias.expandGroup(i)
                }
            } else {
                leftMenuAdapter?.swapData(cCat, currentPortada, this)
                val groups: Int = expCategorias.expandableListAdapter.groupCount
                for (i in 0 until groups) {
                    expCategorias.expandGroup(i)
                }
            }
        } else
            Log.e(TAG, "Category list for menu is empty!.")
    }

    /**
     * The portada fragment is added only when there is no saved state, because after recreation
     * the fragment manager restores the stack itself. onBackPressed also calls this with null to
     * rebuild the front page. The menu and the header are refreshed in every case.
     */
    private fun loadPortada(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            if (dbm == null)
                dbm = Utils.getDataManager(context)
            val idPortada = getIdPortadaPrincipal(currentModule)
            val cSec = dbm!!.getSeccionLite(idPortada)
            if (cSec != null) {
                val id = cSec.id
                val feedUrl = cSec.feedUrl
                //Load Portada
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                ft.replace(R.id.Main_frg_Center, PortadaFragment.getInstance(id, feedUrl, true), LEVEL_HOME_PRIMARY)
                ft.addToBackStack(LEVEL_HOME_PRIMARY)
                // commitAllowingStateLoss avoids an IllegalStateException when this runs after the
                // state has been saved, at the cost of possibly losing this transaction.
                ft.commitAllowingStateLoss()
                currentPortada = cSec.id
                portadaFeedUrl = cSec.feedUrl

                val sec = dbm?.getSeccion(idPortada)
                if (sec != null) {
                    if (sec.iS3IdFp != null) {
                        val modulePortada = Utils.getModulo(this.context, "Principal")
                        InfoStats3.sendInfoStat(context!!, modulePortada!!, sec.iS3IdFp, sec.iS3FechaPub, sec.isLibre, null)
                    }
                }
            } else
                Log.e(TAG, "loadPortadaPrincipal(): portada not found for ids $idPortada | $currentModule")
        }
        loadLeftMenu()
        // After recreation, a tool keeps its stored title; otherwise the section title is shown
        // unless the front page is active, in which case the header is left as it is.
        if (isTool)
            showHeaderTitle(false, toolTitle, true)
        else
            showHeaderTitle(isPortada, seccionTitle, false)
    }

    /**
     * Shows the section title in the header and stacks the section above the primary front page at
     * LEVEL_HOME_SECONDARY.
     */
    private fun loadPortadaSection(idSeccion: Int, feedUrl: String?) {
        tvHeaderTitle?.text = seccionTitle
        ivHeaderTitle?.visibility = View.GONE
        tvHeaderTitle?.visibility = View.VISIBLE
        setMainView(PortadaFragment.getInstance(idSeccion, feedUrl, true), LEVEL_HOME_SECONDARY)
    }

    /**
     * Builds the tools list from the menu options and wires the two header buttons. The tools
     * button is hidden whenever the layout contains fr_right_menu. Finally, the account label is
     * refreshed.
     */
    private fun loadRightMenu() {
        if (dbm == null)
            dbm = Utils.getDataManager(context)
        val opcMenu = dbm!!.getOpcionesMenu()
        findViewById<ImageView>(R.id.Header_btn_news).setOnClickListener(onClickListener_headerBtnNews)
        val rlRightMenu = findViewById<FrameLayout>(R.id.fr_right_menu)
        val rvRight = findViewById<RecyclerView>(R.id.rv_menu_options)
        rvRight.layoutManager = LinearLayoutManager(this)

        val rtMenu = MenuToolsAdapter(opcMenu, context!!)
        rvRight.adapter = rtMenu

        val rightImg = findViewById<ImageView>(R.id.Header_btn_tools)
        rightImg.setOnClickListener(onClickListener_headerBtnTools)

        if (rlRightMenu != null)
            rightImg.visibility = View.GONE

        btnSearch = findViewById(R.id.lytBarraBusqueda)
        btnSearch?.setOnClickListener(this)
        updateStatusKey(this)
    }

    /**
     * Reads the query before clearing the box, opens SearchFragment at tool level and sets the
     * header to the search title. In portrait, the end drawer is toggled after setMainView has
     * already asked it to close.
     */
    private fun openSearch() {
        val query = txtBusqueda!!.text.toString()
        setMainView(SearchFragment.newInstance(query), LEVEL_HOME_TOOL)
        txtBusqueda?.setText("")

        showHeaderTitle(false, "Buscar", true)

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (drawerLayout != null) {
                if (drawerLayout!!.isDrawerOpen(GravityCompat.END))
                    drawerLayout!!.closeDrawer(GravityCompat.END)
                else
                    drawerLayout!!.openDrawer(GravityCompat.END)
            }
        }
    }

    /**
     * The !! throws when the shortcut lookup finds no section; onResume catches and logs that.
     * isPortada, currentPortada and the title are updated before the scheme check, even when the
     * feed only opens a web page.
     */
    private fun openSection(seccionLite: SeccionLite?) {
        isEI = false
        val idSeccion = seccionLite!!.id
        isPortada = idSeccion == getIdPortadaPrincipal(currentModule)
        seccionTitle = seccionLite.name
        currentPortada = idSeccion
        val feedUrl = if (seccionLite.feedUrl != null) seccionLite.feedUrl else ""

        // Feed URLs can carry internal schemes: the printed-edition scheme opens that edition at
        // the "seccion" query value, and the browser scheme, matched case-insensitively, opens a
        // web view with the "source" and "titulo" values. Any other feed loads as a normal
        // portada.
        if (feedUrl!!.startsWith("gr://edimpresa")) {
            openEdicionImpresa(true, Utilities.getQueryString(feedUrl, "seccion"))
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://navegador")) {
            val url = Utilities.getQueryString(feedUrl, "source")
            WebviewActivity.openWeb(url!!, this, Utilities.getQueryString(feedUrl, "titulo"), true)
        } else {
            if (isPortada)
                goHome(idSeccion, seccionLite.feedUrl)
            else
                loadPortadaSection(idSeccion, seccionLite.feedUrl)
        }
    }

    /**
     * Builds the poll URL with the plaza from config, and when the XML callback fires it shows the
     * dialog whatever the success flag, possibly with an empty list. Poll ids are reported to the
     * DataManager only when at least one question was parsed.
     */
    private fun openSondeos(idSondeo: String?) {
        val sondeosTmp = ArrayList<SondeoPregunta>()
        val sondeosUrl = Utils.getDataManager(this).getConfig("url_sondeosconsulta")
        val sURL = sondeosUrl + ("?idAplicacion=2&idPlaza=" + dbm!!.getConfig("pn_idplaza"))
        Net.downloadXML(sURL, Xml.Encoding.UTF_8, SondeosContentHandler(sondeosTmp), object : DownloadListener {
            override fun onImagesReady() {

            }

            override fun onXMLReady(success: Boolean) {
                val sondeosN = SondeosDialogo.newInstance(sondeosTmp, idSondeo)
                sondeosN.show(supportFragmentManager, "Sondeos")
                if (sondeosTmp.size > 0) {
                    val dm = Utils.getDataManager(this@MainActivity)
                    dm.updateSondeos(this@MainActivity, getSondeosIDs(sondeosTmp))
                }
            }
        })
    }

    /**
     * Passes the URL and title to the web fragment as string arguments, then shows it at tool
     * level through the companion helper.
     */
    private fun openWebFragment(url: String, titulo: String) {
        val cwwf = Utils.bundleString(CustomWebViewFragment(), "url", url, "titulo", titulo)
        setMainFragment(cwwf, LEVEL_HOME_TOOL)
    }

    /**
     * Must run before loadPortada, which reads isTool, toolTitle, isPortada and seccionTitle to
     * rebuild the header. The keys match onSaveInstanceState.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            currentPortada = savedInstanceState.getInt(KEY_CURR_PORTADA)
            seccionTitle = savedInstanceState.getString(KEY_CURR_TITLE)
            isPortada = savedInstanceState.getBoolean(KEY_IS_PORTADA)
            isTool = savedInstanceState.getBoolean(KEY_IS_TOOL)
            isEI = savedInstanceState.getBoolean(KEY_IS_EI)
            toolTitle = savedInstanceState.getString(KEY_TOOL_TITLE)
            isToolDetail = savedInstanceState.getBoolean(KEY_IS_TOOL_DETAIL)
            portadaFeedUrl = savedInstanceState.getString(KEY_PORTADA_URL_FEED)
        }
    }

    /**
     * Routes every center-screen change. Each level first pops to a named entry, then adds the new
     * fragment under its level name. For example, with the stack [homePrimary, homeSecondary,
     * homeTertiary], a new tool finds homeSecondary at index 1, pops back to it keeping it and
     * ends as [homePrimary, homeSecondary, newTool]. An unknown level, such as the "" from
     * loadPortadaOpinion, pops nothing, leaves the flags as they are and adds an unnamed entry.
     */
    private fun setMainView(fr: Fragment?, viewLevel: String) {
        try {
            if (fr != null) {
                var backStackToPop: String? = null
                // 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the primary level removes its
                // own old entry; 0 keeps the named entry and removes only what is above it.
                var popFlag = 1
                when (viewLevel) {
                    LEVEL_HOME_PRIMARY -> {
                        backStackToPop = LEVEL_HOME_PRIMARY
                        isPortada = true
                        isTool = false
                        isToolDetail = false
                        isEI = false
                    }
                    LEVEL_HOME_SECONDARY -> {
                        popFlag = 0
                        backStackToPop = LEVEL_HOME_PRIMARY
                        isPortada = false
                        isTool = false
                        isToolDetail = false
                    }
                    LEVEL_HOME_TOOL -> {
                        popFlag = 0
                        // A tool is stacked above a secondary section only when entry 1 is that
                        // section; otherwise it goes directly above the front page.
                        backStackToPop = if (supportFragmentManager.backStackEntryCount > 1 && LEVEL_HOME_SECONDARY == supportFragmentManager.getBackStackEntryAt(1).name)
                            LEVEL_HOME_SECONDARY
                        else
                            LEVEL_HOME_PRIMARY

                        closeRightDrawer()
                        isTool = true
                        isToolDetail = false
                    }
                    // A detail replaces only what sits above the tool entry and leaves isTool
                    // unchanged, so back returns to the tool.
                    LEVEL_HOME_TOOL_DETAIL -> {
                        popFlag = 0
                        backStackToPop = LEVEL_HOME_TOOL
                        isToolDetail = true
                    }
                }
                if (backStackToPop != null) {
                    // popBackStack is asynchronous, but it is queued before the transaction below,
                    // so the pop runs first.
                    supportFragmentManager.popBackStack(backStackToPop, popFlag)
                }
                val fm = supportFragmentManager
                val ft = fm.beginTransaction()
                // Fragments are added without a tag; the levels are identified only by back stack
                // entry names.
                ft.replace(R.id.Main_frg_Center, fr, null)
                ft.addToBackStack(
                    if (viewLevel == LEVEL_HOME_PRIMARY ||
                        viewLevel == LEVEL_HOME_SECONDARY ||
                        viewLevel == LEVEL_HOME_TOOL ||
                        viewLevel == LEVEL_HOME_TOOL_DETAIL) viewLevel else null
                )
                ft.commitAllowingStateLoss()
            }
        } catch (e: IllegalStateException) {
            Log.e(TAG, "ISE setting main view " + e.message)
        }
    }

    private fun setUpListeners() {

        // The drawer callbacks only log.
        drawerListener = object : DrawerLayout.DrawerListener {
            override fun onDrawerClosed(drawerView: View) {
                Log.i(TAG, "onDrawerClosed()")
            }

            override fun onDrawerOpened(drawerView: View) {
                Log.i(TAG, "onDrawerOpened()")
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                Log.i(TAG, "onDrawerSlide()")
            }

            override fun onDrawerStateChanged(newState: Int) {
                Log.i(TAG, "onDrawerStateChanged()")
            }
        }

        onClickListener_headerBtnNews = View.OnClickListener {
            if (drawerLayout != null) {
                if (drawerLayout!!.isDrawerOpen(GravityCompat.START))
                    drawerLayout!!.closeDrawer(GravityCompat.START)
                else
                    drawerLayout!!.openDrawer(GravityCompat.START)
            }
        }

        onClickListener_headerBtnTools = View.OnClickListener {
            if (drawerLayout != null) {
                if (drawerLayout!!.isDrawerOpen(GravityCompat.END))
                    drawerLayout!!.closeDrawer(GravityCompat.END)
                else
                    drawerLayout!!.openDrawer(GravityCompat.END)
            }
        }

        // Asks the adapter to select the group with no child position and closes the drawer only
        // when it returns an item. Returning false lets the list still expand or collapse the
        // group.
        ogcListener = ExpandableListView.OnGroupClickListener { _, _, groupPosition, _ ->
            val octp = leftMenuAdapter!!.selectItem(groupPosition, ExpandableListView.NO_ID.toInt())

            if (octp != null) {
                drawerLayout?.closeDrawer(GravityCompat.START)
            }
            false
        }

        // A child click that resolves to a section closes the drawer and opens the section; false
        // leaves the default click handling in place.
        occListener = ExpandableListView.OnChildClickListener { _, _, groupPosition, childPosition, _ ->
            val cSeccion = leftMenuAdapter?.selectItem(groupPosition, childPosition)
            if (cSeccion != null) {
                drawerLayout?.closeDrawer(GravityCompat.START)
                openSection(cSeccion)
            }
            false
        }

        // Has the same effect as openEdicionImpresa(false, null), showing the edition without a
        // section preselected.
        onClickListener_EI = View.OnClickListener {
            setMainView(EdicionImpresaFragment.newInstance(false, null), LEVEL_HOME_SECONDARY)

            tvHeaderTitle?.visibility = View.GONE
            tvHeaderTitle?.text = ""
            ivHeaderTitle?.visibility = View.VISIBLE

            isEI = true
            closeOrOpenLeftDrawer()
        }

        // Reads back the RedSocial stored in the button tag. When inApp is 1, the URL opens in the
        // in-app web view; otherwise each known icon id tries the network's app and falls back to
        // the web URL.
        oclRedesSociales = View.OnClickListener { v ->
            val red = v.tag as RedSocial
            if (red.inApp == 1) {
                WebviewActivity.openWeb(red.url!!, this, red.nombre, true)
            } else {
                val url = red.url
                val appUrl = red.packageApp
                when (red.idIcon) {
                    // getApplicationInfo throws NameNotFoundException when the package is absent,
                    // which sends the user to the web URL instead.
                    RM_ICON_FB -> try {
                        packageManager.getApplicationInfo("com.facebook.katana", 0)
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "Aplicación Facebook no instalada, abre url de red social.")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }

                    // The web URL is opened only when the package lookup throws
                    // NameNotFoundException.
                    RM_ICON_TWITTER -> try {
                        packageManager.getApplicationInfo("com.twitter.android", 0)
                    } catch (e: PackageManager.NameNotFoundException) {
                        Log.e(TAG, "Aplicación Twitter no instalada, abre url de red social.")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }

                    // setPackage limits the intent to that app, so ActivityNotFoundException means
                    // it is not installed and the web URL is used.
                    RM_ICON_INSTAGRAM -> try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)).setPackage("com.instagram.android"))
                    } catch (e: ActivityNotFoundException) {
                        Log.e(TAG, "Aplicación Instagram no instalada, abre url de red social.")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }

                    // Any exception while starting the app link falls back to the web URL.
                    RM_ICON_SPOTIFY -> try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
                    } catch (e: Exception) {
                        Log.e(TAG, "Aplicación Spotify no instalada, abre url de red social.")
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }

                    else -> {
                        Log.e(TAG, "Id Aplicación no válido.")
                    }
                }
            }
        }

        // The IME search action with non-empty text opens the search and consumes the event. Every
        // other case is decided by detectEnterOrSearch on the key event, which either opens the
        // search or lets the event pass.
        searchEditorActionListener = TextView.OnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (!Utilities.isNullorEmpty(txtBusqueda!!.text.toString())) {
                    openSearch()
                    return@OnEditorActionListener true
                }
            }
            if (!Utils.detectEnterOrSearch(event))
                return@OnEditorActionListener false
            openSearch()
            true
        }
    }

    /**
     * Snackbar.make with time 0 means LENGTH_LONG; showCustom centers the text inside the
     * snackbar.
     */
    private fun showSnackBar(message: String, time: Int, showCustom: Boolean) {
        snackbar = Snackbar.make(findViewById<View>(R.id.main_content), message, time)
        if (showCustom) {
            val snackbarView = snackbar?.view
            val textView = snackbarView?.findViewById<View>(R.id.snackbar_text)
            textView?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        snackbar?.show()
    }

    /**
     * Only one timer exists at a time, held in the companion. Each task keeps the toString of the
     * timer it was scheduled on and cancels itself once the instance is gone or the timer has been
     * replaced or cleared, so it stops when the timer is reset.
     */
    private fun startTimer(executeNow: Boolean) {
        if (timer == null) {
            timer = Timer()
            timer!!.scheduleAtFixedRate(
                object : TimerTask() {
                    val signature = timer?.toString()

                    override fun run() {
                        if (getInstance() != null && timer != null && signature != null && signature.equals(timer.toString(), true)) {
                            Utils.updateContent(getInstance())
                        } else {
                            cancel()
                        }
                    }
                },
                if (executeNow) 10000L else period, period
            )
        }
    }

    /**
     * Starts from the signed-out label and colour; userType 3 and 1 both switch to the disconnect
     * label, each with its own colour, and any other non-zero type keeps the defaults.
     */
    private fun updateStatusKey(context: Context) {
        val credentials = Cierre.getCredentials(context)

        var textKey = R.string.iniciar_sesion
        var colorTxt = R.color.account_offline

        if (credentials.userType != 0) {
            when (credentials.userType) {
                3 -> {
                    textKey = R.string.desconectar_sesion
                    colorTxt = R.color.account_registered
                }
                1 -> {
                    textKey = R.string.desconectar_sesion
                    colorTxt = R.color.account_online
                }
            }
        }

        val tvAccount = findViewById<TextView>(R.id.tvAccount)
        tvAccount.text = getString(textKey)

        val ivAccount = findViewById<ImageView>(R.id.ivAccount)
        ivAccount.setColorFilter(ContextCompat.getColor(context, colorTxt))
    }

    override fun getCloseBehavior(): CloseBehavior = CloseBehavior.build(2)

    /**
     * Null or empty feeds are ignored. The empty level name makes setMainView skip popping and
     * flag changes, so the opinion page is stacked on top of whatever is showing.
     */
    fun loadPortadaOpinion(idPortada: Int, feedUrl: String?, flag: Boolean) {
        if (!Utilities.isNullorEmpty(feedUrl)) {
            val f = PortadaOpinionFragment.newInstance(idPortada, feedUrl!!)
            setMainView(f, "")
        }
    }

    /**
     * Share and FBHelper see the result before the parent activity does.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Open drawers close first, end before start. Then a tool or detail is popped, a non-portada
     * section is replaced by a rebuilt front page, and on the front page the activity finishes.
     */
    override fun onBackPressed() {
        if (drawerLayout != null) {
            if (drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
                drawerLayout!!.closeDrawer(GravityCompat.END)
                return
            }

            if (drawerLayout!!.isDrawerOpen(GravityCompat.START)) {
                drawerLayout!!.closeDrawer(GravityCompat.START)
                return
            }
        }

        if (isTool) {
            // The parent pops the top back stack entry, which is the tool or its detail, before
            // the flags are adjusted.
            super.onBackPressed()
            if (isToolDetail) {
                isToolDetail = false
            } else {
                isTool = false

                if (isPortada || isEI) {
                    tvHeaderTitle?.visibility = View.GONE
                    tvHeaderTitle?.text = ""
                    ivHeaderTitle?.visibility = View.VISIBLE
                } else
                    tvHeaderTitle?.text = seccionTitle
            }
        } else {
            if (!isPortada) {
                // A null name with the inclusive flag empties the whole back stack before
                // loadPortada(null) adds a fresh front page.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                loadPortada(null)

                tvHeaderTitle?.visibility = View.GONE
                tvHeaderTitle?.text = ""
                ivHeaderTitle?.visibility = View.VISIBLE

                isPortada = true
                isEI = false
            } else
                finish()
        }
    }

    /**
     * The account row closes any open account dialog, then opens the subscriber services page when
     * an account exists or the access options page otherwise; the !! on the paths throws if the
     * page paths are not set.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.rlAccount -> {
                CierreApp.closeWebviewCierreDialog()
                mSubTrialDialog = if (CierreApp.hasGrAccount(this)) {
                    Log.i(TAG, "Cierre | loadServiciosSubscriptor()")
                    CierreApp.showCierreDialog(this, Cierre.pathServiciosSubscriptor!!, false, true, false)
                } else {
                    Log.i(TAG, "Cierre | loadServiciosAccesoOpciones()")
                    CierreApp.showCierreDialog(this, Cierre.pathAccesoOpciones!!, false, false, false)
                }
            }
            R.id.lytBarraBusqueda -> openSearch()
        }
    }

    /**
     * The order matters: views need setContentView, getImpresaPreview needs the view model, init
     * needs the listeners, and loadPortada needs restored flags, dbm and the refresh period.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = applicationContext

        setContentView(R.layout.activity_main)

        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]

        restoreData(savedInstanceState)

        setUpListeners()

        init()

        loadRightMenu()

        getImpresaPreview()

        val extras = intent.extras
        if (extras != null) {
            fromSplash = extras.getBoolean(KEY_SPLASH)
            extras.remove(KEY_SPLASH)
        }

        val refresTime = Utils.getDataManager(getInstance()).getConfig("refresh_time")
        // The config gives minutes, and non-numeric values fall back to 10. For example, "5" gives
        // 5 × GI.MINUTE_MILISECONDS. startTimer and onResume use this period.
        period = ((if (Utilities.isNumeric(refresTime)) refresTime!!.toInt() else 10) * GI.MINUTE_MILISECONDS).toLong()

        loadPortada(savedInstanceState)
        createDynamicShortcut()
        /* Cierre */

        Cierre.recuperarDatosAcceso(context!!)
    }

    /**
     * Refreshes the account label and closes the account dialog opened from onClick, if one is
     * open.
     */
    override fun onCredentialsUpdated() {
        updateStatusKey(applicationContext)
        mSubTrialDialog?.dismiss()
    }

    override fun onDownloadNewsFinish() {
        Log.i(TAG, "onDownloadedNewsFinish")
    }

    override fun onImagesReady() {

    }

    /**
     * A deep link takes priority over extras. Intent data and each handled extra are removed from
     * the intent, so the same route does not run again on a later resume. All routing sits inside
     * one try block that only logs failures.
     */
    override fun onResume() {

        val extras = intent.extras
        val deepLink = intent.data
        if (deepLink != null) {
            Log.i(TAG, "Article from deep link")
            intent.data = null
        }
        try {
            if (extras != null && deepLink == null) {
                if (extras.getBoolean("intentPn")) {
                    CierreApp.validarAccesoAsync(applicationContext, false)
                    val isBookMarked = extras.getBoolean("saveArt")
                    val action = extras.getInt("action")
                    val idType = extras.getInt("typeArt")
                    val CtrlSondeo = extras.getInt("sondeo")
                    val idSeccion = Utilities.coarseInt(extras.getString("idSec"), 0)
                    val idArticulo = extras.getString("idArtlaunchPlaybackService")
                    extras.getString("notifText")
                    val notifExternalUrl = extras.getString("notifExternalUrl")
                    val idSondeo = extras.getString("idSondeo")
                    val au = extras.getParcelable<Audio>("audio")

                    // The settings action does nothing. Any other action goes, in order, to an
                    // external URL, then audio, then a poll, and otherwise opens an article built
                    // from the extras.
                    when (action) {
                        ACTION_PN_SETTINGS -> {
                        }
                        else -> if (!Utilities.isNullorEmpty(notifExternalUrl)) {
                            WebviewActivity.openWeb(notifExternalUrl!!, this, "", true)
                        } else if (au != null) {
                            // Audio starts the playback service only while online; offline, a long
                            // snackbar is shown instead.
                            if (Connectivity.isOnline(applicationContext)) {
                                InfoStats3.sendInfoStat(this, "47", "DesarrolloMovil_407", null, true, null)
                                startService(PlaybackService.getIntent(this, au, true))
                            } else
                                showSnackBar(resources.getString(R.string.entitlements_pubId), 0, true)
                        } else if (CtrlSondeo == 0 && idSondeo != null && idSondeo != "0") {
                            openSondeos(idSondeo)
                        } else {
                            val cArt = ArticuloParcial()
                            cArt.save = isBookMarked

                            // The !! throws when the article id extra is missing; the surrounding
                            // catch logs it.
                            val url = Utils.buildArticleUrl(this, idType, idArticulo!!, "")
                            cArt.urlArticulo = url
                            Utils.open(this, cArt, null, idSeccion)
                        }
                    }
                    // The push flag is removed so the notification is handled once, then the app
                    // data is reloaded.
                    intent.removeExtra("intentPn")
                    SplashActivity.reloadAppData(this)
                } else if (extras.getInt(KEY_OPEN_LMV_SC) == 1) {
                    Log.i(TAG, "Loading LMV from shortcut!")
                    intent.removeExtra(KEY_OPEN_LMV_SC)
                    val idSeccion = extras.getInt(KEY_ID_SECCION_SC)
                    val sec = Utils.getDataManager(context).getSeccionLite(idSeccion)
                    openSection(sec)
                } else if (extras.getInt(KEY_OPEN_LU_SC) == 2) {
                    Log.i(TAG, "Loading LU from shortcut!")
                    intent.removeExtra(KEY_OPEN_LU_SC)
                    val idSeccion = extras.getInt(KEY_ID_SECCION_SC)
                    val sec = Utils.getDataManager(context).getSeccionLite(idSeccion)
                    openSection(sec)
                } else if (extras.getInt(KEY_OPEN_MARCADORES_SC) == 3) {
                    Log.i(TAG, "Loading Marcadores from shortcut!")
                    intent.removeExtra(KEY_OPEN_MARCADORES_SC)
                    MenuToolsAdapter.openMarcadores()
                } else if (extras.getInt(KEY_OPEN_CIFRAS_SC) == 4) {
                    Log.i(TAG, "Loading cifras from shortcut!")
                    // loadCifrasData checks intent.extras for the shortcut value itself, so the
                    // extra must be removed after this call; removing it first would stop the
                    // download.
                    loadCifrasData()
                    intent.removeExtra(KEY_OPEN_CIFRAS_SC)
                }
            } else if (deepLink != null) {
                CierreApp.validarAccesoAsync(applicationContext, false)
                val url: String?
                val cArt = ArticuloParcial()
                // Links with the app's own scheme open either the article URL from the "url" query
                // (type 0) or the article id from the "id" query (type -1). With neither, an
                // article without a URL is still passed to Utils.open. Other links use their path
                // plus query and the website picked from the domain.
                if (deepLink.toString().startsWith("cancha://")) {
                    Log.i(TAG, "uriDeepLink scheme plaza:// -> $deepLink")
                    if (deepLink.toString().contains("url")) {

                        url = Utilities.getQueryString(deepLink.toString(), "url")
                        Log.i(TAG, "Url Deeplink: $url")
                        val url2 = Utils.buildArticleUrl(this, 0, "", url!!)
                        cArt.urlArticulo = url2
                    } else {
                        val idArticulo = Utilities.getQueryString(deepLink.toString(), "id")
                        if (!Utilities.isNullorEmpty(idArticulo)) {
                            val url2 = Utils.buildArticleUrl(this, -1, "", idArticulo!!)
                            cArt.urlArticulo = url2
                        } else
                            Log.e(TAG, "No contiene url ni tampoco contiene id $deepLink")
                    }
                } else {
                    Log.i(TAG, "uriDeepLink: $deepLink")
                    val params = deepLink.path + if (deepLink.query != null) "?" + deepLink.query else ""
                    url = params
                    Log.i(TAG, "Url Deeplink: $url")
                    val dlSite = getWebSite(deepLink.toString())
                    val url2 = Utils.buildArticleUrl(this, 0, dlSite, url)
                    cArt.urlArticulo = url2
                }
                Utils.open(this, cArt, null, 0)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception message: " + e.message)
        }

        // executeNow is true when the launch came from the splash screen or more time than one
        // period has passed since the "lastopen" time stored in init. For example, with a 600,000
        // ms period, a resume 20 minutes after creation gives 1,200,000 ms, so the first refresh
        // runs after 10 seconds.
        val lastOpen = dbm!!.getConfig("lastopen")
        val reqTime = if (Utilities.isNumeric(lastOpen)) lastOpen!!.toLong() else System.currentTimeMillis()
        startTimer(!(!fromSplash && System.currentTimeMillis() - reqTime <= period))
        fromSplash = false

        updateStatusKey(applicationContext)

        super.onResume()
    }

    /**
     * Writes the same keys restoreData reads, so the navigation flags and titles survive
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURR_PORTADA, currentPortada)
        outState.putString(KEY_CURR_TITLE, seccionTitle)
        outState.putBoolean(KEY_IS_PORTADA, isPortada)
        outState.putBoolean(KEY_IS_TOOL, isTool)
        outState.putBoolean(KEY_IS_EI, isEI)
        outState.putString(KEY_TOOL_TITLE, toolTitle)
        outState.putBoolean(KEY_IS_TOOL_DETAIL, isToolDetail)
        outState.putString(KEY_PORTADA_URL_FEED, portadaFeedUrl)
    }

    override fun onXMLReady(success: Boolean) {

    }

    /**
     * Public counterpart of the printed-edition click listener; it stacks the edition at the
     * secondary level, shows the header image and toggles the start drawer.
     */
    fun openEdicionImpresa(cameFromScheme: Boolean, nombreSeccion: String?) {
        setMainView(EdicionImpresaFragment.newInstance(cameFromScheme, nombreSeccion), LEVEL_HOME_SECONDARY)

        tvHeaderTitle?.visibility = View.GONE
        tvHeaderTitle?.text = ""
        ivHeaderTitle?.visibility = View.VISIBLE

        isEI = true

        closeOrOpenLeftDrawer()
    }

    /**
     * Behaves exactly like the back button, including closing drawers first or finishing the
     * activity on the front page.
     */
    fun resetDetailPanel() {
        onBackPressed()
    }

    /**
     * The companion fields are static and outlive any one activity; each new activity overwrites
     * them in init and in its constructor.
     */
    companion object {
        val TAG: String = MainActivity::class.java.name

        /**
         * In milliseconds, compared with System.currentTimeMillis differences: 3,600,000 ms is one
         * hour.
         */
        private const val EXPIRY = 3600000

        const val KEY_SPLASH = "keySplash"
        const val KEY_DETAIL = "DETAIL"
        const val KEY_OPEN_LMV_SC = "open_lmv_sc"
        const val KEY_OPEN_LU_SC = "open_lu_sc"
        const val KEY_OPEN_CIFRAS_SC = "open_cifras_sc"
        const val KEY_OPEN_MARCADORES_SC = "open_marcadores_sc"
        /**
         * Extra that carries the section id from a shortcut into onResume.
         */
        const val KEY_ID_SECCION_SC = "idSeccion"
        const val TAG_SHORTCUTS = "SHORTCUTS"
        /**
         * Bundle keys shared by onSaveInstanceState and restoreData.
         */
        const val KEY_CURR_PORTADA = "key_curr_portada"
        const val KEY_CURR_TITLE = "key_curr_title"
        const val KEY_IS_PORTADA = "key_is_portada"
        const val KEY_IS_TOOL = "key_is_tool"
        const val KEY_IS_TOOL_DETAIL = "key_is_tool_detail"
        private const val KEY_TOOL_TITLE = "key_tool_title"
        const val KEY_IS_EI = "key_is_EI"
        const val KEY_PERIODICO = "DMN_periodico"
        const val KEY_PERIODICO_TST = "DMN_periodico_tst"
        const val KEY_PORTADA_URL_FEED = "key_portada_url_feed"

        /**
         * These strings are back stack entry names; setMainView pops by matching them, so changing
         * a value changes which entries are found.
         */
        const val LEVEL_HOME_PRIMARY = "homePrimary"
        const val LEVEL_HOME_SECONDARY = "homeSecondary"
        const val LEVEL_HOME_TOOL = "homeTertiary"
        const val LEVEL_HOME_TOOL_DETAIL = "homeTertiaryDetail"

        const val MODULE_TR = 1

        /**
         * Must equal the idIcon values stored for each RedSocial; getIconById and oclRedesSociales
         * switch on them.
         */
        private const val RM_ICON_FB = 1
        private const val RM_ICON_TWITTER = 2
        private const val RM_ICON_INSTAGRAM = 3
        private const val RM_ICON_SPOTIFY = 4

        const val ACTION_PDO = 4
        const val ACTION_PN_ARTICLE = 5
        const val ACTION_SAVE = 3
        const val ACTION_MMD = 6
        /**
         * The only action code compared in this class; it makes a push notification do nothing
         * besides reloading data.
         */
        const val ACTION_PN_SETTINGS = 7

        /**
         * Shared with the refresh tasks, which compare their saved signature with it on every run.
         */
        var timer: Timer? = null

        private var drawerLayout: DrawerLayout? = null
        private var tvHeaderTitle: TextView? = null
        private var ivHeaderTitle: ImageView? = null

        private var instance: MainActivity? = null
        private var isOffline: Boolean = false

        /**
         * Refresh period in milliseconds; 0 until onCreate computes it from config.
         */
        private var period: Long = 0

        /**
         * Close right drawer to show full content showed on main container.
         */
        fun closeRightDrawer() {
            // Safe to call before init: when there is no drawer, or the end drawer is closed,
            // nothing happens.
            if (drawerLayout != null && drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
                drawerLayout!!.closeDrawer(GravityCompat.END)
            }
        }

        /**
         * Returns the stored instance; when none is stored, it constructs a MainActivity, whose
         * init block stores it.
         */
        fun getInstance(): MainActivity? {
            if (instance == null)
                instance = MainActivity()
            return instance
        }

        fun isOffline(): Boolean {
            return isOffline
        }

        /**
         * Shows a fragment in the main container
         * @param fm fragment instance
         * @param viewLevel back stack level of the view
         */

        fun setMainFragment(fm: Fragment?, viewLevel: String) {
            // Goes through the instance's setMainView, so the level flags and back stack rules
            // apply to callers outside this class too.
            getInstance()?.setMainView(fm, viewLevel)
        }

        /**
         * Setting offline shows the header icon every time; clearing acts only when the flag is
         * currently set and hides the icon with INVISIBLE, which keeps its space in the layout.
         */
        fun setOffline(active: Boolean) {
            if (active) {
                MainActivity.isOffline = true
                if (getInstance() != null) {
                    val iv = getInstance()!!.findViewById<ImageView>(R.id.Header_img_offline)
                    iv?.visibility = View.VISIBLE
                }
            } else if (isOffline()) {
                MainActivity.isOffline = false
                if (getInstance() != null) {
                    val iv = getInstance()!!.findViewById<View>(R.id.Header_img_offline)
                    iv?.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Show specific header text
         */
        fun showHeaderTitle(isPortada: Boolean?, headerText: String?, isTool: Boolean) {
            if (!isPortada!!) {
                ivHeaderTitle?.visibility = View.GONE
                tvHeaderTitle?.visibility = View.VISIBLE
                tvHeaderTitle?.text = headerText
            }
            if (isTool)
                getInstance()?.toolTitle = headerText
        }

        fun showProgressBar() {
        }
    }

}
