/*
 * Shows the pictures of one Galeria, first as a swipeable pager and then, on request, as a grid.
 * Callers start it through open, which puts the gallery, start position and rotate flag into the
 * intent extras. onCreate seeds the view model from those extras, copies its state into fields,
 * and loads the pager only on a fresh start. The currentItem setter also writes to the view model,
 * so the position survives recreation. getCloseBehavior reports whether the gallery's content is
 * unlocked.
 */
package com.tallevel.cancha.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.tallevel.cancha.R
import com.tallevel.cancha.fragments.GalleryGridFragment
import com.tallevel.cancha.fragments.GalleryPagerFragment
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.viewmodels.GalleryActivityViewModel
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grshare.Share
import kotlin.jvm.JvmStatic

class GalleryActivity : ParentActivity() {

    private var ocListener: View.OnClickListener? = null

    private var viewModel: GalleryActivityViewModel? = null

    /**
     * Writes through to the view model when one exists; before initViewModel runs, only the field
     * changes.
     */
    var currentItem = 0
        set(value) {
            field = value
            viewModel?.currentItem = value
        }

    private var galeria: Galeria? = null
    private var rotateImage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        // Must run before restoreData, which dereferences viewModel with !! and would throw if it
        // were still null.
        initViewModel()
        restoreData()
        setupListeners()
        // On recreation the fragment manager restores the shown fragment itself, so replacing it
        // here would discard the restored pager or grid.
        if (savedInstanceState == null){
            loadFragment(GalleryPagerFragment.getInstance(galeria, rotateImage), "GalleryPagerFragment", addToBackstack = false)
        }

        findViewById<View>(R.id.detail_btn_back)?.setOnClickListener(ocListener)
    }

    private fun initViewModel() {
        val bundle = intent.extras
        // ViewModelProvider returns the existing instance after a configuration change, so the
        // factory's extras only seed the first creation; without extras, the default factory is
        // used.
        viewModel = if(bundle != null) {
            ViewModelProvider(
                this,
                GalleryActivityViewModel.Factory(
                    bundle.getInt(KEY_POSITION),
                    bundle.getSerializable(KEY_GALERIA) as Galeria?,
                    bundle.getBoolean(KEY_ROTATE_IMAGE, false)
                )
            )[GalleryActivityViewModel::class.java]
        } else {
            ViewModelProvider(this)[GalleryActivityViewModel::class.java]
        }
    }

    private fun loadFragment(f: Fragment, tag: String, addToBackstack: Boolean) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.gallery_main_frame, f, tag)
        if (addToBackstack) {
            ft.addToBackStack(tag)
        }
        ft.commit()
    }

    private fun restoreData() {
        viewModel!!.also { vm ->
            currentItem = vm.currentItem
            galeria = vm.galeria
            rotateImage = vm.isRotateImage
        }
    }

    private fun setupListeners() {
        ocListener = View.OnClickListener { onBackPressed() }
    }

    override fun getCloseBehavior(): CloseBehavior {
        val closeBehavior = CloseBehavior.build(1)
        galeria?.apply {
            val isRegistered = CloseBehavior.isRegistered(this@GalleryActivity) && isLibreReg
            // Content is unlocked if any one holds: the user is registered and the gallery has
            // isLibreReg set, the gallery is free, or the navigation status is "1". For example, a
            // non-free gallery with navigation status "1" is still unlocked.
            val unlockContent = isRegistered || isLibre || CierreApp.getStatusNavegacion() == "1"
            val tipo = tipo.toString()

            closeBehavior.contentExperience(unlockContent, tipo, id.toString(), null)
                .notifyActivity(TAG, id.toString())
        }

        return closeBehavior
    }

    fun loadGrid() {
        val fm = supportFragmentManager
        val currentFragment = fm.findFragmentById(R.id.gallery_main_frame)
        // The check keeps repeated calls from stacking several grid entries. The back-stack entry
        // makes Back return to the pager.
        if (currentFragment !is GalleryGridFragment) {
            fm.beginTransaction()
                .replace(
                    R.id.gallery_main_frame,
                    GalleryGridFragment.getInstance(galeria, currentItem),
                    "GalleryGridFragment"
                )
                .addToBackStack("GalleryGridFragment")
                .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each result goes to Share and FBHelper before the base class gets it.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun onPhotoDetailClick(v: View) {
        // Does nothing if the layout lacks btn_info_gallery.
        findViewById<View>(R.id.btn_info_gallery)?.performClick()
    }

    fun updatePageText(pageText: String?) {
        findViewById<TextView>(R.id.txt_gallery_page)?.text = pageText
    }

    companion object {
        const val TAG = "GalleryActivity"
        const val KEY_GALERIA = "keyGaleria"
        const val KEY_POSITION = "position"
        const val KEY_ROTATE_IMAGE = "rotateImage"

        @JvmStatic
        fun open(ctx: Context?, galeria: Galeria?, position: Int) {
            if (ctx != null) {
                val gallery = Intent(ctx, GalleryActivity::class.java).apply {
                    putExtra(KEY_GALERIA, galeria)
                    putExtra(KEY_POSITION, position)
                    putExtra(KEY_ROTATE_IMAGE, false)
                }
                ctx.startActivity(gallery)
            }
        }
    }
}
