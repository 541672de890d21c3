/*
 * Holds one ad slot's settings and picks the values that fit the current screen. getIndexSize
 * turns the Screen traits (small multi-window, landscape, tablet) into an index from 0 to 2.
 * Placement lookup and container height both use that index, clamped to the last entry when an
 * array is shorter. shouldShowAd checks for legacy url data or a valid Nexus placement, then
 * applies the expiry window for closable ads. The companion adds coloured label TextViews only to
 * RelativeLayout parents.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.tallevel.grdroid.objects.Indexable
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

class AdConfig : Indexable() {

	var posicion: String? = null
	var url: String? = null
	var animacion = 0
	var tiempo = 0
	var adShowAlways = false
	var isOpenExBrowser = false
	var adType = 0
	var adBrowseOut = 0
	var caducidad = 0
	var useRandomDelay = false
	var timestamp: Long = 0
	var arrContainerHeight: IntArray? = null
	var arrPlacements: Array<Placement?>? = arrayOfNulls(3)
	var arrNexusIndex: Array<String?>? = arrayOfNulls(3)
	var arrTopPadding: IntArray? = null
	var isCerrable = false
	var isSiempreVisible = false
	var isUseAllWidth = false
	var pSegmentation = 0

	/**
	 * The stored height is multiplied by density and truncated: an entry of 50 at density 2.75
	 * gives 137. A null or empty array gives 0.
	 */
	private fun getAdContainerHeight(densidad: Float, isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Int {
		val arrContainer = arrContainerHeight ?: return 0
		if (arrContainer.isEmpty()) {
			return 0
		}
		var index = getIndexSize(isLandscape, isTablet, isMultiwindowSmall)
		// Clamping lets short arrays work: with one entry, a tablet in landscape (index 2) reads
		// entry 0.
		if (index >= arrContainer.size) {
			index = arrContainer.size - 1
		}
		return (arrContainer[index] * densidad).toInt()
	}

	/**
	 * Small multi-window wins over orientation. Phone portrait maps to compact, and phone
	 * landscape and tablet portrait both map to regular; only tablet landscape maps to big.
	 */
	private fun getIndexSize(isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Int {
		//Mas pequeño a mas grande (compact|regular|big)
		return if (isMultiwindowSmall) {
			//Multi-window - compact
			INDEX_COMPACT
		} else if (isLandscape) {
			if (isTablet) {
				//TabletLandscape - big
				INDEX_BIG
			} else {
				//SmartphoneLandscape - regular
				INDEX_REGULAR
			}
		} else if (isTablet) {
			//TabletPortrait - regular
			INDEX_REGULAR
		} else {
			//Orientation Portrait, Device phone
			INDEX_COMPACT
		}
	}

	fun getPlacement(c: Context?): Placement? {
		return if (c != null) getPlacement(Screen.isLandscape(c), Screen.isTablet(c), Screen.isMultiwindowSmall(c)) else null
	}

	fun hasPlacements(): Boolean {
		val placements = arrPlacements
		// Only the first placement must be non-null, and posicion must be set; later entries may
		// stay null.
		return placements != null && placements.isNotEmpty() && placements[0] != null && !Utilities.isNullorEmpty(posicion)
	}

	/**
	 * A non-Nexus request needs a url, and a Nexus request needs a placement with valid data. A
	 * Nexus request that has only a url returns false.
	 */
	fun shouldShowAd(placement: Placement?, isNexus: Boolean): Boolean {
		val withoutLegacyData = Utilities.isNullorEmpty(url)
		val withLegacyData = !withoutLegacyData
		val withoutNexusData = placement == null || !placement.hasValidData()
		val nexusDataEnabled = isNexus && !withoutNexusData
		return if ((!isNexus && withLegacyData) || nexusDataEnabled) {
			//condiciones comunes
			val indefinido = !isCerrable || timestamp == 0L || caducidad == 0
			// caducidad is in seconds and timestamp in milliseconds. With caducidad 3600, the ad
			// shows again once more than 3,600,000 ms have passed; a timestamp later than now also
			// shows it.
			val now = System.currentTimeMillis()
			//calcular tiempo
			indefinido || now < timestamp || now - timestamp > caducidad * 1000L
		} else {
			false
		}
	}

	/**
	 * Each string is parsed with a default of 0. A null array leaves the previous arrTopPadding
	 * unchanged.
	 */
	fun setArrTopPadding(arrPadding: Array<String?>?) {
		if (arrPadding != null) {
			arrTopPadding = IntArray(arrPadding.size)
			for (i in arrPadding.indices) {
				arrTopPadding!![i] = Utilities.coarseInt(arrPadding[i], 0)
			}
		}
	}

	/**
	 * Each of these setters sets its flag only for exactly 1 or "1"; any other value, including
	 * null, clears it.
	 */
	fun setCerrable(cerrable: Int) {
		isCerrable = 1 == cerrable
	}

	fun setOpenExBrowser(openExBrowser: String?) {
		isOpenExBrowser = "1" == openExBrowser
	}

	fun setSiempreVisible(siempreVisible: Int) {
		isSiempreVisible = 1 == siempreVisible
	}

	fun setCerrable(cerrable: String?) {
		isCerrable = "1".equals(cerrable, ignoreCase = true)
	}

	fun setSiempreVisible(siempreVisible: String) {
		isSiempreVisible = "1" == siempreVisible
	}

	/**
	 * The same clamping as the height lookup applies. Entries can be null, so this may return null
	 * even when the array is non-empty.
	 */
	private fun getPlacement(isLandscape: Boolean, isTablet: Boolean, isMultiwindowSmall: Boolean): Placement? {
		val placements = arrPlacements ?: return null
		if (placements.isEmpty()) {
			return null
		}
		var index = getIndexSize(isLandscape, isTablet, isMultiwindowSmall)
		if (index >= placements.size) {
			index = placements.size - 1
		}
		return placements[index]
	}

	/**
	 * A null context gives a height of 0.
	 */
	fun getAdContainerHeight(c: Context?): Int {
		return if (c != null) getAdContainerHeight(Screen.getDensidad(c), Screen.isLandscape(c), Screen.isTablet(c), Screen.isMultiwindowSmall(c)) else 0
	}

	companion object {
		const val TYPE_LEGACY  = 0
		const val TYPE_NEXUS   = 1
        const val INDEX_COMPACT = 0
        const val INDEX_REGULAR = 1
        const val INDEX_BIG     = 2
		const val PSEGMENTATION_ENABLED = 1

		@JvmStatic
		fun attachIndicator(debug: Boolean, adType: Int, parent: ViewGroup) {
			// The label is added only when debug is true and the parent is a RelativeLayout; any
			// other parent is silently ignored.
			if (debug && parent is RelativeLayout) {
				val tv = TextView(parent.getContext())
				var lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				tv.gravity = Gravity.CENTER
				tv.layoutParams = lp

				@Suppress("SpellCheckingInspection")
				tv.text = "AdType: ${if (adType == TYPE_NEXUS) "Nexus" else "Legacy"}"
				tv.setTextColor(Color.parseColor("#FFFFFF"))
				tv.setBackgroundColor(Color.parseColor(if (adType == TYPE_NEXUS) "#A0FF8F00" else "#A000838F"))
				parent.addView(tv)
			}
		}

		@JvmStatic
		fun attachAdIndicator(adType: Int, parent: ViewGroup, margins: Int) {
			if (parent is RelativeLayout) {
				val tv = TextView(parent.getContext())
				var lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
				// Only a left margin is set, so the label sits at the bottom left, offset by
				// margins pixels.
				lp.setMargins(margins, 0, 0, 0)
				tv.gravity = Gravity.CENTER
				tv.layoutParams = lp
				tv.text = "Publicidad"
				tv.setTextColor(Color.parseColor("#FFFFFF"))
				tv.setBackgroundColor(Color.parseColor(if (adType == TYPE_NEXUS) "#A0FF8F00" else "#A000838F"))
				parent.addView(tv)
			}
		}
	}
}
