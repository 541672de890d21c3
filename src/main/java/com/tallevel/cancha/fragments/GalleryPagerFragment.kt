/*
 * Shows a gallery's photos in a swipeable full-size pager, with a horizontal strip of thumbnails
 * and a caption below it. It keeps the hosting GalleryActivity's current item and page counter in
 * step with the selected page. The view model is created from the fragment arguments, and
 * restoreData then copies its gallery, rotate flag, info state and fullscreen flag into fields
 * before any view is built. Page changes flow through opcListener, which is registered only
 * between onResume and onPause, while thumbnail taps and the buttons move the pager or go through
 * ocListener. Each change of info state or fullscreen is written back to the view model, so it
 * survives the fragment being rebuilt.
 */
package com.tallevel.cancha.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.common.util.ArrayUtils
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.GalleryActivity
import com.tallevel.cancha.adapters.SimpleThumbAdapter
import com.tallevel.cancha.objects.Foto
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.objects.Style
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.GalleryPagerFragmentViewModel
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.min

/**
 * Expects to be attached to a GalleryActivity: several paths cast the activity to it and
 * dereference the result with !!.
 */
class GalleryPagerFragment : Fragment() {

    /**
     * Set in onAttach; the activity's currentItem is the position read when building views and on
     * resume.
     */
    private var mActivity: Activity? = null
    private var mImagePager: ViewPager2? = null
    var mAdapter: SimpleThumbAdapter? = null
    private var mRecycler: RecyclerView? = null
    private var toolbar: Toolbar? = null
    private var bottomMenu: LinearLayout? = null
    private var txtDetail: TextView? = null
    /**
     * Bit mask of the visible info parts; the default is replaced by the view model's value in
     * restoreData.
     */
    private var infoState = INFO_STATE_VISIBLE
    private var galeria: Galeria? = null
    /**
     * Comes from the KEY_ROTATE_IMAGE argument via the view model; when true, the rotate button is
     * shown and wired.
     */
    private var rotateImage = false
    private var fullscreen = false

