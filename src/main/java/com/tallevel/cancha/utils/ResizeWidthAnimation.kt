/*
 * Animates a view's layout width from its current width to a target width.
 */
package com.tallevel.cancha.utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

class ResizeWidthAnimation(private val mView: View, private val mWidth: Int) :
	Animation() {
    /**
     * Read at construction, so create the animation after the view has been laid out; before that
     * the width is 0.
     */
    private val mStartWidth: Int = mView.width

    public override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Linear in the interpolated time: from 100 to 300 at 0.5 gives 100 + 200 * 0.5 = 200.
        mView.layoutParams.width = mStartWidth + ((mWidth - mStartWidth) * interpolatedTime).toInt()
        mView.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
