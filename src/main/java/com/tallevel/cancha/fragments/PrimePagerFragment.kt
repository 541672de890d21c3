/*
 * Builds one page of an image pager in code: an image that fills the page, with a centered play
 * icon on top for one media type, and both views report taps to the parent DetailFragment.
 * newInstance packs the media element and the sizes into the arguments Bundle, onCreate copies
 * them into fields, and onCreateView builds the views from those fields. The page position travels
 * as a view tag so the click callbacks can name the tapped page.
 */
package com.tallevel.cancha.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.grdroid.utilerias.Utilities
import com.squareup.picasso.Picasso

class PrimePagerFragment : Fragment() {
    /**
     * Set only from the arguments in onCreate, so a fragment not made through newInstance throws
     * when onCreateView reads it.
     */
    lateinit var lstPrime: MediaElement
    var position = 0
    private var isLandscape = false
    private var iconSize = 0
    private var iconPadding = 0
    private var imgWidth = 0
    private var imgHeight = 0
    private var maxWidth = 0
    /**
     * Id generated for the image view in onCreateView, kept so onDestroyView can find that view
     * again.
     */
    private var idImg = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            lstPrime = it.getSerializable(KEY_MEDIAELEMENT) as MediaElement
            position = it.getInt(KEY_POSITION)
            isLandscape = it.getBoolean(KEY_LANDSCAPE, false)
            iconSize = it.getInt(KEY_ICONSIZE)
            iconPadding = it.getInt(KEY_ICONPADDING)
            imgWidth = it.getInt(KEY_IMG_WIDTH)
            imgHeight = it.getInt(KEY_IMG_HEIGHT)
            maxWidth = it.getInt(KEY_MAX_WIDTH)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rlImagen = RelativeLayout(requireContext())
        rlImagen.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val imgViewImagen = ImageView(requireContext())
        imgViewImagen.adjustViewBounds = true
        imgViewImagen.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        imgViewImagen.id = View.generateViewId()
        idImg = imgViewImagen.id

        lstPrime.apply {
            val imageUrl = lstPrime.imageUrl
            if (!Utilities.isNullorEmpty(imageUrl)) {
                // Vertical images are sized by maxWidth with a height of 0, others by imgWidth and
                // imgHeight; the fifth argument is true only for a non-vertical image in portrait.
                // For example, isImgVertical false and isLandscape false pass imgWidth, imgHeight
                // and true.
                val isZoom = lstPrime.isImgVertical
                imgViewImagen.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageUrl?.let {
                    Utilities.loadImage(imgViewImagen, it,
                            lstPrime.it,
                            if (isZoom) maxWidth else imgWidth,
                            if (isZoom) 0 else imgHeight,
                            !isZoom && !isLandscape, false)
                }

            } else {
                // With no URL, a bundled placeholder drawable is shown instead.
                Picasso.get().load(R.drawable.dummy).into(imgViewImagen)
            }
        }

        // The listener reads the page index back with v.tag as Int; requireParentFragment throws
        // when there is no parent fragment, and the cast fails unless that parent is a
        // DetailFragment.
        imgViewImagen.tag = position
        imgViewImagen.setOnClickListener { v: View ->
            (requireParentFragment() as DetailFragment).ipListener?.onImageClick(v.tag as Int)
        }

        rlImagen.addView(imgViewImagen)
        // Media type 2: show a centered play icon over the image
        if (lstPrime.mediaType == 2) {
            val imgViewPlay = ImageView(requireContext())
            val layoutPlayParams = RelativeLayout.LayoutParams(iconSize, iconSize)
            // -0x1 is -1, the value RelativeLayout uses as true for verb rules such as
            // CENTER_IN_PARENT.
            layoutPlayParams.addRule(RelativeLayout.CENTER_IN_PARENT, -0x1)
            val playDrawable = VectorDrawableCompat.create(requireContext().resources, R.drawable.ic_play_video, null)
            imgViewPlay.setImageDrawable(playDrawable)
            imgViewPlay.setBackgroundResource(R.drawable.bkg_round_outlined)
            imgViewPlay.setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
            imgViewPlay.layoutParams = layoutPlayParams
            // Same index tag as the image, but taps here go to onIconClick rather than
            // onImageClick.
            imgViewPlay.tag = position
            imgViewPlay.setOnClickListener { v: View ->
                (requireParentFragment() as DetailFragment).ipListener?.onIconClick(v.tag as Int)
            }
            rlImagen.addView(imgViewPlay)
        }
        return rlImagen
    }

    override fun onDestroyView() {
        // Clears the drawable so the image view no longer holds the image; view is still non-null
        // here because super.onDestroyView has not run yet.
        view?.let { it.findViewById<ImageView>(idImg).setImageDrawable(null) }
        super.onDestroyView()
    }

    companion object {
        private const val KEY_MEDIAELEMENT = "mediaElement"
        private const val KEY_POSITION = "position"
        private const val KEY_LANDSCAPE = "isLandscape"
        private const val KEY_ICONSIZE = "iconSize"
        private const val KEY_ICONPADDING = "iconPadding"
        private const val KEY_IMG_WIDTH = "imgWidth"
        private const val KEY_IMG_HEIGHT = "imgHeight"
        private const val KEY_MAX_WIDTH = "maxWidth"

        /**
         * mediaElement goes in with putSerializable and is read back with getSerializable; the
         * landscape flag is read with a default of false.
         */
        fun newInstance(mediaElement: MediaElement?, position: Int, isLandscape: Boolean, iconSize: Int, iconPadding: Int, imgWidth: Int, imgHeight: Int, maxWidth: Int) = PrimePagerFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_MEDIAELEMENT, mediaElement)
                putInt(KEY_POSITION, position)
                putBoolean(KEY_LANDSCAPE, isLandscape)
                putInt(KEY_ICONSIZE, iconSize)
                putInt(KEY_ICONPADDING, iconPadding)
                putInt(KEY_IMG_WIDTH, imgWidth)
                putInt(KEY_IMG_HEIGHT, imgHeight)
                putInt(KEY_MAX_WIDTH, maxWidth)
            }
        }
    }
}