    /**
     * Registered in onResume and removed in onPause, so page selections update the activity and
     * thumbnails only while the fragment is resumed.
     */
    private val opcListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // Selecting position 2 of 12 sets the activity's current item to 2 and its page text to
        // "03 de 12", shows that photo's caption and scrolls the thumbnail strip there.
        override fun onPageSelected(position: Int) {
            (mActivity as GalleryActivity?)?.currentItem = position
            (mActivity as GalleryActivity?)?.updatePageText(
                String.format("%02d de %02d", position + 1, galeria!!.fotos!!.size)
            )
            // Reads the caption view from the root each time rather than from txtDetail, and is
            // skipped when the view is gone.
            if (view != null) {
                (view!!.findViewById<View>(R.id.txt_gallery_detail) as TextView).text =
                    Utils.fromHtml(galeria!!.fotos!![position]!!.pie)
            }
            mRecycler?.smoothScrollToPosition(position)
            // The thumbnail highlight is applied 500 ms later, on the main thread, in a new
            // CoroutineScope.
            CoroutineScope(Dispatchers.Main).launch {
                delay(500)
                mAdapter?.setItemSelected(position)
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_gallery_pager, container, false)
        val context = context
        val dataManager = Utils.getDataManager(activity)
        // initViewModel must run before restoreData, which dereferences viewModel with !!.
        initViewModel()
        restoreData()
        // Without a context the size falls back to 0, which gives 0-sized thumbnails.
        val width: Int = context?.let { Screen.getWidth(it) } ?: 0
        val height: Int = context?.let { Screen.getHeight(it) } ?: 0
        val baseSize = min(width, height)
        // On a 1080 x 2340 screen, baseSize is 1080, thumbWidth is 1080 / 3.5 = 308 after
        // truncation and thumbHeight is 308 * 0.67 = 206.
        val thumbWidth = (baseSize / THUMBS_SHOWN).toInt()
        val thumbHeight = (thumbWidth * IMG_FACTOR).toInt()
        // The activity, not the fragment, holds the current position, so a recreated fragment
        // reopens on the same photo.
        val currentPos = (mActivity as GalleryActivity?)!!.currentItem
        (mActivity as GalleryActivity?)?.updatePageText(
            String.format("%02d de %02d", currentPos + 1, galeria!!.fotos!!.size)
        )

        mImagePager = view.findViewById(R.id.galleryBig)
        val pagerAdapter = ZoomImagePagerAdapter(this, galeria)
        mImagePager?.offscreenPageLimit = 1
        // Forwards each touch to the pager's own onTouchEvent; an IllegalArgumentException from it
        // is logged and the touch is reported as not consumed.
        mImagePager?.setOnTouchListener { _, event ->
            try {
                return@setOnTouchListener mImagePager?.onTouchEvent(event) == true
            } catch (iae: IllegalArgumentException) {
                Log.w("GalleryPager", "IAE on touch event " + iae.message)
            }
            false
        }
        mImagePager?.adapter = pagerAdapter
        mImagePager?.setCurrentItem(currentPos, false)

        txtDetail = view.findViewById(R.id.txt_gallery_detail)
        txtDetail?.text = galeria?.fotos?.get(currentPos)?.pie?.let { Utils.fromHtml(it) }
        bottomMenu = view.findViewById(R.id.bottom_menu)

        val styles = dataManager.getStyles(5)
        val pieStyle: Style? = if (styles.containsKey("pieGaleria")) styles["pieGaleria"] else null
        // The style's text size is applied only when a pieGaleria style exists and its size is
        // positive.
        if (pieStyle != null && pieStyle.getProperty("textSize")!!.size > 0) {
            val textSize = pieStyle.getProperty("textSize")!!.size
            val txtDetails = view.findViewById<View>(R.id.txt_gallery_detail) as TextView
            txtDetails.textSize = textSize.toFloat()
        }
        val items: MutableList<MediaElement> = ArrayList()
        // The thumbnail list mirrors the gallery's photos in order, so a thumbnail index equals
        // its pager page index.
        if (galeria != null) items.addAll(ArrayUtils.toArrayList(galeria!!.fotos as Array<Foto>))
        mRecycler = view.findViewById(R.id.recycler_gallery)
        mRecycler?.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mAdapter = SimpleThumbAdapter(
            items,
            thumbWidth,
            thumbHeight,
            object : SimpleThumbAdapter.ThumbListener {
                // Tapping a thumbnail moves the pager, and the resulting onPageSelected then
                // updates the counter, caption and highlight.
                override fun onTumbClick(position: Int) {
                    mImagePager?.currentItem = position
                }
            },
            context!!,
            false
        )
        mRecycler?.adapter = mAdapter
        // The highlight and scroll are set here once for the starting photo; later changes come
        // from opcListener.
        mAdapter?.setItemSelected(currentPos)
        mRecycler?.scrollToPosition(currentPos)
        view.findViewById<View>(R.id.btn_info_gallery).setOnClickListener(ocListener)
        view.findViewById<View>(R.id.btn_view_type).setOnClickListener(ocListener)
        view.findViewById<View>(R.id.btn_gallery_share).setOnClickListener(ocListener)
        val btnRotate = view.findViewById<View>(R.id.btn_rotate_90)
        // Otherwise the rotate button keeps its layout visibility and gets no click listener.
        if (rotateImage) {
            btnRotate.visibility = View.VISIBLE
            btnRotate.setOnClickListener(ocListener)
        }
        // Sends an infostats hit for the gallery under the module returned for Fotogaleria, whose
        // result must be non-null.
        if (galeria != null) {
            val modulo = Utils.getModulo(context, "Fotogaleria")!!
            Utils.sendInfostats(activity, modulo, galeria!!.is3idfp, galeria!!.is3fechapub, galeria!!.isLibre, null)
        }
        GRCxense.sendCXenseHit(
            dataManager.getConfig("CX_USER"),
            "api&user&CXENSE_API_KEY",
            dataManager.getConfig("CX_SITEGROUP_ID"),
            galeria!!.urlCanonica,
            Utilities.getReffpUser(activity),
            Utils.getIdGrupo(context)
        )
        return view
    }

