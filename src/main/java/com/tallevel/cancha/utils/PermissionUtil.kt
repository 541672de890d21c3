/*
 * Drives Android runtime permission requests for a group of names held in a Permission object.
 * Permission.check either reads the current grant state or hands off to the private check. That
 * check decides per name whether to ask, shows an optional pre-dialog, and issues one system
 * request for the whole group. The activity must forward its result callback to
 * Permission.onRequestPermissionsResult. That method records each name as asked in GRPreferences,
 * updates the per-name counters and fires the listeners; once every counter passes 1 the group is
 * resolved and allResolvedListener runs.
 */
package com.tallevel.cancha.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tallevel.cancha.R
import com.tallevel.grdroid.preferences.GRPreferences

object PermissionUtil {
	private const val TAG = "PermissionUtil"

	/**
	 * If any name should be asked, the whole names array is requested once (or the pre-dialog
	 * shown). Names that should not be asked resolve immediately with their current grant state.
	 */
	private fun check(context: Activity, permission: Permission) {
		val resultShouldRequest = shouldRequest(context, permission.names)
		var requested = false
		// Only the first name that should be asked triggers a request; later ones are skipped
		// because that single request already covers the whole names array.
		resultShouldRequest.indices.forEach {
			if (resultShouldRequest[it]) {
				if (requested) return@forEach
				requested = true
				permission.preDialogText?.let { str ->
					AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.app_name_gr))
						.setIcon(R.mipmap.ic_launcher)
						.setMessage(str)
						.setCancelable(false)
						.setPositiveButton(R.string.btn_aceptar_permisos) { _, _ ->
							request(context, permission)
						}.create().show()
				} ?: request(context, permission)
			} else {
				val resultIsPermissionsGranted = isPermissionGranted(context, permission.names[it])
				// Passing resolved = true adds 2 to the counter, so this name is fully resolved at
				// once.
				permission.resolvePermission(it, resultIsPermissionsGranted, true)
			}
		}
	}

	private fun isPermissionGranted(context: Activity, permission: String): Boolean {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
	}

	private fun onRequestPermissionsResult(
		context: Activity,
		permission: Permission,
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray,
	) {
		if (requestCode == permission.requestCode) {
			if (grantResults.isNotEmpty()) {
				permissions.forEach {
					// index is a position in the result arrays but is applied to resolvedArr and
					// grantedArr, which follow names, so the two orders are taken to match.
					val index = permissions.indexOf(it)
					// Marks the permission as already asked once
					GRPreferences.setIntProperty(context, "PU_$it", 1)
					when (grantResults[index]) {
						PackageManager.PERMISSION_GRANTED -> {
							permission.resolvePermission(index, true, false)
							permission.grantedListener?.run(it)
						}

						PackageManager.PERMISSION_DENIED -> {
							val showRequestPermissionRationale =
								ActivityCompat.shouldShowRequestPermissionRationale(
									context,
									it,
								)
							// A soft denial with an askAgainListener counts only 1 toward
							// resolution. Without that listener it resolves as final, and the
							// denied listener is told.
							if (showRequestPermissionRationale && !permission.isResolved(index)) {
								permission.askAgainListener?.let { listener ->
									permission.resolvePermission(index, false, false)
									listener.run(it)
								} ?: run {
									permission.resolvePermission(index, false, true)
									permission.deniedListener?.run(it)
								}
							} else {
								// A denial with no rationale shown, or one arriving after the name
								// was already resolved, is final.
								permission.resolvePermission(index, false, true)
								permission.deniedListener?.run(it)
							}
						}
					}
					// Runs for every name in the result, after whichever specific listener fired.
					permission.defaultListener?.run(it)
				}
			}
		}
	}

	private fun request(context: Activity, permission: Permission) {
		ActivityCompat.requestPermissions(context, permission.names, permission.requestCode)
	}

	/**
	 * A name is asked only when it is not granted and exactly one of these holds: its stored flag
	 * is still 0, or the system says to show a rationale. Example: flag 1 and no rationale gives
	 * false xor false = false, so it is not asked.
	 */
	private fun shouldRequest(context: Activity, permission: Array<out String>): Array<Boolean> {
		return permission.map {
			if (!isPermissionGranted(context, it)) {
				val isFirstTime = GRPreferences.getIntProperty(context, "PU_$it") == 0
				val showRequestPermissionRationale =
					ActivityCompat.shouldShowRequestPermissionRationale(context, it)
				isFirstTime xor showRequestPermissionRationale
			} else
				false
		}.toTypedArray()
	}

	private fun isPermissionGranted(context: Activity, permission: Array<out String>): Array<Boolean> {
		return permission.map {
			ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
		}.toTypedArray()
	}

	interface PermissionListener {
		fun run(permission: String)
	}

	interface PermissionGrantedListener : PermissionListener

	interface PermissionDeniedListener : PermissionListener

	interface PermissionDeniedAskAgainListener : PermissionListener

	interface AllPermissionsResolvedListener {
		fun run()
	}

	data class Permission(
		val names: Array<out String>,
		val requestCode: Int = 123,
	) {
		/**
		 * Per-name progress counter: a final outcome adds 2 and a soft denial adds 1; a name
		 * counts as resolved once its count exceeds 1.
		 */
		private var resolvedArr: Array<Int> = Array(names.size) { 0 }
		var grantedArr: Array<Boolean> = Array(names.size) { false }

		var grantedListener: PermissionGrantedListener? = null
		var deniedListener: PermissionDeniedListener? = null
		var askAgainListener: PermissionDeniedAskAgainListener? = null
		var allResolvedListener: AllPermissionsResolvedListener? = null

		var defaultListener: PermissionListener? = null

		var preDialogText: String? = null

		var granted = false
		var resolved = false

		/**
		 * With onlyCheck the current grants are stored in grantedArr and returned, with no dialog,
		 * request or listener; otherwise the request flow starts and null is returned.
		 */
		fun check(
			context: Activity,
			onlyCheck: Boolean = false,
		): Array<Boolean>? {
			if (onlyCheck)
				grantedArr = isPermissionGranted(context, names)
			else
				PermissionUtil.check(context, this)

			return if (onlyCheck) grantedArr else null
		}

		fun onRequestPermissionsResult(
			context: Activity,
			requestCode: Int,
			permissions: Array<out String>,
			grantResults: IntArray,
		) {
			PermissionUtil.onRequestPermissionsResult(
				context,
				this,
				requestCode,
				permissions,
				grantResults,
			)
		}

		fun resolvePermission(index: Int, granted: Boolean, resolved: Boolean = false) {
			grantedArr[index] = granted
			// Example: two soft denials in a row give 0, then 1, then 2, so the second one
			// resolves the name even though askAgainListener still runs.
			resolvedArr[index] += if (!granted && !resolved) 1 else 2
			val allResolved =
				resolvedArr.size == resolvedArr.filter { it > 1 }.size
			this.resolved = allResolved
			if (allResolved) {
				allResolvedListener?.run()
			}
		}

		fun isResolved(index: Int): Boolean {
			return resolvedArr[index] > 1
		}

		/**
		 * Equality and hash use only the names contents and requestCode; listeners and progress
		 * state are ignored.
		 */
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other == null || other !is Permission) return false

			return (names contentEquals other.names) && (requestCode == other.requestCode)
		}

		override fun hashCode(): Int {
			var result = names.contentHashCode()
			result = 31 * result + requestCode
			return result
		}

		override fun toString(): String {
			return "Permission(names=" + names.contentToString() + ", requestCode=" + requestCode + ")"
		}
	}
}
