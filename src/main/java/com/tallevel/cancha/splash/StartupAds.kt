/*
 * Loads the two splash-screen ads, a bottom banner from the "arranque" config and a full-screen
 * flip ad from "arranquefull", and then hands control back through a callback once the splash is
 * done. load checks the user profile and then, on the main thread, builds the bottom ad before the
 * flip ad. Each ad goes into its own container, either as an AdvertisementNexus (adType 1) or as a
 * URL-based Advertisement. Ad listeners set the shared StartupAd flags (ready, visible, startTime)
 * and call validateAdsReady, which notifies adUpdateListener once both ads are ready. finish reads
 * the same flags to decide how long to wait and whether to flip to the flip container.
 */
package com.tallevel.cancha.splash

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import com.tallevel.cancha.clients.CustomWebViewClient
import com.tallevel.cancha.database.DatabaseManager
import com.tallevel.cancha.utils.GI
import com.tallevel.cancha.utils.Utils
import com.tallevel.cancha.views.FlipView
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When silentMode is true, ads still load, but finish runs its callback at once with no wait and
 * no flip.
 */
class StartupAds(val dbm: DatabaseManager, private val silentMode: Boolean = false) {

    /**
     * Holds the banner's state; finish uses its visible and startTime to work out the remaining
     * wait.
     */
    var bottomAd = StartupAd(StartupAd.AD_TYPE.BOTTOM)
    /**
     * Holds the full-screen ad's state; finish flips only when its ready flag is true.
     */
    var flipAd = StartupAd(StartupAd.AD_TYPE.FLIP)
    /**
     * Set to true when the user profile excludes ads; from then on finish calls back at once and
     * awaitBottomAd does not wait.
     */
    var skipAds = false
    var preloaded = false
    /**
     * Runs from validateAdsReady each time it is called while both ready flags are true, so it can
     * run more than once.
     */
    var adUpdateListener: AdUpdateListener? = null

