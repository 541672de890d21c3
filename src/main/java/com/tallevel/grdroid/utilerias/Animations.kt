/*
 * Expands and collapses views by changing their layout height frame by frame, in two styles. One
 * style uses Animation subclasses whose duration scales with the view's height; the other uses
 * ValueAnimators with a fixed 300 ms duration and an interpolator. Collapsing starts from the
 * current measured height and ends with the view GONE. Expanding first measures the view's natural
 * height against its parent's width, sets the height to one pixel and makes the view visible, then
 * grows it. Each step calls requestLayout so the new height takes effect.
 */
package com.tallevel.grdroid.utilerias

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.Transformation

object Animations {
    /**
     * The view must already be measured. At interpolatedTime 1 the view is hidden rather than set
     * to height 0, so layoutParams.height keeps its last value.
     */
    fun collapse(v: View) {
        val initialHeight = v.measuredHeight

        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                } else {
                    v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }
        // Collapse speed of 1dp/ms
        animation.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(animation)
    }

    /**
     * Runs a fixed 300 ms with deceleration; onAnimationEnd sets the view to GONE once the height
     * has reached 0.
     */
    fun collapse_2(v: View) {
        val mHeight = v.measuredHeight

        val animation = ValueAnimator.ofInt(mHeight, 0)
        animation.addUpdateListener { valueAnimator ->
            val mHeight = valueAnimator.animatedValue as Int
            v.layoutParams.height = mHeight
            v.requestLayout()
        }

        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                v.visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        animation.duration = 300
        animation.interpolator = DecelerateInterpolator()
        animation.start()
    }

    fun expand(v: View) {
        // The parent must be a View that has been laid out, because its width sets the measuring
        // width. The height spec is UNSPECIFIED so the view reports its full content height.
        val parent = v.parent as View
        v.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = v.measuredHeight

        // Starting at one pixel rather than the natural height keeps the view from flashing at
        // full size when it is made visible.
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Switching to WRAP_CONTENT on the last frame, instead of keeping the fixed
                // measured height, lets the view follow later content changes.
                v.layoutParams.height = if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT
                else (targetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // 1dp/ms
        animation.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(animation)
    }

    fun expand_2(v: View) {
        val parent = v.parent as View
        v.measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val mHeight = v.measuredHeight
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE

        // OvershootInterpolator carries values past mHeight before settling, so the view briefly
        // grows taller than its measured height.
        val animation = ValueAnimator.ofInt(1, mHeight)
        animation.addUpdateListener { valueAnimator ->
            val mHeight = valueAnimator.animatedValue as Int
            v.layoutParams.height = mHeight
            v.requestLayout()
        }

        animation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            // Replaces the fixed final height with WRAP_CONTENT, as expand does on its last frame.
            override fun onAnimationEnd(animator: Animator) {
                v.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        animation.duration = 300
        animation.interpolator = OvershootInterpolator()
        animation.start()
    }
}
