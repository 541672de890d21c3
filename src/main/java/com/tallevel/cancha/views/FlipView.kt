/*
 * Plays a two-stage flip between two view groups: flip starts the to_middle animation on initView
 * and hides it, and onAnimationEnd, as that animation's listener, then shows endView with
 * from_middle. The callback and delay given to flip wait in fields until then, and the callback
 * runs on the main thread once the delay has passed.
 */
package com.tallevel.cancha.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.tallevel.cancha.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FlipView(private val context: Context,
               private val initView: ViewGroup,
               private val endView: ViewGroup) : Animation.AnimationListener {

    private var onEnd: Runnable? = null

    private var timeToShow: Long = 0

    fun flip(timeToShowMillis: Long, onEnd: Runnable?) {

        this.timeToShow = timeToShowMillis
        this.onEnd = onEnd

        // endView stays invisible until the first animation ends, so only one side shows at a
        // time.
        endView.visibility = View.INVISIBLE

        val out = AnimationUtils.loadAnimation(context, R.anim.to_middle)
        out.setAnimationListener(this)

        initView.clearAnimation()
        initView.animation = out
        initView.startAnimation(out)
        initView.visibility = View.GONE
    }

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {

        endView.visibility = View.VISIBLE

        val out = AnimationUtils.loadAnimation(context, R.anim.from_middle)

        endView.animation = out
        endView.clearAnimation()
        endView.startAnimation(out)

        // Copied into locals so that a later flip call, which overwrites the fields, cannot change
        // the pending callback or delay. A null callback starts no coroutine.
        val callback = onEnd
        val delayMillis = timeToShow
        if (callback != null) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(delayMillis)
                callback.run()
            }
        }
    }

    override fun onAnimationRepeat(animation: Animation) {}
}
