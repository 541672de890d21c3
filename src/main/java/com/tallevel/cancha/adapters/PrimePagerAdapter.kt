/*
 * Supplies ViewPager2 with one PrimePagerFragment per media element. Each page gets its element
 * and position along with layout values fixed at construction: icon size and padding converted
 * from dp to px, the image size, and a maximum width.
 */
package com.tallevel.cancha.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.tallevel.cancha.fragments.PrimePagerFragment
import com.tallevel.cancha.objects.MediaElement
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Screen

import kotlin.math.min

class PrimePagerAdapter(
    fragment: Fragment,
    ctx: Context?,
    private val lstPrime: List<MediaElement>,
    imageWidth: Int,
    imageHeight: Int
) : FragmentStateAdapter(fragment) {
    private val iconSize: Int = Utils.dpToPx(ICON_SIZE_DP.toDouble(), ctx)
    private val iconPadding: Int = Utils.dpToPx(ICON_PADDING_DP.toDouble(), ctx)
    private var isLandscape: Boolean = false
    private val imgWidth: Int = imageWidth
    private val imgHeight: Int = imageHeight
    /**
     * The shorter screen side, for example 1080 on a 1080 by 2340 screen, so the value does not
     * depend on orientation.
     */
    private val maxWidth: Int = min(Screen.getWidth(ctx!!), Screen.getHeight(ctx))

    override fun createFragment(position: Int): Fragment {
        return PrimePagerFragment.newInstance(
            lstPrime[position], position, isLandscape, iconSize, iconPadding,
            imgWidth, imgHeight, maxWidth
        )
    }

    override fun getItemCount(): Int {
        return lstPrime.size
    }

    /**
     * Callbacks for taps on a page's icon or image, identified by page position.
     */
    interface ImagePagerListener {
        fun onIconClick(position: Int)
        fun onImageClick(position: Int)
    }

    companion object {
        private const val ICON_SIZE_DP = 48
        private const val ICON_PADDING_DP = 10
    }
}
