/*
 * Shows a list of strings in a focusable popup that closes on an outside touch, placed above or
 * below an anchor view, whichever side has more room. The constructor inflates
 * R.layout.menu_widget through setContentView and attaches a ListaSimpleAdapter to its menu_lista
 * ListView. On each show call the popup reads the anchor's screen bounds, then onMeasureAndLayout
 * measures the content and stores the vertical offset in mPopupY, and the popup is drawn against
 * the right edge at that offset.
 */
package com.tallevel.grdroid.customwebview

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow

import com.tallevel.grdroid.R
import com.tallevel.grdroid.utilerias.Screen

class MenuWidget(
    private val mContext: Context,
    datosLista: Array<String>
) : PopupWindow(mContext) {

    /**
     * Buffers reused on every show call to hold the anchor's screen position and bounds.
     */
    private val mLocation = IntArray(2)
    private val mRect = Rect()
    private val mScreenWidth = Screen.getWidth(mContext)
    private val mScreenHeight = Screen.getHeight(mContext)
    private var mPopupY = 0

    /**
     * The contentView View
     */
    private var v: View? = null

    /**
     * The list object in layout
     */
    val lista: ListView?

    init {
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = true

        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT

        // Has to run before lista is read, because it sets v, the view the list is looked up in.
        setContentView(R.layout.menu_widget)
        lista = v?.findViewById(R.id.menu_lista)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // Lists with more than MAX_VALUES entries get a fixed height of mScreenWidth / 2 instead
        // of wrapping, so longer lists scroll within it.
        if (datosLista.size > MAX_VALUES) {
            params.height = mScreenWidth / 2
        }

        val adapter = ListaSimpleAdapter(mContext, datosLista)
        params.width = mContext.resources.getDimension(R.dimen.ei_ancho_lista_secciones).toInt()
        lista?.layoutParams = params
        lista?.adapter = adapter
    }

    fun onMeasureAndLayout(anchorRect: Rect, contentView: View) {
        contentView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(mScreenWidth, View.MeasureSpec.EXACTLY),
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        val rootHeight = contentView.measuredHeight
        val screenHeight = anchorRect.top
        val anchorBottom = anchorRect.bottom

        // Picks the side with more room: with a 1920 px screen and an anchor from 1500 to 1600,
        // 1500 above beats 320 below, so a 400 px popup gets y = 1100; an anchor from 100 to 200
        // gives y = 200, right below it.
        mPopupY = if (screenHeight > mScreenHeight - anchorBottom) {
            screenHeight - rootHeight
        } else {
            anchorBottom
        }
    }

    fun setContentView(layoutId: Int) {
        val inflater = LayoutInflater.from(mContext)
        v = inflater.inflate(layoutId, null)
        contentView = v
    }

    fun show(anchor: View) {
        val contentView = contentView
            ?: throw IllegalStateException("You need to set the content view using the setContentView method")
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        anchor.getLocationOnScreen(mLocation)

        val anchorLeft = mLocation[0]
        // Indexed assignment on a Rect maps to Rect.set(left, top, right, bottom), giving the
        // anchor's bounds in screen coordinates.
        mRect[anchorLeft, mLocation[1], anchorLeft + anchor.width] = mLocation[1] + anchor.height

        onMeasureAndLayout(mRect, contentView)

        animationStyle = R.style.AnimationPopup
        showAtLocation(anchor, Gravity.TOP or Gravity.RIGHT, 0, mPopupY)
    }

    companion object {
        private const val MAX_VALUES = 5
    }
}
