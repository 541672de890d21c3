/*
 * A floating action button that toggles a row or column of round icon buttons beside it and
 * reports the tapped action id through ActionListener. setup must run after construction: it
 * stores direction and state, reverses the action order for left and up, places the container
 * against the main button with RelativeLayout rules, and builds one padded image button per
 * action, tagged with its index. open and close animate the children with 50 ms staggers, and hide
 * waits roughly that long before hiding the main button. isOpen and isVisible make repeated open,
 * close, show and hide calls no-ops.
 */
package com.tallevel.cancha.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.cancha.R
import com.tallevel.cancha.objects.Action
import com.tallevel.cancha.utils.Utils

class ExpandingFAB(ctx: Context, attrs: AttributeSet?) : RelativeLayout(ctx, attrs) {

    companion object {
        const val TAG = "ExpandingFAB"
        /**
         * Fixed id so the container's RelativeLayout rules can refer to the main button.
         */
        private const val ID_FAB_MAIN = 100

        /**
         * Direction codes passed to setup.
         */
        const val DIR_UP = 1
        const val DIR_DOWN = 3
        const val DIR_LEFT = 2
        const val DIR_RIGHT = 4
    }

    /**
     * Action ids in display order, possibly reversed from setup's input; button tags index into
     * this array.
     */
    private var actions: IntArray? = null
    private val mainFab = FloatingActionButton(context)
    private val actionContainer: LinearLayout
    private var direction: Int = 0
    private var actionListener: ActionListener? = null
    var isVisible = false
        private set
    var isOpen = false
        private set
    private val ocListener: View.OnClickListener

    interface ActionListener {
        fun onActionClick(idAction: Int)
    }

    init {
        mainFab.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        mainFab.id = ID_FAB_MAIN
        mainFab.setUseCompatPadding(true)
        mainFab.setImageResource(R.drawable.ic_share)
        mainFab.setOnClickListener {
            if (isOpen)
                close(false)
            else
                open()
        }
        addView(mainFab)
        actionContainer = LinearLayout(context)
        actionContainer.gravity = Gravity.CENTER_HORIZONTAL
        actionContainer.layoutParams = android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT)
        // direction is still 0 here, so this is always HORIZONTAL; setup recomputes it.
        actionContainer.orientation = if (direction != DIR_UP) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        addView(actionContainer)

