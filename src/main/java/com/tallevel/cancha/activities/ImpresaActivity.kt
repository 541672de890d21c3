/*
 * Shows one section's pages by swapping fragments in a single frame, with a toolbar whose buttons
 * move between the section view, a thumbnail grid and a detail pager. open() places the section in
 * a static field, and onCreate passes it to the view model and then clears the field. From that
 * point the view model holds the section. All button clicks go through one listener, which hands
 * them to the detail pager while it is attached and otherwise acts on each button. Paywall status
 * callbacks and the current page decide which buttons are dimmed, and dimmed buttons ignore
 * clicks.
 */
package com.tallevel.cancha.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.ImpresaDetallePagerFragment
import com.tallevel.cancha.fragments.ImpresaSeccionFragment
import com.tallevel.cancha.fragments.ImpresaThumbsFragment
import com.tallevel.cancha.objects.ImpresaSeccion
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.ImpresaActivityViewModel
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CierreActivity
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.radaee.pdf.Global

class ImpresaActivity : CierreActivity() {
    /**
     * Keeps the current section across recreation; updateSectionPosition writes back into it, so a
     * recreated activity reopens on the last section shown.
     */
    private var impresaActivityViewModel: ImpresaActivityViewModel? = null
    /**
     * Working copy of the section, read by the click handler and the content status callback; set
     * from the view model in onCreate and replaced by updateSectionPosition.
     */
    private var mSeccion: ImpresaSeccion? = null
    /**
     * Index into mSeccion.paginas of the page now shown; starts at 0 and is also the page the
     * detail pager opens on.
     */
    private var mSeccionPage = 0
    private var mOnMenuVisibilityListener: ActionBar.OnMenuVisibilityListener? = null
    private var mOnOffsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null
    /**
     * Last visibility forwarded to the menu listener, so repeated offset events with the same
     * state are not forwarded again.
     */
    private var lastToolbarVisibility = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impresa)
        // Must run before mSeccion is read below, because the view model is what receives the
        // section passed to open().
        initViewModel()
        setupListeners()
        mSeccion = impresaActivityViewModel!!.impresaSeccion
        val toolbar = findViewById<Toolbar>(R.id.ei_toolbar_container)
        setSupportActionBar(toolbar)
        findViewById<View>(R.id.ei_toolbar_back_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_grid_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_detail_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_share_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_back_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_font_size_button)?.setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_list_button)?.setOnClickListener(oclMenu)
        // Sets the PDF library's globals on every create, before any fragment renders pages.
        initPDF()

        // On recreation the fragment manager restores the fragment that was shown, so the section
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) { //First, load the master fragment.
            loadFragment(
                ImpresaSeccionFragment.getInstance(mSeccion),
                "ImpresaSeccionFragment",
                false
            )
        }
    }

    /**
     * Passes the statically stored section to the factory, which is used only when no view model
     * exists yet. Clearing the static field afterwards drops its reference, so later recreations
     * depend on the view model alone.
     */
    private fun initViewModel() {
        val factory = ImpresaActivityViewModel.Factory(seccionData)
        impresaActivityViewModel = ViewModelProvider(this, factory).get(
            ImpresaActivityViewModel::class.java
        )
        seccionData = null
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
            .enableFragmentNotifications(TAG)
    }

    /**
     * Shared handler for every toolbar button wired in onCreate. Only a view whose alpha is
     * exactly 1 reacts, so buttons dimmed to .33 do nothing.
     */
    private var oclMenu: View.OnClickListener? =
        View.OnClickListener { view ->
            if (view.alpha == 1f) {
                val f =
                    supportFragmentManager.findFragmentByTag("ImpresaDetallePager")
                // While the detail pager is attached it handles every button itself. This includes
                // the detail toolbar's back, font size and list buttons, which have no case below.
                if (f is ImpresaDetallePagerFragment) {
                    f.execute(view.context, view.id)
                } else {
                    when (view.id) {
                        R.id.ei_toolbar_back_button -> finish()

                        R.id.ei_toolbar_grid_button -> {
                            val ctx = view.context
                            // The grid goes on the back stack so Back returns to the section view,
                            // and the toolbar is hidden while the thumbnails show.
                            loadFragment(
                                ImpresaThumbsFragment.getInstance(
                                    mSeccion!!.paginas,
                                    mSeccion!!.aspect
                                ),
                                "ImpresaThumbs",
                                true
                            )
                            hideToolbar()
                            // Throws if no module is found for this key, because of the non-null
                            // assertion. The stat sent carries the section's publication date, its
                            // free flag and its name.
                            val modulo = Utils.getModulo(ctx, "EIMosaico")!!
                            val idfp = Utils.getIdfp(ctx, "EIMosaico")
                            InfoStats3.sendInfoStat(
                                ctx, modulo, idfp, mSeccion!!.fechaPublicacion,
                                mSeccion!!.isLibre,
                                "&grcd2='" + "eiseccion" + ":" + mSeccion!!.nombre + "'"
                            )
                        }

                        R.id.ei_toolbar_detail_button -> {
                            // Resets the pager's shared position before creating it; the page
                            // opened comes from mSeccionPage. The pager is not put on the back
                            // stack, and onBackPressed handles leaving it.
                            ImpresaDetallePagerFragment.position = 0
                            loadFragment(
                                ImpresaDetallePagerFragment.getInstance(
                                    mSeccion,
                                    mSeccionPage
                                ),
                                "ImpresaDetallePager",
                                false
                            )
                        }

                        R.id.ei_toolbar_share_button -> {
                            val f_: Fragment? =
                                supportFragmentManager.findFragmentByTag("ImpresaSeccionFragment")
                            // Sharing is done through the section fragment's dialog; nothing
                            // happens if that fragment is not found under its tag.
                            if (f_ is ImpresaSeccionFragment) {
                                f_.createDialog()
                            }
                        }
                    }
                }
            }
        }

    private fun setupListeners() {
        mOnOffsetChangedListener =
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset: Int ->
                val visible = verticalOffset == 0
                if (mOnMenuVisibilityListener != null && (lastToolbarVisibility != visible)) {
                    lastToolbarVisibility = visible
                    mOnMenuVisibilityListener!!.onMenuVisibilityChanged(visible)
                }
            }
    }


    /**
     * Shows or hides the whole toolbar container; the section fragment shows its ad when the
     * toolbar is hidden and hides the ad when the toolbar shows.
     */
    fun showToolbar(show: Boolean) {
        findViewById<View>(R.id.ei_toolbar_container)
            ?.setVisibility(if (show) View.VISIBLE else View.GONE)
        val f = supportFragmentManager.findFragmentById(R.id.impresa_main_frame)
        if (f is ImpresaSeccionFragment) {
            f.showAd(!show)
        }
    }

    /**
     * Keeps mSeccion, the view model and mSeccionPage in step for a new section or page, then
     * refreshes the main toolbar.
     */
    fun updateSectionPosition(seccion: ImpresaSeccion, position: Int) {
        Log.i(
            TAG,
            "updateSectionPosition() seccion:$seccion, position:$position"
        )
        mSeccion = seccion
        if (impresaActivityViewModel != null) {
            impresaActivityViewModel!!.impresaSeccion = seccion
        }
        mSeccionPage = position
        setupMainToolbar(seccion, position)
    }

    private fun setupMainToolbar(section: ImpresaSeccion, sectionPage: Int) {
        val paginas = section.paginas
        // Indexes paginas directly, so sectionPage must be inside the list's range or this throws.
        val articulos =
            if (paginas != null && paginas[sectionPage] != null) paginas[sectionPage].articulos else null
        val hasArticles = !Utilities.isNullorEmptyList(articulos)
        findViewById<View>(R.id.ei_toolbar_container)?.visibility = View.VISIBLE
        findViewById<View>(R.id.ei_toolbar)?.visibility = View.VISIBLE
        findViewById<View>(R.id.ei_detail_toolbar)?.visibility = View.GONE

        // Detail is enabled only when the section's content is open and the current page has
        // articles. For example, open content with an empty articulos list gives .33.
        findViewById<View>(R.id.ei_toolbar_detail_button)?.alpha =
            if (isContentOpen(section.nombre!!) && hasArticles) 1f else .33f

        Log.i(
            TAG,
            "SetupMainToolbar() [" + section.nombre + "]page:" + sectionPage + ", hasArticles:" + hasArticles
        )
    }

    /**
     * Swaps the main toolbar for the detail toolbar inside the same container, the reverse of the
     * visibility settings in setupMainToolbar.
     */
    fun setupDetailToolbar() {
        findViewById<View>(R.id.ei_toolbar_container)?.visibility = View.VISIBLE
        findViewById<View>(R.id.ei_toolbar)?.visibility = View.GONE
        findViewById<View>(R.id.ei_detail_toolbar)?.visibility = View.VISIBLE
    }

    fun hideToolbar() {
        findViewById<View>(R.id.ei_toolbar_container)?.visibility = View.GONE
    }

    override fun onPause() {
        // The listener is removed here and added again in onResume, so offset events are handled
        // only while the activity is in the foreground.
        val mAppBarLayout = findViewById<AppBarLayout>(R.id.ei_appbar)
        mAppBarLayout?.removeOnOffsetChangedListener(mOnOffsetChangedListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val mAppBarLayout = findViewById<AppBarLayout>(R.id.ei_appbar)
        mAppBarLayout?.addOnOffsetChangedListener(mOnOffsetChangedListener)
    }

    /**
     * Replaces whatever is in the main frame. The tag serves both later findFragmentByTag lookups
     * and the back stack entry name. A null fragment throws at the assertion.
     */
    fun loadFragment(f: Fragment?, tag: String?, addToBackstack: Boolean) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.impresa_main_frame, f!!, tag)
        if (addToBackstack) transaction.addToBackStack(tag)
        transaction.commit()
    }

    override fun onBackPressed() {
        // The detail pager is loaded without a back stack entry, so Back is caught here to rebuild
        // the section fragment instead of leaving the activity.
        val f = supportFragmentManager.findFragmentById(R.id.impresa_main_frame)
        if (f is ImpresaDetallePagerFragment) {
            loadFragment(
                ImpresaSeccionFragment.getInstance(mSeccion),
                "ImpresaSeccionFragment",
                false
            )
        } else super.onBackPressed()
    }

    /**
     * Key and email are assigned before Init, and the view settings after default_config, so that
     * call cannot overwrite them.
     */
    fun initPDF() {
        Global.mKey = getString(R.string.radae)
        Global.mEmail = "mobile-admin@publisher.example"
        Global.Init(this)
        Global.g_readerview_bg_color = -0x1000000
        Global.default_config()
        Global.g_view_mode = 0
        Global.g_render_quality = 1
    }

    /**
     * Acts only for the section whose name equals contentId and which has pages. Grid and share
     * follow statusOpen alone, while detail also needs articles on the current page.
     */
    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        if (mSeccion != null && mSeccion!!.nombre != null
            && mSeccion!!.nombre == contentId
        ) {
            if (mSeccion!!.paginas != null
                && mSeccion!!.paginas!!.isNotEmpty()
            ) {
                val paginas = mSeccion?.paginas
                val articulos =
                    if (paginas != null && paginas[mSeccionPage] != null) paginas[mSeccionPage].articulos else null
                val hasArticles = !Utilities.isNullorEmptyList(articulos)
                val alpha = if (statusOpen) 1f else .33f
                findViewById<View>(R.id.ei_toolbar_grid_button)?.alpha = alpha
                findViewById<View>(R.id.ei_toolbar_detail_button)?.alpha =
                    if (statusOpen && hasArticles) 1f else .33f
                findViewById<View>(R.id.ei_toolbar_share_button)?.alpha = alpha
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes the result to Share and FBHelper before the base class, so their pending flows
        // can finish.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Static hand-off slot between open() and the next onCreate; it is not part of the intent
         * and is cleared once the view model holds the section.
         */
        private var seccionData: ImpresaSeccion? = null
        const val TAG = "ImpresaPaginaActivity"

        @JvmStatic
        fun open(ctx: Context, seccion: ImpresaSeccion, position: Int) {
            val intent = Intent(ctx, ImpresaActivity::class.java)
            setSeccionData(seccion)
            ImpresaSeccionFragment.setPosition(position)
            ctx.startActivity(intent)
        }

        private fun setSeccionData(data: ImpresaSeccion) {
            seccionData = data
        }
    }
}
