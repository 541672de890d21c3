/*
 * Shows the saved favorite articles in a grid and lets the user delete some of them through a
 * selection mode driven by the floating delete button. A first tap on the button turns selection
 * on, and a second tap calls setSelectMode(false), which routes through borrarFavoritos: if any
 * item is checked, a confirmation dialog opens. Otherwise selection simply ends. The dialog
 * answers through onApply or onCancel. onApply removes the checked favorites and their images,
 * animates their cells out and then rebuilds the list with fetchData. selectMode, fabVisible and
 * checks survive recreation through the saved-state bundle, which is read in onCreate before any
 * view exists.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.cancha.R
import com.tallevel.cancha.adapters.MiCarpetaAdapter
import com.tallevel.cancha.dialogs.MiCarpetaDialog
import com.tallevel.cancha.objects.Articulo
import com.tallevel.cancha.objects.ArticuloBase
import com.tallevel.cancha.objects.ArticuloOpinion
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.FabManualHideBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.interfaces.Reloadable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MiCarpetaFragment : Fragment(), DownloadListener, Reloadable, MiCarpetaDialog.MiCarpetaDialogListener {

    companion object {
        private const val TAG = "MiCarpetaFragment"

        private const val TITLE = "Avisos Guardados"
        private const val FIRST = 0
        private const val KEY_SELECT_MODE = "selMode"
        private const val KEY_FAB_VISIBLE = "fabVisible"
        private const val KEY_CHECKS = "checks"

        fun newInstance(): MiCarpetaFragment {
            return MiCarpetaFragment()
        }
    }

    private var mRecycler: RecyclerView? = null
    private var mAdapter: MiCarpetaAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var lstArticulos: List<ArticuloBase>? = null
    private var lstDetalles: List<ArticuloBase>? = null
    private var selectMode = false
    private var fabVisible = false
    /**
     * Checked state per list position, taken from the adapter. It is restored from the bundle and
     * handed back to the adapter when selection mode is turned on.
     */
    private var checks: BooleanArray? = null
    /**
     * Grid column count set in onCreateView and passed to every adapter that fetchData builds.
     */
    private var cols = 0

    private var fabDelete: FloatingActionButton? = null
    private var floatingActionBehavior: FabManualHideBehavior? = null

    override fun onImagesReady() {}
    override fun reload() {}

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_SELECT_MODE, selectMode)
        outState.putBoolean(KEY_FAB_VISIBLE, fabDelete!!.isShown)
        // Checks are stored only in selection mode. The field is the fallback when the adapter is
        // already gone, for example after onDestroyView.
        if (selectMode) outState.putBooleanArray(KEY_CHECKS, mAdapter?.getChecks() ?: checks)
        super.onSaveInstanceState(outState)
    }

    private fun restoreData(b: Bundle?) {
        if (b != null) {
            selectMode = b.getBoolean(KEY_SELECT_MODE)
            fabVisible = b.getBoolean(KEY_FAB_VISIBLE)
            checks = b.getBooleanArray(KEY_CHECKS)
        } else {
            selectMode = false
            fabVisible = true
            checks = null
        }
    }

    /**
     * Decides what ending selection means. If at least one item is checked, the fragment stays in
     * select mode and waits for the dialog. If none is checked, the button gets its accent tint
     * back, the behavior re-enables it and the adapter leaves selection mode.
     */
    private fun borrarFavoritos() {
        var borrarFavs = false
        checks = mAdapter?.getChecks()
        for (i in checks!!) {
            if (i) {
                borrarFavs = true
                break
            }
        }
        if (borrarFavs) {
            val miCarpetaDialog = MiCarpetaDialog()
            miCarpetaDialog.setMiCarpetaDialogListener(this@MiCarpetaFragment)
            // The class name is used as the tag so onViewCreated can find this dialog again after
            // recreation.
            miCarpetaDialog.show(childFragmentManager, MiCarpetaDialog::class.java.name)
        } else {
            selectMode = false
            if (Utilities.isActivityAlive(activity)) fabDelete!!.setColorFilter(ResourcesCompat.getColor(requireActivity().resources, R.color.colorAccent, null))
            floatingActionBehavior?.enableActionButton()
            mAdapter?.updateMode(false)
        }
    }

    /**
     * Empty state: the message and icon become visible and the delete button is hidden, since
     * there is nothing to delete.
     */
    private fun showEmptyFav() {
        if (view != null) {
            val itemcaja = requireView().findViewById<View>(R.id.txt_mi_carpeta) as TextView
            val itemicon = requireView().findViewById<View>(R.id.ivMiCarpetaIcon) as ImageView
            val fab = requireView().findViewById<View>(R.id.fab_delete) as FloatingActionButton
            itemcaja.visibility = View.VISIBLE
            itemicon.visibility = View.VISIBLE
            fab.hide()
        }
    }

    override fun onApply() {
        val nombreImagenes: MutableList<String> = ArrayList()
        checks = mAdapter!!.getChecks()
        // Index i is used both in lstArticulos and as the adapter position. This relies on the
        // checks array being aligned with the list the adapter was built from.
        for (i in checks!!.indices) {
            if (checks!![i]) {
                Utils.getDataManager(activity).eliminaFavoritos(lstArticulos!![i].id)
                // Image files are identified by the md5 of their URL and are deleted together in a
                // single call after the loop.
                nombreImagenes.add(Utilities.md5(lstArticulos!![i].imagenUrl!!))
                // A cell that is scrolled off screen has no view, so only visible cells animate.
                borrarVista(mLayoutManager!!.findViewByPosition(i))
            }
        }
        if (!Utilities.isNullorEmptyList(nombreImagenes)) {
            Utils.getDataManager(activity).eliminaFavoritosImagenes(context, nombreImagenes)
        }
        // While a removal animation is running, the list is refreshed when it ends
        if (mAnimationListener == null) {
            fetchData()
            setSelectMode(false)
        }
    }

    /**
     * Clearing the adapter's checks before setSelectMode(false) is what lets borrarFavoritos leave
     * selection mode without opening the dialog again.
     */
    override fun onCancel() {
        mAdapter?.setChecks(null)
        setSelectMode(false)
    }

    /**
     * Only one listener exists per deletion pass. It is attached to the first animation only, so
     * the refresh runs once, when that first slide-out ends.
     */
    internal var mAnimationListener: Animation.AnimationListener? = null

    private fun borrarVista(view: View?) {
        if (view != null) {
            val outLeft = AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right)
            if (mAnimationListener == null) {
                mAnimationListener = object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        // The state change is posted to the main dispatcher. fetchData replaces
                        // the adapter, and the later setSelectMode(false) ends selection through
                        // borrarFavoritos.
                        CoroutineScope(Dispatchers.Main).launch {
                            mAnimationListener = null
                            fetchData()
                            setSelectMode(false)
                        }
                    }
                    override fun onAnimationRepeat(animation: Animation) {}
                }
                outLeft.setAnimationListener(mAnimationListener)
            }
            view.startAnimation(outLeft)
        }
    }

    /**
     * Only Articulo and ArticuloOpinion items get their prime value refreshed from the data
     * manager. Other ArticuloBase types are left unchanged.
     */
    private fun setPrimeToFavoritos(lstFavoritos: List<ArticuloBase>) {
        for (articulo in lstFavoritos) {
            if (articulo is Articulo) {
                articulo.prime = Utils.getDataManager(context).getPrime(articulo.id, articulo.idProducto)
            } else if (articulo is ArticuloOpinion) {
                articulo.prime = Utils.getDataManager(context).getPrime(articulo.id, articulo.idProducto)
            }
        }
    }

    /**
     * Rebuilds the list from the stored favorites with a new adapter each time, so any selection
     * held by the previous adapter is dropped. It does nothing while the fragment has no view.
     */
    internal fun fetchData() {
        val myView = view
        if (myView != null) {
            lstArticulos = Utils.getDataManager(myView.context).getFavoritos()
            setPrimeToFavoritos(lstArticulos!!)
            mAdapter = MiCarpetaAdapter(myView.context, lstArticulos!!, cols)
            mRecycler?.adapter = mAdapter
            if (Utilities.isNullorEmptyList(lstArticulos)) showEmptyFav()
        }
    }

    internal fun setSelectMode(selectEnabled: Boolean) {
        if (selectEnabled) {
            selectMode = true
            if (Utilities.isActivityAlive(activity)) {
                fabDelete?.setColorFilter(ResourcesCompat.getColor(requireActivity().resources, R.color.red, null))
            }
            floatingActionBehavior?.disableActionButton()
            // The saved checks are applied before updateMode(true), so a restored selection is
            // visible as soon as selection mode returns.
            mAdapter?.setChecks(checks)
            mAdapter?.updateMode(true)
        } else {
            borrarFavoritos()
        }
    }

    override fun onXMLReady(success: Boolean) {
        val activity = activity
        // The toast appears only when lstDetalles is null or empty and the fragment is still
        // attached to an activity.
        if (Utilities.isNullorEmptyList(lstDetalles) && activity != null) Utilities.showCustomToast("El artículo ya no se encuentra activo", Toast.LENGTH_LONG, 1, activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // restoreData runs before super.onCreate, so the restored state is already set when the
        // view is created.
        restoreData(savedInstanceState)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_micarpeta, container, false)
        if (Utilities.isActivityAlive(activity)) {
            // For example, landscape gives a 3-column grid and portrait gives 2 columns.
            cols = if (Screen.isLandscape(requireActivity())) 3 else 2
            mLayoutManager = GridLayoutManager(activity, cols)
            mRecycler = root.findViewById<View>(R.id.recycler_mi_carpeta) as RecyclerView?
            mRecycler?.layoutManager = mLayoutManager
            mRecycler?.setHasFixedSize(true)
            fabDelete = root.findViewById<View>(R.id.fab_delete) as FloatingActionButton?
            floatingActionBehavior = FabManualHideBehavior()
            val fabLayoutParams = fabDelete?.layoutParams as CoordinatorLayout.LayoutParams?
            fabLayoutParams?.behavior = floatingActionBehavior
            fabDelete?.setOnClickListener { setSelectMode(!selectMode) }
            // Keeps the button hidden after recreation if it was hidden when the state was saved.
            if (!fabVisible) fabDelete?.hide()
        }
        Utils.getDataManager(root.context).recoverFav()
        return root
    }

    override fun onDestroyView() {
        // Drops the view-bound references so the recycler and adapter are not kept after the view
        // is gone. The selection itself stays in the checks field.
        if (mAdapter != null) mAdapter = null
        if (mRecycler != null) {
            mRecycler?.adapter = null
            mRecycler = null
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fetchData()
        // Reapplies the restored mode. When the mode is false, this passes through borrarFavoritos
        // with the freshly built adapter.
        setSelectMode(selectMode)
        if (savedInstanceState != null) {
            // After recreation the child fragment manager restores the dialog itself but not its
            // listener, so the listener is attached to this fragment again.
            val miCarpetaDialog = childFragmentManager.findFragmentByTag(MiCarpetaDialog::class.java.name) as MiCarpetaDialog?
            miCarpetaDialog?.setMiCarpetaDialogListener(this)
        }
        super.onViewCreated(view, savedInstanceState)
    }
}