        // Shared by all action buttons; the tag holds the index, and the click animation plays
        // before the listener is called.
        ocListener = View.OnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(context, R.anim.item_click))
            val pos = it.tag as Int
            actionListener?.onActionClick(actions!![pos])
        }
    }

    fun setActionListener(actionListener: ActionListener?) {
        this.actionListener = actionListener
    }

    /**
     * Child buttons are built only for a non-empty action list, and each starts GONE unless isOpen
     * is true.
     */
    fun setup(actions: IntArray, direction: Int, isVisible: Boolean, isOpen: Boolean) {
        this.direction = direction
        this.isVisible = isVisible
        this.isOpen = isOpen
        if (isVisible)
            mainFab.show()
        else
            mainFab.hide()
        // The icon is a cross while open and share while closed; open and close keep it in sync.
        mainFab.setImageResource(if (isOpen) R.drawable.ic_cross_white else R.drawable.ic_share)
        actionContainer.orientation = if (direction == DIR_UP) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        fillActions(actions)
        val layoutFABParams = mainFab.layoutParams as RelativeLayout.LayoutParams
        val containerParams = actionContainer.layoutParams as android.widget.RelativeLayout.LayoutParams
        // For example, DIR_UP puts the container above the main button, centred, with the button
        // at the bottom of this layout; an unknown direction adds no rules.
        when (direction) {
            DIR_UP -> {
                containerParams.addRule(RelativeLayout.ABOVE, ID_FAB_MAIN)
                containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                layoutFABParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            DIR_LEFT -> {
                containerParams.addRule(RelativeLayout.LEFT_OF, ID_FAB_MAIN)
                containerParams.addRule(RelativeLayout.CENTER_VERTICAL)
                layoutFABParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            DIR_DOWN -> {
                containerParams.addRule(RelativeLayout.BELOW, ID_FAB_MAIN)
                containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                layoutFABParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            DIR_RIGHT -> {
                containerParams.addRule(RelativeLayout.RIGHT_OF, ID_FAB_MAIN)
                containerParams.addRule(RelativeLayout.CENTER_VERTICAL)
                layoutFABParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
        }
        if (this.actions == null || this.actions!!.isEmpty())
            return
        for (i in this.actions!!.indices) {
            // 5 dp padding around and inside each 40 dp square button.
            val pxInner = Utils.dpToPx(5.0, context!!)
            val px = Utils.dpToPx(40.0, context!!)
            val container = FrameLayout(context!!)
            container.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            container.setPadding(pxInner, pxInner, pxInner, pxInner)
            container.visibility = if (isOpen) View.VISIBLE else View.GONE
            val action = Action.getKnownAction(this.actions!![i])
            val button = AppCompatImageView(context!!)
            button.layoutParams = RelativeLayout.LayoutParams(px, px)
            button.setImageResource(action.idIcon)
            button.setPadding(pxInner, pxInner, pxInner, pxInner)
            button.setBackgroundResource(R.drawable.bkg_round_button)
            val background = button.background
            // The round background may be either drawable type; either way it is tinted with the
            // action's color, and any other type is left untinted.
            if(background is ShapeDrawable)
                background.paint.color = ContextCompat.getColor(context, action.color)
            else if(background is GradientDrawable)
                background.setColor(ContextCompat.getColor(context, action.color))

            // Indexes the already-reversed array, so the listener gets the id shown on this
            // button.
            button.tag = i
            button.setOnClickListener(ocListener)
            container.addView(button)
            actionContainer.addView(container)
        }
    }

    private fun fillActions(actions: IntArray) {
        // Reversing puts the first action next to the main button, since children are laid out
        // left to right or top to bottom; [A, B, C] becomes [C, B, A].
        if (direction == DIR_LEFT || direction == DIR_UP) {
            this.actions = IntArray(actions.size)
            for (index in actions.indices)
                this.actions!![index] = actions[actions.size - 1 - index]
        } else
            this.actions = actions
    }

    fun open() {
        if (isOpen)
            return
        isOpen = true
        for (i in 0 until actionContainer.childCount) {
            val child = actionContainer.getChildAt(i)
            val a = AnimationUtils.loadAnimation(context, R.anim.fab_in)
            // The offset is (childCount - i) * 50; with 3 children that is 150, 100 and 50 ms, so
            // the last child appears first.
            a.startOffset = (Math.abs(i - actionContainer.childCount) * 50).toLong()
            child.startAnimation(a)
            // Made visible at once so the entry animation can be seen.
            child.visibility = View.VISIBLE
        }
        mainFab.setImageResource(R.drawable.ic_cross_white)
    }

    fun close(hideFab: Boolean) {
        if (!isOpen)
            return
        isOpen = false
        for (i in 0 until actionContainer.childCount) {
            val child = actionContainer.getChildAt(i)
            val a = AnimationUtils.loadAnimation(context, R.anim.fab_out)
            // Offsets 0, 50, 100 ms for 3 children, so the first child leaves first; each becomes
            // GONE only when its animation ends.
            a.startOffset = Math.abs(i * 50).toLong()
            child.startAnimation(a)
            a.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                        actionContainer.getChildAt(i).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        mainFab.setImageResource(R.drawable.ic_share)
    }

    fun show() {
        if (isVisible)
            return
        isVisible = true
        mainFab.show()
    }

    fun hide() {
        if (!isVisible)
            return
        isVisible = false
        // Matches the close stagger at 50 ms per action, e.g. 150 ms for 3 actions, so the main
        // button hides after its children.
        val delay = if (isOpen) 50 * actions!!.size else 0
        close(true)
        if (delay == 0)
            mainFab.hide()
        else {
            // The animator only acts as a timer; its end hides the main button.
            val anim = ValueAnimator.ofInt(0, delay)
            anim.duration = delay.toLong()
            anim.start()
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    mainFab.hide()
                }
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }
    }
}
