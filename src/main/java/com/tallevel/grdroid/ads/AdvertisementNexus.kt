/*
 * Builds and runs a self-contained banner ad view. getInstance constructs the layout, which
 * initialises the ad SDK. buildAdvertisement then creates the BannerAdView from the AdConfig
 * placement, adds an optional top margin strip and close button, and ties them together with a
 * ConstraintSet. The ad request is deferred to a main-thread coroutine, so the view can first be
 * attached to its parent and measured. CustomAdListener reacts to SDK callbacks and shows the
 * parent container on the first load, while changeVisibility handles showing, hiding, timed
 * auto-close and teardown, with an optional slide animation. The destroyed flag is shared by
 * destroy and the deferred load, and it stops a removed view from requesting an ad.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.appnexus.opensdk.ANClickThroughAction
import com.appnexus.opensdk.AdListener
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.BannerAdView
import com.appnexus.opensdk.NativeAdResponse
import com.appnexus.opensdk.ResultCode
import com.appnexus.opensdk.XandrAd
import com.appnexus.opensdk.utils.Settings
import com.tallevel.grdroid.R
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

/**
 * The AdConfig is nullable only so the editor constructor can pass null; every build and
 * visibility path dereferences it with !!, so real instances need a non-null config.
 */
class AdvertisementNexus private constructor(
    context: Context,
    private val adConfig: AdConfig?
) : ConstraintLayout(context) {

    /**
     * SDK banner created by buildBanner; it is null until then, and every later step checks it
     * before use.
     */
    private var bav: BannerAdView? = null

    private var closeButton: AppCompatImageButton? = null
    /**
     * Owner's listener, notified both on a manual close and on the timed auto-close.
     */
    private var parentCloseListener: OnClickListener? = null
    /**
     * Receives load success or failure, called from CustomAdListener after this view has reacted
     * itself.
     */
    private var adListener: AdvertisementListener? = null

    /**
     * Placement width and height as given by the placement and passed to setAdSize; they are
     * multiplied by densidad wherever pixels are needed.
     */
    private var adBaseWidth = 0
    private var adBaseHeight = 0
    /**
     * Set by destroy and checked by the deferred load, so a view destroyed before the coroutine
     * runs never calls loadAd.
     */
    private var destroyed = false
    /**
     * Pixel height of the strip above the banner that holds the close button; 0 when the ad cannot
     * be closed.
     */
    private var buttonOverlap = 0
    private var densidad = 0f

    /**
     * Tags the clicked view with the config position so the owner can tell which ad was closed,
     * then hides the container and destroys the ad.
     */
    private val closeListener = OnClickListener { v: View ->
        if (parentCloseListener != null) {
            v.tag = adConfig?.posicion
            parentCloseListener!!.onClick(v)
        }
        changeVisibility(false, true)
    }

    init {
        Log.d(TAG, "AdvertisementNexus init")
        // Initialises the SDK each time an instance is created; the listener only logs completion,
        // and the deferred load checks isInitialised before requesting.
        XandrAd.init(GR_MEMBER_ID, context, true, AdInitListener())
        // Sends the system WebView user agent with ad requests.
        Settings.getSettings().ua = WebSettings.getDefaultUserAgent(context)
    }

    /**
     * Constructor sobrecargado para evitar errores en la vista preview del Editor de Layout.
     */
    constructor(context: Context) : this(context, null) {
        Log.i(TAG, "AdvertisementNexus(Context context)")
        // Only layout previews may use this path; any other caller gets an exception that points
        // them to getInstance.
        if (!this.isInEditMode) {
            throw IllegalArgumentException("AdvertisementNexus class should be instantiated using getInstance(Context, AdConfig) method.")
        }
    }

    /**
     * Construye el banner, el margen y el boton de cierre, y carga el anuncio.
     *
     * @param context [Context]
     */
    private fun buildAdvertisement(context: Context) {

        // The ConstraintSet connections below reference this id as the parent, so it must be set
        // before they are applied.
        id = R.id.Nexus_ctl_container

        densidad = Screen.getDensidad(context)
        // Example: PADDING 6 at density 2.0 gives 12 px.
        val PADDING_PIXEL = (PADDING * densidad).toInt()

        val margin = buildMargin(context)
        margin.setBackgroundColor(Color.TRANSPARENT)

        // Example at density 2.0: 24 + 12 gives a 36 px strip above the banner when the ad is
        // closable.
        buttonOverlap = if (adConfig!!.isCerrable) {
            (12 * densidad).toInt() + PADDING_PIXEL
        } else {
            0
        }

        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        // getPlacement may return null; then only an error is logged, bav stays null, and the rest
        // of the build is skipped, leaving the view empty.
        adConfig!!.getPlacement(context)?.let {
            Log.i(
                TAG,
                "buildAdvertisement() Requesting position: ${adConfig?.posicion} and placement.index ${it.index} | placement.id: ${it.id} | Personalized segmentation: ${adConfig?.pSegmentation}"
            )
            bav = buildBanner(
                context,
                it,
                adConfig!!.pSegmentation
            )
        } ?: run {
            Log.e(TAG, "buildAdvertisement() No placement info for this configuration.")
        }

        if (bav != null) {
            closeButton = buildCloseButton(context)

            // The banner is added first; the margin and close button join only for closable ads,
            // so their ids are absent from the set otherwise.
            addView(bav)
            if (adConfig!!.isCerrable) {
                addView(margin)
                addView(closeButton)
            }

            val set = ConstraintSet()
            // Cloning captures the children just added, so the connections below are layered over
            // their layout params.
            set.clone(this)

            if (adConfig!!.isCerrable) {
                // Closable layout: a full-width strip of height buttonOverlap at the top, the
                // banner filling the space below it, and the close button pinned to the banner's
                // right edge and the strip's top.
                set.connect(R.id.Nexus_lyt_margin, LEFT, R.id.Nexus_ctl_container, LEFT)
                set.connect(R.id.Nexus_lyt_margin, RIGHT, R.id.Nexus_ctl_container, RIGHT)
                set.connect(R.id.Nexus_lyt_margin, TOP, R.id.Nexus_ctl_container, TOP)
                set.constrainHeight(R.id.Nexus_lyt_margin, buttonOverlap)

                set.connect(R.id.Nexus_web_banner, LEFT, R.id.Nexus_ctl_container, LEFT)
                set.connect(R.id.Nexus_web_banner, RIGHT, R.id.Nexus_ctl_container, RIGHT)
                set.connect(R.id.Nexus_web_banner, TOP, R.id.Nexus_lyt_margin, BOTTOM)
                set.connect(R.id.Nexus_web_banner, BOTTOM, R.id.Nexus_ctl_container, BOTTOM)
                set.setMargin(R.id.Nexus_web_banner, TOP, 0)

                set.connect(R.id.Nexus_btn_close, RIGHT, R.id.Nexus_web_banner, RIGHT)
                set.connect(R.id.Nexus_btn_close, TOP, R.id.Nexus_lyt_margin, TOP)
            } else {
                // Non-closable layout: the banner is pinned on all four sides, and a width of 0
                // means match constraints, so it spans the container.
                set.connect(R.id.Nexus_web_banner, LEFT, R.id.Nexus_ctl_container, LEFT)
                set.connect(R.id.Nexus_web_banner, RIGHT, R.id.Nexus_ctl_container, RIGHT)
                set.connect(R.id.Nexus_web_banner, TOP, R.id.Nexus_ctl_container, TOP)
                set.connect(R.id.Nexus_web_banner, BOTTOM, R.id.Nexus_ctl_container, BOTTOM)
                set.constrainWidth(R.id.Nexus_web_banner, 0)
            }

            set.applyTo(this)

            // Dispatchers.Main posts the block instead of running it inline. It therefore runs
            // after getInstance returns, once the caller has had a chance to add this view to a
            // parent and let it be measured.
            CoroutineScope(Dispatchers.Main).launch {
                Log.d(TAG, "buildAdvertisement() ID: ${bav?.id} | destroyed: $destroyed | parent: ${parent}}")
                // A null parent means the view was not attached, or was removed, before this ran;
                // no ad is requested then.
                if (bav != null && !destroyed && parent != null) {

                    val adContainerWidth = (parent as ViewGroup).measuredWidth
                    var adContainerHeight = (parent as ViewGroup).measuredHeight

                    Log.d(
                        TAG,
                        "buildAdvertisement() width: $adContainerWidth | height: $adContainerHeight !"
                    )

                    // An unmeasured parent falls back to the placement height in pixels, e.g. a
                    // height of 50 at density 2.0 gives 100.
                    if (adContainerHeight == 0) {
                        adContainerHeight = (adBaseHeight * densidad).toInt()
                        Log.e(TAG, "buildAdvertisement() CERO HEIGTH !")
                    }

                    if (adConfig!!.isCerrable) {
                        // El anuncio escalado no ocupa todo el ancho: alinea el boton de cierre con su borde derecho
                        if (adContainerHeight.toDouble() / adContainerWidth <= adBaseHeight.toDouble() / adBaseWidth.toDouble()) {
                            // Example: container 1080x137, base 320x50, overlap 36. Since 137/1080
                            // ≈ 0.127 ≤ 0.156, the banner height of 101 scales to a width of
                            // 646.4, leaving 433.6, so the button gets a right margin of 216 px,
                            // half the leftover on each side of a centered banner.
                            val remainingWidth =
                                adContainerWidth - (adContainerHeight - getButtonOverlap()) * (adBaseWidth.toDouble() / adBaseHeight.toDouble())

                            val set = ConstraintSet()
                            set.clone(this@AdvertisementNexus)
                            set.setMargin(
                                R.id.Nexus_btn_close,
                                ConstraintSet.RIGHT,
                                (remainingWidth / 2).toInt()
                            )
                            set.applyTo(this@AdvertisementNexus)
                        }
                    }

                    // If the SDK is not yet initialised, the load is not retried and the banner
                    // stays empty.
                    if (XandrAd.isInitialised()) {
                        this@AdvertisementNexus.bav?.loadAd()
                    } else {
                        Log.e(
                            TAG,
                            "buildAdvertisement() XandrAdvertisement AdvertisementNexus was not initialized!"
                        )
                    }
                } else {
                    Log.e(
                        TAG,
                        "buildAdvertisement() AdvertisementNexus cant be loaded, prematurely removed from parent view."
                    )
                }
            }
        }
    }

    /**
     * Also records the placement size in adBaseWidth and adBaseHeight, which getAdHeight and the
     * deferred load read, so it must run before them.
     */
    private fun buildBanner(context: Context, placement: Placement, pSegmentation: Int): BannerAdView {
        Log.i(TAG, "AdvertisementNexus  buildBanner(Context context, Placement placement) ")
        val banner = BannerAdView(context)
        // definir ranuras de anuncios (Ad Slot)
        adBaseWidth = placement.width
        adBaseHeight = placement.height

        val bTopR = LayoutParams.MATCH_PARENT
        val bBotR = LayoutParams.MATCH_PARENT

        val bannerParams = LayoutParams(bTopR, bBotR)
        banner.id = R.id.Nexus_web_banner
        banner.layoutParams = bannerParams
        var lstCk: List<Keyword>? = null

        // Segment keywords are gathered only when the placement has an id; without one the banner
        // gets no placement id and relies on the inventory code below, if any.
        if (Utilities.Companion.isNullorEmpty(placement.id) == false) {
            banner.placementID = placement.id
            Log.i(TAG, "buildBanner() Loading placementId: ${placement.id}")
            try {
                Log.i(TAG, "buildBanner() Load Keywords?  ${GRPreferences.getLoadCXAds(context) == "1"} GRPreferences.getLoadCXAds(context) :: ${GRPreferences.getLoadCXAds(context)}")
                Log.i(TAG, "buildBanner() pSegmentation: $pSegmentation")
                // Segments are added only when the stored preference is the string "1".
                if (GRPreferences.getLoadCXAds(context) == "1") {
                    val segments = GRCxense.retrieveCXenseSegments(context)
                    if (!Utilities.Companion.isNullorEmpty(segments)) {
                        // A comma-separated value becomes one app_segs keyword per entry, e.g.
                        // "a,b" adds two; a value without commas becomes a single keyword.
                        if (segments.contains(",")) {
                            val segmentArray = segments.split(",").toTypedArray()
                            for (key in segmentArray) {
                                val customKeyword = Keyword()
                                customKeyword.key = "app_segs"
                                customKeyword.value = key
                                placement.addCustomKeyword(customKeyword)
                            }
                            // With pSegmentation 1, the ad contexts from AppExpMgr are added as
                            // one more app_segs keyword; if AppExpMgr.get() returns null, the
                            // keyword value is null.
                            if (pSegmentation == 1) {
                                val adContextSegments = AppExpMgr.get()?.getAdContexts()
                                val keyword = Keyword()
                                keyword.key = "app_segs"
                                keyword.value = adContextSegments
                                placement.addCustomKeyword(keyword)
                            }
                        } else {
                            val keyword = Keyword()
                            keyword.key = "app_segs"
                            keyword.value = segments
                            Log.i(TAG, "* Inserting segments2 \"app_segs\" : $segments")
                            Log.i(TAG, "* Inserting CustomKeyword1 : $keyword")
                            placement.addCustomKeyword(keyword)
                            if (pSegmentation == 1) {
                                val adContextSegments = AppExpMgr.get()?.getAdContexts()
                                val keyword = Keyword()
                                keyword.key = "app_segs"
                                keyword.value = adContextSegments
                                placement.addCustomKeyword(keyword)
                            }
                        }
                    } else {
                        Log.e(TAG, "No existen SEGMENTOS configurados!")
                    }
                }
            } catch (ex: Exception) {
                // Any failure while gathering segments is logged, and the banner is still built
                // without the remaining keywords.
                Log.e(TAG, "Error al insertar segmentos CXense: ${ex.message}")
            }
        } else {
            Log.e(TAG, "buildBanner() No se tiene placementId definido.")
        }

        if (!Utilities.Companion.isNullorEmpty(placement.inventoryCode)) {
            // An inventory code, when present, is set together with the member id.
            banner.setInventoryCodeAndMemberID(GR_MEMBER_ID, placement.inventoryCode)
        }

        // Copies every custom keyword held by the placement, including the segment keywords added
        // above, onto the banner request.
        lstCk = placement.lstCustomKeywords
        if (lstCk != null) {
            for (ck in lstCk) {
                banner.addCustomKeywords(ck.key, ck.value)
            }
        }

        // Requests the placement's exact size; resize-to-fit below scales the creative to the
        // container.
        banner.setAdSize(adBaseWidth, adBaseHeight)

        // RETURN_URL leaves opening the link to the app: the click URL comes back through
        // onAdClicked(adView, clickUrl), which opens it in WebviewActivity.
        banner.clickThroughAction =
            if (adConfig!!.isOpenExBrowser) ANClickThroughAction.OPEN_DEVICE_BROWSER else ANClickThroughAction.RETURN_URL

        Log.i(TAG, "buildBanner() adConfig.isOpenExBrowser()?: ${adConfig!!.isOpenExBrowser}, adConfig.isUseAllWidth()?: ${adConfig!!.isUseAllWidth}")

        banner.setResizeAdToFitContainer(true)
        // With isUseAllWidth the banner may expand to the screen width; getAdHeight uses the same
        // flag to pick the width-scaled height.
        banner.expandsToFitScreenWidth = adConfig!!.isUseAllWidth

        // 0 turns off the SDK's automatic refresh.
        banner.autoRefreshInterval = 0
        banner.setAdAlignment(BannerAdView.AdAlignment.CENTER)
        banner.adListener = CustomAdListener()

        return banner
    }

    /**
     * The button starts INVISIBLE and is revealed in onAdLoaded, so it does not appear over a slot
     * before the loaded path runs.
     */
    private fun buildCloseButton(context: Context): AppCompatImageButton {
        val PADDING_PIXEL = (PADDING * Screen.getDensidad(context)).toInt()
        val button = AppCompatImageButton(context)
        button.id = R.id.Nexus_btn_close
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        button.layoutParams = params
        button.visibility = INVISIBLE
        button.setOnClickListener(closeListener)
        button.setPadding(PADDING_PIXEL, PADDING_PIXEL, PADDING_PIXEL, PADDING_PIXEL)
        button.setImageDrawable(
            VectorDrawableCompat.create(
                context.resources,
                R.drawable.ic_cross_white,
                null
            )
        )
        button.background = ContextCompat.getDrawable(context, R.drawable.ic_close_dialog)
        // Elevation keeps the button drawn above its sibling banner.
        ViewCompat.setElevation(button, 2f)
        return button
    }

    private fun buildMargin(context: Context): View {
        val margin = LinearLayout(context)
        margin.id = R.id.Nexus_lyt_margin

        // The height is whatever buttonOverlap holds at call time; buildAdvertisement calls this
        // before computing it, and the ConstraintSet later sets the strip height with
        // constrainHeight.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, buttonOverlap)

        margin.layoutParams = params
        return margin
    }

    /**
     * Acts on the parent container, not on this view: the parent's visibility is toggled and the
     * parent is animated. A null parent makes the call a no-op. With delete true, the ad is
     * destroyed and the container emptied once it is hidden.
     */
    private fun changeVisibility(show: Boolean, delete: Boolean) {
        val v = parent as ViewGroup?
        v?.let {
            // An animacion above 0 selects the animated path; 0 or less switches visibility at
            // once.
            if (adConfig!!.animacion > 0) {
                val anim = AnimationUtils.loadAnimation(
                    context,
                    if (show) R.anim.ad_slide_up else R.anim.ad_slide_down
                )

                // For a deleting hide, teardown waits for the slide-down to end, so the animation
                // plays on a container that still holds the ad.
                if (!show) {
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            val v = parent as ViewGroup?
                            v?.let {
                                if (delete) {
                                    // Treats the container's first child as this ad, as
                                    // destroyNexus also does.
                                    val adView = it.getChildAt(0) as AdvertisementNexus
                                    adView.destroy()
                                    it.removeAllViews()
                                }
                            }
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }

                // Timed auto-close: tiempo is in seconds, e.g. 5 closes 5000 ms after the slide-up
                // ends if the container is still VISIBLE, and notifies the owner with tag
                // "automated" instead of the position tag. Show and hide are exclusive, so only
                // one listener is set per call.
                if (show && adConfig!!.tiempo > 0) {
                    anim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                val v = parent as ViewGroup?
                                v?.let {
                                    if (it.visibility == VISIBLE) {
                                        changeVisibility(false, true)
                                        if (parentCloseListener != null) {
                                            closeButton?.tag = "automated"
                                            parentCloseListener?.onClick(closeButton)
                                        }
                                    }
                                }
                            }, (adConfig!!.tiempo * 1000).toLong())
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                }

                // Showing waits ANIM_START_OFFSET (1000 ms) before sliding; hiding starts at once.
                anim.startOffset = if (show) ANIM_START_OFFSET.toLong() else 0
                it.startAnimation(anim)

                // Visibility changes as soon as the animation starts, not when it ends.
                it.visibility = if (show) VISIBLE else INVISIBLE
            } else {
                it.visibility = if (show) VISIBLE else INVISIBLE
                // Without animation, a deleting hide tears down immediately, while a plain hide
                // only sets INVISIBLE.
                if (!show && delete) {
                    destroy()
                    it.removeAllViews()
                }
            }
        }
    }

    /**
     * Marks the view destroyed first, so a still-pending deferred load skips loadAd, then releases
     * the banner.
     */
    fun destroy() {
        destroyed = true
        bav?.destroy()
    }

    /**
     * Returns the pixel height the container needs: banner plus close strip plus 1. The static
     * height uses the density-scaled placement height, and the dynamic one scales containerWidth
     * by the ad's aspect ratio. The smaller wins unless isUseAllWidth forces the dynamic one.
     * Example at density 2.0, base 320x50, overlap 36: static is 137; a width of 1080 gives 205,
     * so 137 is returned; a width of 500 gives 115, so 115 is returned.
     */
    fun getAdHeight(containerWidth: Int): Int {
        val adHeightStatic = (adBaseHeight * densidad).toInt() + buttonOverlap + 1
        val adHeightDynamic =
            (containerWidth * (adBaseHeight.toDouble() / adBaseWidth.toDouble())).toInt() + buttonOverlap + 1

        val myAdHeigth =
            if (adConfig!!.isUseAllWidth || adHeightDynamic < adHeightStatic) adHeightDynamic else adHeightStatic

        Log.i(TAG, "containerWidth : $containerWidth myAdHeigth: $myAdHeigth")
        return myAdHeigth
    }

    /**
     * Read by the deferred load to subtract the strip before scaling the banner width.
     */
    fun getButtonOverlap(): Int {
        return buttonOverlap
    }

    /**
     * Hides the container without destroying the ad, so show can bring it back.
     */
    fun hide() {
        changeVisibility(false, false)
    }

    fun setAdvertisementListener(adListener: AdvertisementListener) {
        this.adListener = adListener
    }

    fun setCloseListener(closeListener: OnClickListener) {
        parentCloseListener = closeListener
    }

    fun show(show: Boolean) {
        changeVisibility(show, false)
    }

    fun show() {
        changeVisibility(true, false)
    }

    interface AdvertisementListener {
        fun onAdFailed()
        fun onAdLoaded(ad: AdvertisementNexus?)
    }

    /**
     * Inner class, so SDK callbacks can reach this view's close button, listeners and config.
     */
    inner class CustomAdListener : AdListener {

        override fun onAdLoaded(nativeAdResponse: NativeAdResponse) {
            Log.d(
                TAG, "Ad AppNexus onAdLoaded() : " +
                        "${nativeAdResponse.title} : " +
                        "${nativeAdResponse.description} : " +
                        "${nativeAdResponse.additionalDescription} : " +
                        nativeAdResponse.callToAction
            )
        }


        override fun onAdLoaded(adView: AdView) {
            Log.d(TAG, "Ad AppNexus onAdLoaded(AdView adView)")

            // The close button is revealed once the loaded path runs, and only for closable
            // configs.
            closeButton?.visibility =  if(adConfig!!.isCerrable) VISIBLE else INVISIBLE

            // The first load slides the container in and tags the AdView; later loads of the same
            // view skip the show animation.
            if (TAG_RELOAD != adView.tag) {
                changeVisibility(true, false)
                adView.tag = TAG_RELOAD
            }

            adListener?.onAdLoaded(this@AdvertisementNexus)
        }

        override fun onLazyAdLoaded(adView: AdView?) {
            Log.i(
                TAG,
                "onLazyAdLoaded() adView: ${adView?.id} ${adView?.tag}"
            )
        }

        override fun onAdRequestFailed(adView: AdView, resultCode: ResultCode) {
            Log.e(
                TAG, "Ad AppNexus Failed: " +
                        "resultCode.code:${resultCode.code}" +
                        " | resultCode.message:${resultCode.message}"
            )
            // Failures tint the background by result code: light gray for no fill, dark gray for a
            // network error and black for an invalid request; other codes leave it unchanged.
            if (resultCode.code == ResultCode.UNABLE_TO_FILL) {
                this@AdvertisementNexus.setBackgroundColor(Color.LTGRAY)
            } else if (resultCode.code == ResultCode.NETWORK_ERROR) {
                this@AdvertisementNexus.setBackgroundColor(Color.DKGRAY)
            } else if (resultCode.code == ResultCode.INVALID_REQUEST) {
                this@AdvertisementNexus.setBackgroundColor(Color.BLACK)
            }
            adListener?.onAdFailed()
            // In debug mode a failed request still runs the loaded path, which shows the tinted
            // container and reports onAdLoaded after onAdFailed.
            if (getDebugMode()) onAdLoaded(adView)
        }

        override fun onAdClicked(adView: AdView, clickUrl: String) {
            Log.i(TAG, "onAdClicked() clickUrl: $clickUrl")
            // Only URLs containing "://" are opened; others are only logged.
            if (clickUrl.contains("://")) {
                WebviewActivity.Companion.openWeb(clickUrl, context, false, true)
            }
        }

        override fun onAdClicked(adView: AdView) {
            Log.i(TAG, "onAdClicked() adView id:${adView.id}|placementID:${adView.placementID}")
        }

        override fun onAdImpression(adView: AdView?) {
            Log.i(
                TAG,
                "onAdImpression() adView: ${adView?.id} ${adView?.tag}"
            )
        }

        override fun onAdCollapsed(adView: AdView) {
            Log.i(TAG, "onAdCollapsed() ${adView.id} ${adView.id}")
        }

        override fun onAdExpanded(adView: AdView) {
            Log.i(TAG, "onAdExpanded() ${adView.id} ${adView.id}")
        }
    }

    companion object {
        private const val WAIT_SHORT = 500
        private const val ANIM_START_OFFSET = 1000
        private const val PADDING = 6
        private const val TAG_RELOAD = "reload"
        const val TAG = "AdvertisementNexus"
        /**
         * Member id shared by SDK init and inventory-code requests.
         */
        private const val GR_MEMBER_ID = 8125
        /**
         * Process-wide flag shared by all instances and read in onAdRequestFailed.
         */
        private var debugMode = false

        /**
         * Tears down an ad placed as the container's first child; any other first child, or an
         * empty or null container, is left untouched. Views are removed before the banner is
         * destroyed.
         */
        @JvmStatic
        fun destroyNexus(adContainer: ViewGroup?) {
            if (adContainer != null) {
                if (adContainer.childCount > 0) {
                    val view = adContainer.getChildAt(0)
                    if (view is AdvertisementNexus) {
                        adContainer.removeAllViews()
                        view.destroy()
                    }
                }
            }
        }

        /**
         * Constructs, then builds; the config must be non-null because the build dereferences it
         * with !!. The ad request happens later, after this returns.
         */
        @JvmStatic
        fun getInstance(context: Context, adc: AdConfig?): AdvertisementNexus {
            Log.i(TAG, "AdvertisementNexus  getInstance(Context context, AdConfig adc) ")
            val adn = AdvertisementNexus(context, adc)
            adn.buildAdvertisement(context)
            return adn
        }

        fun setDebugMode(show: Boolean) {
            debugMode = show
        }

        fun getDebugMode(): Boolean {
            return debugMode
        }
    }
}