    override fun onPause() {
        // Unregistering here and registering in onResume keeps a single copy of the callback on
        // the pager.
        mImagePager?.unregisterOnPageChangeCallback(opcListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mImagePager?.registerOnPageChangeCallback(opcListener)
        // Resyncs the pager with the activity's current item, or with page 0 when there is no
        // activity, then reapplies thumbnail and caption visibility from infoState.
        mImagePager?.setCurrentItem(if (mActivity != null) (mActivity as GalleryActivity).currentItem else 0, false)
        updateInfo()
        // Brings back fullscreen after recreation or a return to the screen, hiding the toolbar
        // and bottom menu as nextInfoState does.
        if (fullscreen) {
            toolbar?.visibility = View.GONE
            bottomMenu?.visibility = View.GONE
            enterFullscreen()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar belongs to the activity layout. If it stays null, nextInfoState never takes
        // the fullscreen branch.
        toolbar = mActivity?.findViewById(R.id.main_toolbar)
    }

    private fun checkBit(i: Int, pos: Int): Boolean {
        // Kotlin's infix and binds tighter than >, so this tests whether bit pos of i is set: for
        // i = 5 and pos = 2 it computes 5 and 4 = 4, which is true.
        return i and (1 shl pos) > 0
    }

    private fun enterFullscreen() {
        val window: Window? = mActivity?.window
        // From API 30 the insets controller hides both status and navigation bars, and a swipe
        // shows them briefly. Older versions set SYSTEM_UI_FLAG_FULLSCREEN, which hides only the
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.setDecorFitsSystemWindows(false)
            val controller = window?.insetsController
            controller?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            controller?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            val decorView: View? = window?.decorView
            decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    private fun exitFullscreen() {
        val window: Window? = mActivity?.window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Reverses enterFullscreen by restoring inset fitting and showing both bar types; on
            // older versions SYSTEM_UI_FLAG_VISIBLE clears the flags.
            window?.setDecorFitsSystemWindows(true)
            val insetsController = window?.insetsController
            insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            val decorView = window?.decorView
            decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_VISIBLE)
        }
    }

    private fun initViewModel() {
        // With arguments, the factory supplies the serialized gallery and rotate flag.
        // ViewModelProvider uses a factory only when no view model exists yet for this fragment,
        // so a retained instance keeps its state.
        if (arguments != null) {
            val factory: GalleryPagerFragmentViewModel.Factory = GalleryPagerFragmentViewModel.Factory(
                requireArguments().getSerializable(KEY_GALLERY) as Galeria?,
                requireArguments().getBoolean(KEY_ROTATE_IMAGE, false)
            )
            viewModel = ViewModelProvider(this, factory).get(GalleryPagerFragmentViewModel::class.java)
        } else viewModel = ViewModelProvider(this).get(GalleryPagerFragmentViewModel::class.java)
    }

    private var viewModel: GalleryPagerFragmentViewModel? = null

    /**
     * One listener serves the info, view-type, share and rotate buttons and dispatches on the
     * clicked view's id.
     */
    private val ocListener = View.OnClickListener { view: View ->
        when (view.id) {
            R.id.btn_view_type -> {
                (mActivity as GalleryActivity?)?.loadGrid()
            }
            R.id.btn_info_gallery -> {
                nextInfoState()
                updateInfo()
            }
            R.id.detail_btn_back -> {
                mActivity?.onBackPressed()
            }
            R.id.btn_gallery_share -> {
                // Shares the photo at the activity's current item; the completion callback sends a
                // stats hit whose module comes from the chosen share target.
                val f = galeria!!.fotos!![(mActivity as GalleryActivity?)!!.currentItem]!!
                val share = Utils.getShareContent(mActivity!!, f)
                Share.getInstance(Utils.getShareConfigs(mActivity!!), Utils.getShareKeys(mActivity)).share(
                    mActivity!!, share, 0,
                    { share: Int ->
                        Utils.sendInfostats(
                            mActivity,
                            Utils.getSharedModule(share),
                            galeria!!.is3idfp,
                            galeria!!.is3fechapub,
                            galeria!!.libre == 1, null
                        )
                    }, null
                )
            }
            R.id.btn_rotate_90 -> {
                val position = (mActivity as GalleryActivity?)!!.currentItem
                val imageView : ImageView?
                val matrix: Matrix?

                val view1 = mImagePager?.findViewWithTag<View>(position.toString())
                imageView = view1?.findViewById(R.id.PhotoDetail_tiv_main)
                matrix = imageView?.imageMatrix
                // setRotate replaces the matrix with a plain 90-degree counter-clockwise rotation,
                // and createBitmap makes a rotated copy, so an 800 x 600 image becomes 600 x 800.
                // Each press turns the shown bitmap a further quarter turn.
                matrix?.setRotate(-90f)
                val drawable = imageView?.drawable as BitmapDrawable?
                if (drawable != null) {
                    val bitmap: Bitmap = drawable.bitmap
                    imageView?.setImageBitmap(
                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
                }
            }
            else -> {
                // Ids not handled above are only logged.
                Log.e(TAG, "onClick(): unknown view")
            }
        }
    }

    /**
     * Cycles 7, 5, 0: everything, caption only, nothing. From 0, a press while the toolbar is
     * shown hides the toolbar and bottom menu and enters fullscreen, staying at 0; the next press
     * shows them again, returns to 7 and leaves fullscreen. Any other stored value drops to 0.
     */
    private fun nextInfoState() {
        when (infoState) {
            INFO_STATE_VISIBLE -> updateInfoState(INFO_STATE_TEXT_ONLY)
            INFO_STATE_TEXT_ONLY -> updateInfoState(INFO_STATE_HIDDEN)
            INFO_STATE_HIDDEN -> {
                if (toolbar?.visibility == View.VISIBLE) {
                    toolbar!!.visibility = View.GONE
                    bottomMenu?.visibility = View.GONE
                    updateFullscreen(true)
                    enterFullscreen()
                }
                else {
                    toolbar?.visibility = View.VISIBLE
                    bottomMenu?.visibility = View.VISIBLE
                    updateInfoState(INFO_STATE_VISIBLE)
                    updateFullscreen(false)
                    exitFullscreen()
                }
            }
            else -> updateInfoState(INFO_STATE_HIDDEN)
        }
    }

    private fun restoreData() {
        // The view model's copies overwrite the field defaults, so state from before a
        // configuration change wins.
        infoState = viewModel!!.infoState
        galeria = viewModel!!.galeria
        rotateImage = viewModel!!.isRotateImage
        fullscreen = viewModel!!.isFullscreen
    }

    private fun updateFullscreen(value: Boolean) {
        fullscreen = value
        // Kept in both the field and the view model, so onResume after recreation sees the same
        // flag.
        viewModel?.isFullscreen = value
    }

    // infoState is a bit mask: INFO_POS_THUMB shows the thumbnails, INFO_POS_TEXT the caption
    private fun updateInfo() {
        // For state 5, binary 101, bit 1 is clear so the thumbnails hide, and bit 2 is set so the
        // caption shows.
        mRecycler?.visibility = if (checkBit(infoState, INFO_POS_THUMB)) View.VISIBLE else View.GONE
        txtDetail?.visibility = if (checkBit(infoState, INFO_POS_TEXT)) View.VISIBLE else View.GONE
    }

    private fun updateInfoState(value: Int) {
        infoState = value
        viewModel?.infoState = value
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must be an Activity, otherwise this cast throws ClassCastException.
        mActivity = context as Activity
    }

    /**
     * Pages are built from the image URLs captured at construction. Each page is a
     * GalleryPageFragment given its URL, its position and the photo's ftVidFolio.
     */
    inner class ZoomImagePagerAdapter(fragment: Fragment, g: Galeria?) : FragmentStateAdapter(fragment) {
        private val fotos: MutableList<String>

        init {
            fotos = ArrayList()
            // Needs a non-null gallery and photo array whose entries and image URLs are all
            // non-null; any null throws here.
            for (foto in g!!.fotos!!) {
                fotos.add(foto!!.imageUrl!!)
            }
        }

        override fun createFragment(position: Int): Fragment {
            return GalleryPageFragment.getInstance(
                fotos[position], position, 0.0f, 4, null, galeria?.fotos?.get(position)?.ftVidFolio
            )
        }

        override fun getItemCount(): Int {
            // The page count is the number of URLs collected, one per photo.
            return fotos.size
        }
    }

    companion object {
        const val TAG = "GalleryPagerFragment"
        const val KEY_GALLERY = "keyGallery"
        const val KEY_ROTATE_IMAGE = "rotateImage"
        /**
         * These are masks read through checkBit: 7 sets bits 0 to 2, 5 sets bits 0 and 2, and 0
         * sets none.
         */
        private const val INFO_STATE_TEXT_ONLY = 5
        private const val INFO_STATE_HIDDEN = 0
        private const val INFO_STATE_VISIBLE = 7
        /**
         * These are bit positions, not masks: position 1 tests the value 2, and position 2 tests
         * the value 4.
         */
        private const val INFO_POS_THUMB = 1
        private const val INFO_POS_TEXT = 2
        /**
         * The short screen side divided by this gives the thumbnail width, so three and a half
         * thumbnails span it. IMG_FACTOR sets the thumbnail height as a fraction of that width.
         */
        private const val THUMBS_SHOWN = 3.5
        private const val IMG_FACTOR = 0.67
        /**
         * Puts the gallery and rotate flag into the arguments, which initViewModel reads back
         * under the same keys.
         */
        fun getInstance(gallery: Galeria?, rotateImage: Boolean): GalleryPagerFragment {
            val pager = GalleryPagerFragment()
            val args = Bundle()
            args.putSerializable(KEY_GALLERY, gallery)
            args.putBoolean(KEY_ROTATE_IMAGE, rotateImage)
            pager.arguments = args
            return pager
        }
    }
}
