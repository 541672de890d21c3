/*
 * Wraps the PDF layout view to turn raw touches and zoom callbacks into scroll, tap and zoom
 * events for one PdfGestureListener. On ACTION_DOWN it records the time, start height and reset
 * flags; on ACTION_UP it classifies the gesture as a vertical swipe, a tap or nothing. A single
 * tap is reported only after a 300 ms wait, and a double tap handled in between cancels it. Zoom
 * start and end callbacks keep mZoomFlag and zoomStart up to date so a pinch is not reported as a
 * swipe, and double tap toggles the zoom level. Every touch is still passed on to the base view
 * afterwards.
 */
package com.tallevel.cancha.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent

import com.tallevel.cancha.interfaces.PdfGestureListener
import com.tallevel.grdroid.log.Log
import com.radaee.pdf.Page
import com.radaee.reader.CustomPDFLayout
import com.radaee.reader.PDFLayoutView
import com.radaee.view.ILayoutView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

class CustomPDFReader(context: Context?, attrs: AttributeSet?) : PDFLayoutView(context, attrs),
    ILayoutView.PDFLayoutListener {

    companion object {
        const val TAG = "CustomPDFReader"
        private const val SCROLL_THRESHOLD = 10
        /**
         * Flag values used as states; mZoomFlag starts at 0, which matches none of them, until the
         * first ACTION_DOWN sets it to none.
         */
        private const val ZOOM_FLAG_NONE = -1
        private const val ZOOM_FLAG_START = 1
        private const val ZOOM_FLAG_END = 2
        private const val TAP_FLAG_NONE = -1
        private const val TAP_FLAG_SINGLE = 1
        private const val TAP_FLAG_DOUBLE = 2
    }
    private var pdfGestureListener: PdfGestureListener? = null
    private var mTime: Long = 0
    private var mZoomFlag: Int = 0
    private var mTapFlag: Int = 0
    var zoomStart: Float = 0f
    private var mStartY: Float = 0.toFloat()

    override fun OnPDFBlankTapped(pagebo: Int) {
    }

    override fun OnPDFAnnotTapped(pno: Int, annot: Page.Annotation) {
    }

    override fun OnPDFDoubleTapped(pagebo: Int, x: Float, y: Float): Boolean {
        val start = PDFGetZoom()
        zoom(x.toInt(), y.toInt())
        val end = PDFGetZoom()

        // The second argument is true when the zoom did not grow, meaning it shrank or stayed the
        // same; the third is true when the view sits at its minimum scale.
        pdfGestureListener?.onZoom(this, start >= end, PDFGetMinScale() == PDFGetScale())

        mTapFlag = TAP_FLAG_DOUBLE

        if (pdfGestureListener != null) {
            Log.v(TAG, "Gesture: DOUBLE_TAP")
            pdfGestureListener!!.onTap(this, PdfGestureListener.TAP_DOUBLE)
        }

        return true
    }

    override fun OnPDFLongPressed(pagebo: Int, x: Float, y: Float) {
    }

    override fun OnPDFSelectEnd(text: String) {
    }

    override fun OnPDFOpen3D(path: String) {
    }

    override fun OnPDFOpenAttachment(path: String) {
    }

    override fun OnPDFOpenJS(js: String) {
    }

    override fun OnPDFOpenMovie(path: String) {
    }

    override fun OnPDFOpenRendition(path: String?) {
    }

    override fun OnPDFOpenSound(paras: IntArray, path: String) {
    }

    override fun OnPDFOpenURI(uri: String) {
    }

    override fun OnPDFPageDisplayed(canvas: Canvas, vpage: ILayoutView.IVPage) {
    }

    override fun OnPDFPageChanged(pageno: Int) {
    }

    override fun OnPDFPageRendered(vpage: ILayoutView.IVPage) {
    }

    override fun OnPDFPageModified(pageno: Int) {
    }

    override fun OnPDFSearchFinished(found: Boolean) {
    }

    override fun OnPDFZoomEnd() {
        val end = PDFGetZoom()

        // Leaving the flag at end rather than none keeps the ACTION_UP of a pinch from being taken
        // as a swipe.
        mZoomFlag = ZOOM_FLAG_END

        pdfGestureListener?.inZoom(!(PDFGetMinScale()==PDFGetScale()))

        // zoomStart comes from OnPDFZoomStart, so this comparison is only meaningful when the
        // start callback ran first.
        pdfGestureListener?.onZoom(this, zoomStart >= end, PDFGetMinScale() == PDFGetScale())
    }

    override fun OnPDFZoomStart() {
        // Saved so OnPDFZoomEnd can tell whether the pinch zoomed in or out.
        zoomStart = PDFGetZoom()
        mZoomFlag = ZOOM_FLAG_START
        pdfGestureListener?.inZoom(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // mTime is the time of this touch, used for the tap check on ACTION_UP.
                mTime = System.currentTimeMillis()
                // A double tap detected on this press sets the flag again in super.onTouchEvent.
                mTapFlag = TAP_FLAG_NONE
                mZoomFlag = ZOOM_FLAG_NONE
                mStartY = event.y
            }

            MotionEvent.ACTION_UP -> {
                // Positive when the finger moved down the screen. For example, a press at y 200
                // released at 215 gives 15, which is over the threshold of 10 and is reported as
                // SCROLL_UP.
                val scrollDiff = event.y - mStartY
                // Si no se esta haciendo zoom y la diferencia entre el punto en que empezo el scroll y
                // en donde se soltó sobrepasa el threshold, es un swipe
                if (mZoomFlag == ZOOM_FLAG_NONE && abs(scrollDiff) > SCROLL_THRESHOLD  && pdfGestureListener != null) {
                    Log.v(TAG, "Gesture: SCROLL_${if(scrollDiff > 0) "UP" else "DOWN"}" )

                    pdfGestureListener!!.onScroll(this, if(scrollDiff > 0) PdfGestureListener.SCROLL_UP else PdfGestureListener.SCROLL_DOWN)

                    mTime = 0L
                } else if (System.currentTimeMillis() - mTime < 250) { // tap
                    if (mTapFlag != TAP_FLAG_DOUBLE) mTapFlag = TAP_FLAG_SINGLE
                    CoroutineScope(Dispatchers.Main).launch {
                        // Waiting lets a following double tap set the flag to double, or a new
                        // press reset it to none, before the single tap is reported.
                        delay(300)
                        if (mTapFlag == TAP_FLAG_SINGLE && pdfGestureListener != null) {
                            Log.v(TAG, "Gesture: SINGLE_TAP")
                            pdfGestureListener?.onTap(this@CustomPDFReader, PdfGestureListener.TAP_SINGLE);
                        }
                    }
                } else { // reset
                    mTapFlag = TAP_FLAG_NONE
                    mTime = 0L
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun zoom(x: Int, y: Int) {
        // Alterna entre el zoom minimo y un zoom de 3x
        val scalePt: Float = if (PDFGetZoom() > 2f) 0f else 3f

        // The new zoom is anchored at the tapped point, using the layout position under those view
        // coordinates.
        PDFSetZoom(x, y, m_layout.vGetPos(x, y), scalePt)

        invalidate()

        pdfGestureListener?.let {
            // inZoom is true whenever the scale is above the minimum.
            it.inZoom(!(PDFGetMinScale() == PDFGetScale()))
        }
    }

    fun setOverScroll(overScrollAmount: Int) {
        // The over-scroll amount is forwarded only when the layout is a CustomPDFLayout; otherwise
        // the call does nothing.
        if (m_layout is CustomPDFLayout) {
            (m_layout as CustomPDFLayout).setOverScroll(overScrollAmount)
        }
    }

    fun setPdfGestureListener(pdfGestureListener: PdfGestureListener?) {
        this.pdfGestureListener = pdfGestureListener
    }
}