    private fun initBottomAd(context: Activity) {

        Log.d(TAG, "InitBottomAd")

        // If this check fails, only skipAds is set and validateAdsReady is not called from here.
        if (!skipAds && Utils.showAdsByUserProfile(context, 1)) {

            bottomAd.config = dbm.getAdConfig("arranque", Utils.getIdGrupo(context))

            val densidad = Screen.getDensidad(context)

            val adAdapter = object : ADListener {
                override fun onADSuccess(advert: BaseAdvertisement) {
                    bottomAd.onAdReady(context, advert)
                    validateAdsReady()
                    Log.d(TAG, "bottomAd onAdSuccess")
                }

                override fun refreshView(advert: BaseAdvertisement) {
                    bottomAd.refreshAdView(context)
                    // The startTime of 0 marks a timer that has not started, so a later refresh
                    // does not restart the countdown that finish measures.
                    if (!bottomAd.visible && bottomAd.startTime == 0L) {
                        bottomAd.startTime = System.currentTimeMillis()
                        bottomAd.visible = true
                    }
                }

            }


            // An adType of 1 picks the AdvertisementNexus path; any other value loads the config
            // url as a web ad.
            val isCommonAd = bottomAd.config.adType == 1

            val adContainer = context.findViewById<ViewGroup>(R.id.Load_lyt_adContainer)

            // When the ad should not show, the else branch still marks it ready, so
            // validateAdsReady can pass as soon as the flip ad is ready.
            if (bottomAd.config.shouldShowAd(bottomAd.config.getPlacement(context), isCommonAd)) {

                val closeAdClickListener = View.OnClickListener { v: View ->
                    if (adContainer != null) {
                        bottomAd.visible = false
                        // A close whose view tag is "automated" (any case) does not save the
                        // "arranque" timestamp; other closes save the current time.
                        if(!"automated".equals(v.getTag().toString(), ignoreCase = true))
                            Utils.getDataManager(v.getContext())
                                    .saveAdConfigTimestamp("arranque", System.currentTimeMillis())

                        // INVISIBLE rather than GONE keeps the container's space in the layout.
                        adContainer.visibility = View.INVISIBLE
                    }
                }

                if (isCommonAd) {
                    if (bottomAd.config.hasPlacements()) {
                        bottomAd.config.setOpenExBrowser(dbm.getConfig("ad_open_browser"))
                        bottomAd.config.animacion = 0

                        val advertisement = AdvertisementNexus.getInstance(adContainer.context, bottomAd.config)

                        // This first height uses the container's current measured width;
                        // onAdLoaded works it out again after layout.
                        adContainer.getLayoutParams().height = advertisement.getAdHeight(adContainer.measuredWidth)

                        advertisement.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
                                val adLayout = context.findViewById<ViewGroup>(R.id.Load_lyt_adContainer)
                                adLayout.setVisibility(View.VISIBLE)
                                adLayout.getLayoutParams().height = advertisement.getAdHeight(adLayout.getMeasuredWidth())
                                bottomAd.visible = true
                                bottomAd.startTime = System.currentTimeMillis()
                                bottomAd.ready = true
                                validateAdsReady()
                                Log.d(TAG, "bottomAd onAdLoaded")
                            }

                            // A failure marks the ad ready but not visible, and does not call
                            // validateAdsReady itself.
                            override fun onAdFailed() {
                                bottomAd.visible = false
                                bottomAd.ready = true
                            }

                        })

                        advertisement.setCloseListener(closeAdClickListener)
                        // Clears any nexus already in the container before the new one is added.
                        AdvertisementNexus.destroyNexus(adContainer)
                        adContainer.addView(advertisement)


                    } else {
                        // With no placements, only visible is cleared here; ready keeps its
                        // current value.
                        bottomAd.visible = false
                    }
                } else {

                    adContainer.removeAllViews()

                    // Screen size in dp for the ad URL, e.g. 1080 px / 2.625 density = 411.
                    val ancho = (Screen.getWidth(context) / densidad).toInt()
                    val alto = (Screen.getHeight(context) / densidad).toInt()

                    val adURL = Utils.processAdUrl(context, bottomAd.config.url,
                            ancho, alto, null, null)

                    val ignoreDomains = Utils.getDataManager(context).getConfig("ignore_domains")

                    val advertisement = Advertisement.getInstance(context, adURL, bottomAd.config, adAdapter, ignoreDomains,false, CustomWebViewClient())
                    advertisement.setCloseListener(closeAdClickListener)
                    advertisement.view.setBackgroundColor(ContextCompat.getColor(context, R.color.splash_background))
                    adContainer.addView(advertisement)

                    // Fixes the container height up front; refreshAdView later switches it to
                    // WRAP_CONTENT for this same case.
                    if (bottomAd.config.isSiempreVisible)
                        adContainer.getLayoutParams().height = bottomAd.config.getAdContainerHeight(context)

                }

