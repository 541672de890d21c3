/*
 * Shows a gallery's photos as a grid of thumbnails and sends the tapped photo's index back to the
 * hosting GalleryActivity. onCreateView builds the view model from the arguments bundle, reads the
 * gallery from it, picks a column count from device type and orientation, and turns each photo
 * into a thumbnail URL sized to the cell height. The inner adapter binds those URLs with Picasso,
 * and the shared click listener reads the adapter position from the tapped view's tag. onStart
 * then scrolls to the starting item only on first creation.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.cancha.R
import com.tallevel.cancha.activities.GalleryActivity
import com.tallevel.cancha.objects.Galeria
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.viewmodels.GalleryGridFragmentViewModel
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

class GalleryGridFragment : Fragment() {
    private var galeria: Galeria? = null
    private var viewModel: GalleryGridFragmentViewModel? = null
    private var itemHeight = 0
    private var currentItem = 0
    /**
     * ViewModelProvider keeps one view model per fragment across configuration changes, so the
     * factory's Galeria only seeds the first instance. Without arguments no view model is created,
     * and galeria stays null.
     */
    private fun initViewModel() {
        val ag = arguments
        if (ag != null) {
            val f = GalleryGridFragmentViewModel.Factory(ag.getSerializable(KEY_GALLERY) as Galeria?)
            viewModel = ViewModelProvider(this, f)[GalleryGridFragmentViewModel::class.java]
        }
    }

    /**
     * On recreation currentItem becomes -1 so onStart skips the scroll. Only the first creation
     * jumps to the item passed to getInstance.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        galeria = viewModel?.galeria
        if (savedInstanceState != null) {
            currentItem = -1
        } else arguments?.let {
            currentItem = it.getInt(KEY_CURRENT_ITEM)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_gallery_grid, container, false)
        initViewModel()
        restoreData(savedInstanceState)
        (rootView.context as? GalleryActivity)?.updatePageText(String.format(Utils.LOCALE_MX, "%02d", galeria!!.fotos!!.size))
        val isLandscape = Screen.isLandscape(rootView.context)
        val isTablet = Screen.isTablet(rootView.context)
        // Tablet landscape uses 4 columns, tablet portrait 3, phone landscape 3 and phone portrait
        // 2.
        val columns: Int = if (isTablet) {
            if (isLandscape) {
                4
            } else {
                3
            }
        } else if (isLandscape) {
            3
        } else {
            2
        }
        // A cell's share of screen width minus the margin on both sides. For example, a 1080 px
        // screen with 2 columns and 10 dp at 3x density gives 540 - 60 = 480 px.
        itemHeight = Screen.getWidth(rootView.context)/columns - Utils.dpToPx(ITEM_MARGIN_DP.toDouble(), rootView.context) * 2
        val imgList: MutableList<String?> = ArrayList()
        val galeriaFotos = galeria!!.fotos!!
        // One entry per photo, with an empty string where there is no URL, so list positions match
        // photo indices and a click returns the right index.
        for (i in galeriaFotos.indices) {
            val foto = galeriaFotos[i]
            val imageUrl = foto?.imageUrl
            imgList.add(if (!Utilities.isNullorEmpty(imageUrl)) {
                Utils.getTransformedURL(rootView.context, imageUrl, foto!!.it, 0, itemHeight)
            } else {
                ""
            }!!)
        }
        rootView.findViewById<RecyclerView>(R.id.gallery_recycler_grid).apply {
            this.adapter = GalleryGridAdapter(inflater, imgList)
            this.layoutManager = GridLayoutManager(rootView.context, columns, LinearLayoutManager.VERTICAL, false)
            this.setHasFixedSize(true)
        }
        return rootView
    }

    override fun onStart() {
        super.onStart()
        if (view != null) {
            // A value of -1 set by restoreData, for a recreated fragment, leaves the scroll
            // position alone.
            if (currentItem >= 0) {
                val rv = view?.findViewById<View>(R.id.gallery_recycler_grid) as RecyclerView
                rv.scrollToPosition(currentItem)
            }
        }
    }

    /**
     * The tag is the adapter position set in onBindViewHolder. It is stored as the activity's
     * currentItem before the back stack is popped synchronously, so it is set by the time the
     * previous screen reappears. Hosts other than GalleryActivity ignore the tap.
     */
    private val ocListener = View.OnClickListener {v: View ->
        val position = v.tag as Int
        activity?.let {
            if (it is GalleryActivity) {
                val ga = it
                ga.currentItem = position
                ga.supportFragmentManager.popBackStackImmediate()
            }
        }
    }
    inner class GalleryGridAdapter (
        private val inflater: LayoutInflater,
        private val lstUrls: List<String?>?
    ) :
        RecyclerView.Adapter<ViewHolder?>() {
        override fun getItemCount(): Int {
            return lstUrls?.size ?:0
        }

        /**
         * Every holder gets the cell height computed in onCreateView and the same click listener.
         * The position comes later, through the tag.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewItemContainer = inflater.inflate(R.layout.item_gallery_grid, parent, false)
            val vh = ViewHolder(viewItemContainer)
            vh.imgThumb.layoutParams.height = itemHeight
            vh.container.setOnClickListener(ocListener)
            return vh
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            // The position is read back by the click listener
            viewHolder.container.tag = position
            lstUrls?.get(position)?.let {
                if (!Utilities.isNullorEmpty(it)) {
                    // A URL that is null, and so skipped by let, leaves the holder untouched. An
                    // empty one cancels any pending Picasso load so a recycled holder doesn't show
                    // an earlier image.
                    Picasso.get().load(it).fit().centerInside().into(viewHolder.imgThumb)
                } else {
                    Picasso.get().cancelRequest(viewHolder.imgThumb)
                    viewHolder.imgThumb.setImageDrawable(null)
                }
            }
        }

    }

    class ViewHolder (v: View) : RecyclerView.ViewHolder (v) {
        /**
         * The item layout's root must be a ViewGroup, or this cast throws.
         */
        val container: ViewGroup = v as ViewGroup
        val imgThumb: ImageView = v.findViewById(R.id.img_thumb)
    }
    companion object {
        const val TAG = "GalleryGridFragment"
        private const val KEY_GALLERY = "key_gallery"
        private const val KEY_CURRENT_ITEM = "keyCurrentItem"
        private const val ITEM_MARGIN_DP = 10
        /**
         * The gallery travels as a Serializable in the arguments and the starting index as an int.
         * Both are read back in initViewModel and restoreData.
         */
        fun getInstance(galeria: Galeria?, currentItem: Int): GalleryGridFragment {
            val fragment = GalleryGridFragment()
            val args = Bundle()
            args.putInt(KEY_CURRENT_ITEM, currentItem)
            args.putSerializable(KEY_GALLERY, galeria)
            fragment.arguments = args
            return fragment
        }
    }
}