                // In debug mode a type indicator is always attached. Otherwise an ad tag is
                // attached only when the url is non-empty, does not contain "promos.htm" in any
                // case, and the "adtag" config parses to 1 (it defaults to 0).
                if (GI.DEBUG_MODE_ENABLED) {
                    AdConfig.attachIndicator(GI.DEBUG_MODE_ENABLED, bottomAd.config.adType, adContainer)
                } else {
                    if (!Utilities.isNullorEmpty(bottomAd.config.url)
                            && bottomAd.config.url?.lowercase()?.contains("promos.htm") != true
                            && Utilities.coarseInt(dbm.getConfig("adtag"), 0) == 1) {
                        AdConfig.attachAdIndicator(bottomAd.config.adType, adContainer, 0 )
                    }
                }

            }else{
                bottomAd.visible = false
                bottomAd.ready = true
            }

        } else {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios Arranque!")
            skipAds = true
        }

    }

    /**
     * Unlike initBottomAd, this has no profile check, and its ad becomes ready only on a
     * successful load. If the ad is skipped or fails, flipAd.ready stays false, so finish calls
     * back without flipping.
     */
    private fun initFlipAd(context: Activity) {
        Log.d(TAG, "initFlipAd")
        flipAd.config = dbm.getAdConfig("arranquefull", Utils.getIdGrupo(context))

        val commonAd = flipAd.config.adType == 1
        val densidad = Screen.getDensidad(context)

        if (flipAd.config.shouldShowAd(flipAd.config.getPlacement(context), commonAd)) {

            val adContainer = context.findViewById<View>(R.id.Load_rly_flipContainer) as RelativeLayout

            // Closing the flip ad only logs; no state changes.
            val closeAdClickListener = View.OnClickListener { view: View? ->
                Log.d(TAG, "closeFlipAd")
            }

            if (commonAd) {

                if (flipAd.config.hasPlacements()) {
                    flipAd.config.setOpenExBrowser(dbm.getConfig("ad_open_browser"))

                    val advertisementNexus = AdvertisementNexus.getInstance(adContainer.context, flipAd.config)
                    advertisementNexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                        override fun onAdLoaded(nexus: AdvertisementNexus?) {
                            flipAd.ready = true
                            validateAdsReady()
                        }
                        // flipAd.ready stays false, so finish will not flip and validateAdsReady
                        // cannot pass.
                        override fun onAdFailed() {
                            Log.w("AdvertisementNexus", "FLIP FAILED !")
                        }
                    })
                    AdvertisementNexus.destroyNexus(adContainer)
                    advertisementNexus.setCloseListener(closeAdClickListener)
                    adContainer.addView(advertisementNexus)
                }

            } else {

                val ancho = (Screen.getWidth(context) / densidad).toInt()
                val alto = (Screen.getHeight(context) / densidad).toInt()
                val adURL = Utils.processAdUrl(context, flipAd.config.url, ancho, alto, null, null)

                val adListener = object : ADListener {
                    override fun onADSuccess(advert: BaseAdvertisement) {
                        flipAd.ready = true
                        validateAdsReady()
                    }
                    override fun refreshView(advert: BaseAdvertisement) {
                        flipAd.refreshAdView(context, advert)
                    }
                }

                val ignoreDomains = Utils.getDataManager(context).getConfig("ignore_domains")

                val advertisement = Advertisement.getInstance(context, adURL, flipAd.config, adListener, ignoreDomains,false, CustomWebViewClient())

                // The web flip ad starts at zero height; refreshAdView sets its real height from
                // htmlHeight once content reports it.
                advertisement.view.getLayoutParams().height = 0
                advertisement.setCloseListener(closeAdClickListener)

                adContainer.removeAllViews()
                adContainer.addView(advertisement)

            }

            if (GI.DEBUG_MODE_ENABLED) {
                AdConfig.attachIndicator(GI.DEBUG_MODE_ENABLED, flipAd.config.adType, adContainer)
            } else {
                if (!Utilities.isNullorEmpty(flipAd.config.url)
                    && flipAd.config.url?.lowercase()?.contains("promos.htm") != true
                    && Utilities.coarseInt(dbm.getConfig("adtag"), 0) == 1
                ) {
                    AdConfig.attachAdIndicator(flipAd.config.adType, adContainer, 0 )
                }
            }

        }
    }

    /**
     * verifica si aplica la lógica de saltear anuncios
     * @param context
     * @return true si salto corresponde
     */
    private fun mustSkipAds(context: Context): Boolean {

        // Calls validateAdsReady when skipping, but the listener runs only if both ready flags are
        // already true.
        if (!Utils.showAdsByUserProfile(context, 1)) {
            skipAds = true
            validateAdsReady()
        }

        return skipAds
    }


    /**
     * Valida si los anuncios de arranque ya están listos o cargados y ejecuta el listener adUpdateListener
     */
    internal fun validateAdsReady() {
        // All three conditions are needed; a missing listener makes this a no-op.
        if (bottomAd.ready && flipAd.ready && adUpdateListener != null)
            adUpdateListener!!.run()
    }

    /**
     * Espera el tiempo que resta del anuncio inferior para finalizar anuncios de Arranque.
     * No esperar si
     * - no hay anuncio inferior visible
     * - ya transcurrió el tiempo mínimo de espera
     * - skip anuncios en true
     */
    suspend fun awaitBottomAd(remaining: Long, minWait: Int) {
        Log.d(TAG, "startWait " + minWait + " - " + remaining)
        // Waits for the rest of minWait, e.g. minWait 5000 and remaining 2000 gives a 3000 ms
        // delay; it does not wait when ads are skipped or the banner is hidden.
        if (remaining < minWait
            && !skipAds
            && bottomAd.visible
        ) {
            Log.d(TAG, "startWait $minWait - $remaining")
            delay(minWait.toLong() - remaining)
            Log.d(TAG, "endWait")

        } else {
            Log.e(TAG, "Not waiting because no Ad with available time = ${remaining < minWait }")
        }
    }

    /**
     * Flip to home progressively
     *
     * @param context
     * @param callback
     */
     fun finish(context: Activity, callback: Runnable) {

         // A new scope is created on each call and is not cancelled here.
         val scope = CoroutineScope(Dispatchers.IO)

        scope.launch {

            val currentTime = System.currentTimeMillis()

            // tiempo is in seconds, and 0 means 3 seconds; e.g. tiempo 5 gives 5000 ms, and a
            // banner shown 1200 ms ago leaves 3800 ms.
            val bottomAdTime = (if (bottomAd.config.tiempo == 0) 3 * 1000 else bottomAd.config.tiempo * 1000).toLong()
            // If startTime is still 0, the elapsed time is the whole epoch time, so the result is
            // negative and no delay follows.
            val bottomAdRemaining = bottomAdTime - (currentTime - bottomAd.startTime)

            withContext(Dispatchers.Main) {

                // Leaves only the withContext block, with the callback already run.
                if (skipAds || silentMode){ //No esperar ni flipear si se saltan los anuncios u ocultar anuncios
                    callback.run()
                    return@withContext
                }

                var delayTime: Long = 0
                // Waits only for a banner that is still visible and has time left; a closed banner
                // gives a delay of 0.
                if(bottomAd.visible && bottomAdRemaining > 0){
                    delayTime = bottomAdRemaining
                }
                delay(delayTime)
                if (flipAd.ready){

                    // The flip animation length uses the same seconds-to-ms rule, with the same
                    // 3-second default.
                    val flipTime = if(flipAd.config.tiempo == 0) 3 * 1000 else flipAd.config.tiempo * 1000

                    val mainLayout = context.findViewById<View>(R.id.Load_rly_main) as ViewGroup
                    val adFlip = context.findViewById<View>(R.id.Load_rly_flipContainer) as ViewGroup
                    val flipView = FlipView(context, mainLayout, adFlip)
                    // The callback is handed to FlipView.flip instead of being run here.
                    flipView.flip(flipTime.toLong(), callback)

                }else{
                    callback.run()
                }
            }
        }
    }

    /**
     * Retrieves elegible ads
     *
     * @param context
     */
    fun load(context: Activity) {
        // The profile check runs first, and both init calls run in order on the main thread
        // because they touch views.
        if (!mustSkipAds(context))
            CoroutineScope(Dispatchers.Main).launch {
                initBottomAd(context)
                initFlipAd(context)
            }
    }


    fun preload(context: Activity) {
        // Marks the ads as started early, then runs the normal load.
        preloaded = true
        load(context)
    }


    class StartupAd(val type: AD_TYPE) {

        public enum class AD_TYPE {
            BOTTOM,
            FLIP
        }

        /**
         * visible drives the banner's container visibility and finish's wait; ready drives
         * validateAdsReady; startTime of 0 means not yet shown.
         */
        var visible = false
        var ready = false
        var startTime = 0L
        var config: AdConfig = AdConfig()

        /**
         * Validación y reinicio del contenido del anuncio ya clonado al contenedor correspondiente
         *
         * @param ctx
         * @param ad
         */
        fun onAdReady(ctx: Activity, ad: BaseAdvertisement) {
            // For FLIP ads only ready is set; the layout work below is for the banner only.
            ready = true
            if (type == AD_TYPE.BOTTOM) {

                //Agregar al viewGroup
                val bottomAd = ad

                val adContainer = ctx.findViewById<ViewGroup>(R.id.Load_lyt_adContainer)
                adContainer.removeAllViews()

                val viewParent = bottomAd.viewParent
                // The ad's view is detached from its previous parent first, since a view can have
                // only one parent when added to the container.
                if (viewParent != null)
                    (viewParent as ViewGroup).removeAllViews()

                val densidad = Screen.getDensidad(ctx)
                // htmlWidth and htmlHeight are scaled by density, e.g. 320 × 3.0 = 960 px.
                val htmlWidth = (bottomAd.htmlWidth * densidad).toInt()
                val htmlHeight = (bottomAd.htmlHeight * densidad).toInt()

                bottomAd.setDimens(htmlWidth, htmlHeight)

                adContainer.addView(bottomAd.view as ViewGroup)
                visible = true
                startTime = System.currentTimeMillis()

            }
        }

        /**
         * Refresca el contenido del anuncio ya clonado al contenedor correspondiente
         *
         * @param ctx
         * @param ad
         */
        fun refreshAdView(ctx: Activity, ad: BaseAdvertisement? = null) {
            if (type == AD_TYPE.BOTTOM) {

                val adContainer = ctx.findViewById<ViewGroup>(R.id.Load_lyt_adContainer)

                // Only the first child is resized, and it is cast to Advertisement, which matches
                // the view added by the web path.
                if (adContainer.childCount > 0) {
                    val bottomAd = adContainer.getChildAt(0) as Advertisement
                    val context = adContainer.context
                    val densidad = Screen.getDensidad(context)

                    val htmlWidth = (bottomAd.htmlWidth * densidad).toInt()
                    val htmlHeight = (bottomAd.htmlHeight * densidad).toInt()

                    bottomAd.setDimens(htmlWidth, htmlHeight)
                    // The container width follows the ad's scaled width; the height is freed to
                    // WRAP_CONTENT only for always-visible configs.
                    adContainer.layoutParams.width = (bottomAd.htmlWidth * densidad).toInt()
                    if (config.isSiempreVisible)
                        adContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT
                    adContainer.requestLayout()
                }

                // Visibility follows the visible flag, so a banner closed by the user stays
                // invisible after later refreshes.
                adContainer.visibility =
                    if (visible) View.VISIBLE else View.INVISIBLE //Mantener invisible

            } else {

                    val flipAd = ad
                    // Nothing happens for a null ad or an htmlHeight of 0 or less, so the flip
                    // view stays at zero height until content reports its size.
                    if (flipAd != null) {
                        val context = flipAd.view.context
                        if (flipAd.htmlHeight > 0) {

                            // Height in px from htmlHeight × density, while setDimens gets the
                            // full screen size.
                            flipAd.view.layoutParams.height = (flipAd.htmlHeight * Screen.getDensidad(context)).toInt()
                            flipAd.setDimens(Screen.getWidth(context), Screen.getHeight(context)) //ancho y altura

                            if (flipAd.viewParent != null)
                                flipAd.viewParent?.requestLayout()
                        }
                    }
                }

        }

    }

    companion object {
        /**
         * Log tag for the messages in this class.
         */
        const val TAG = "StartupAds"
    }


    /**
     * As a fun interface it can be assigned a lambda; it is invoked from validateAdsReady.
     */
    public fun interface AdUpdateListener {
        public fun run()
    }
}
