/*
 * Connects the app to the Cxense SDK in three ways: it loads widget recommendations and hands them
 * to a listener, it sends page-view events with click tracking, and it fetches user segments and
 * keeps them locally. Every call works on the shared `CxenseSdk` singleton. Both `sendCXenseHit`
 * and `getSegments` replace the credentials provider on that shared configuration before they use
 * it. Segments go into a private SharedPreferences file named by `TAG` under the key "segments".
 * `retrieveCXenseSegments` therefore returns an empty string until a `getSegments` call has
 * succeeded and saved data.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.cxense.cxensesdk.CredentialsProvider
import com.cxense.cxensesdk.CxenseConfiguration
import com.cxense.cxensesdk.CxenseSdk
import com.cxense.cxensesdk.LoadCallback
import com.cxense.cxensesdk.model.PageViewEvent
import com.cxense.cxensesdk.model.UserIdentity
import com.cxense.cxensesdk.model.WidgetContext
import com.cxense.cxensesdk.model.WidgetItem
import com.tallevel.grdroid.cxense.CxWidget
import com.tallevel.grdroid.cxense.CxWidgetContainer
import com.tallevel.grdroid.cxense.CxWidgetItem
import com.tallevel.grdroid.utilerias.Utilities

import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet

/**
 * Esta clase integra el SDK de CXense.
 */
object GRCxense {
	/**
	 * Also the name of the SharedPreferences file that holds segments, so renaming it would hide
	 * segments saved earlier.
	 */
	private const val TAG = "GRCXense"
	private const val DESCRIPTION = "description"
	private const val IDFP = "articleid"
	private const val IMAGE = "dominantimage"

	/**
	 * On failure the listener receives a null list, and on success a list that may be empty; `tag`
	 * is passed back unchanged.
	 */
	interface WidgetListener {
		fun onWidgetResponse(lstWidgets: List<CxWidget>?, tag: Any?)
	}

	/**
	 * Obtiene los items de cxense para renderear en el cxwidget.
	 *
	 * @param widgetId id del widget a obtener
	 * @param canonicalUrl url canónica relacionada con este widget
	 * @param wListener listener donde se hará el callback del resultado
	 * @param tag objeto que se regresará como argumento relacionado al callback
	 */
	@JvmStatic
	fun getWidget(
		context: Context,
		widgetId: String?,
		canonicalUrl: String?,
		wListener: WidgetListener?,
		tag: Any?
	) {
		// If the widget id is rejected, the code only logs an error and never calls the listener.
		if (!Utilities.isNullorEmpty(widgetId)) {
			val builder: WidgetContext.Builder = WidgetContext.Builder(canonicalUrl)
			val context2: WidgetContext = builder.build()
			val cxenseSdk: CxenseSdk = CxenseSdk.getInstance()
			cxenseSdk.loadWidgetRecommendations(
				widgetId!!,
				context2,
				object : LoadCallback<List<WidgetItem>?> {
					// Reports null rather than an empty list, so a listener can tell a failed load
					// from a successful one with no items.
					override fun onError(throwable: Throwable) {
						if (wListener != null) {
							wListener.onWidgetResponse(null, tag)
						}
						Log.e(
							TAG,
							"loadWidgetRecommendations onError() " + throwable.message
						)
					}

					override fun onSuccess(widgetItems: List<WidgetItem>?) {
						Log.i(TAG,
							"loadWidgetRecommendations onSuccess() items: " + widgetItems?.size + " ")
						val lstCxWidget: MutableList<CxWidget> = ArrayList<CxWidget>()
						// A null item list from the SDK still produces a non-null, empty list for
						// the listener.
						if (widgetItems != null) {
							for (wI in widgetItems) {
								// Each item is wrapped together with the `context` captured by
								// this callback.
								lstCxWidget.add(CxWidgetItem(context, wI))
							}
						}
						if (wListener != null) {
							Log.i(TAG,
								"loadWidgetRecommendations onSuccess() wListener != null ")
							wListener.onWidgetResponse(lstCxWidget, tag)
						} else {
							Log.i(TAG,
								"loadWidgetRecommendations onSuccess() wListener == null ")
						}
					}
				})
		} else {
			Log.e(TAG, "getWidget() widgetId null or empty.")
		}
	}

	/**
	 * Envía a CXense un evento de página vista con la url y los identificadores
	 * indicados, y registra el click sobre la url.
	 */
	@JvmStatic
	fun sendCXenseHit(
		CX_USERNAME: String,
		CX_API_KEY: String,
		CX_SITEGROUP_ID: String,
		urlc: String?,
		reffpuser: String?,
		reffpapp: String?
	) {
		try {
			Log.d(TAG, "sendCXenseHit() urlc : " + urlc + " ," +
					"reffpuser: " + reffpuser + " ," +
					"reffpapp: " + reffpapp + " ," +
					" CX_SITE: " + CX_SITEGROUP_ID)
			// Nothing is sent unless both `urlc` and `reffpapp` pass the check; `reffpuser` is
			// optional.
			if (!Utilities.isNullorEmpty(urlc) && !Utilities.isNullorEmpty(reffpapp)) {
				val cxenseSdk: CxenseSdk = CxenseSdk.getInstance()
				var conf: CxenseConfiguration = cxenseSdk.getConfiguration()
				// Replaces the provider on the shared SDK configuration, so these credentials also
				// apply to any later SDK call, including widget loads.
				conf.setCredentialsProvider(object : CredentialsProvider {
					override fun getUsername(): String {
						return CX_USERNAME
					}

					override fun getApiKey(): String {
						return CX_API_KEY
					}
				})
				// Reads the credentials back through the provider just installed, so this in
				// effect tests the `CX_USERNAME` and `CX_API_KEY` arguments.
				if (!Utilities.isNullorEmpty(conf.getCredentialsProvider()
						.getApiKey()) && !Utilities.isNullorEmpty(
						conf.getCredentialsProvider().getUsername())
				) {
					val pageViewEvent: PageViewEvent.Builder =
						PageViewEvent.Builder(CX_SITEGROUP_ID)
					val msgLog = "sendPageViewEvent"
					Log.i(TAG, "sendCXenseHit() \"" + msgLog + "\" " +
							"url: " + urlc + " ," +
							"ref-fpuser: " + reffpuser + " ," +
							"ref-fpapp: " + reffpapp + " ," +
							" CX_SITE: " + CX_SITEGROUP_ID)
					// The `!!` assertions on `urlc` and `reffpapp` depend on the check at the
					// start of this method.
					pageViewEvent.setLocation(urlc!!).setEventId("sendPageViewEvent")
						.addCustomParameter("ref-fpapp", reffpapp!!)
					if (!Utilities.isNullorEmpty(reffpuser)) {
						// Sends the user id with identity type "ref", which is the same type
						// `getSegments` queries by.
						pageViewEvent.addExternalUserId("ref", reffpuser!!)
					}
					cxenseSdk.pushEvents(pageViewEvent.build())
					// The click is tracked on the same URL, and only after the page-view event has
					// been pushed.
					trackClick(urlc)
				} else {
					Log.e(TAG,
						"sendCXenseHit() No se han proporcionado credenciales, autenticación incorrecta.")
				}
			}
		} catch (e: Exception) {
			// Any exception is logged and swallowed, so the caller is never told that the hit was
			// not sent.
			Log.e(TAG, "sendCXenseHit() " + e.message)
		}
	}

	private fun trackClick(clickUrl: String?) {
		if (Utilities.isNullorEmpty(clickUrl)) {
			Log.w(TAG, "trackClick() not defined!")
			return
		}
		val cxenseSdk: CxenseSdk = CxenseSdk.getInstance()
		// The callback only logs, so a failed click track is invisible to callers.
		cxenseSdk.trackClick(clickUrl!!, object : LoadCallback<Any?> {
			override fun onSuccess(result: Any?) {
				Log.i(TAG, "trackClick(" + clickUrl + ") successful!")
			}

			override fun onError(throwable: Throwable?) {
				if (throwable != null) Log.e(TAG,
					"trackClick() error:" + throwable.message)
			}
		})
	}

	/**
	 * Obtiene los segmentos asociados al identificador de usuario y los almacena.
	 */
	fun getSegments(
		ctx: Context,
		id: String,
		siteGroupId: String,
		CX_USERNAME: String,
		CX_API_KEY: String
	) {
		// The work is posted to the main looper, so this method returns before any request is made
		// and `ctx` is held until the segment callback runs.
		Handler(Looper.getMainLooper()).post {
			try {
				val cxenseSdk = CxenseSdk.getInstance()
				val config: CxenseConfiguration = cxenseSdk.getConfiguration()
				config.setCredentialsProvider(object : CredentialsProvider {
					override fun getUsername(): String {
						return CX_USERNAME
					}

					override fun getApiKey(): String {
						return CX_API_KEY
					}
				})
				if (Utilities.isNullorEmpty(
						config.getCredentialsProvider()
							.getApiKey()) || Utilities.isNullorEmpty(
						config.getCredentialsProvider().getUsername())
				) {
					Log.e(TAG,
						"• getSegments() No se han proporcionado credenciales, autenticación incorrecta.")
					// Exits only the posted lambda; no request is made and the stored segments
					// stay unchanged.
					return@post
				}
				Log.i(TAG, "• getSegments() cxenseSdk: " + cxenseSdk.getUserId())
				// Looks up a single identity of type "ref" in a single site group.
				val clientUserIds = mutableListOf(UserIdentity(id, "ref"))
				cxenseSdk.getUserSegmentIds(clientUserIds, Arrays.asList(siteGroupId),
					object : LoadCallback<List<String?>?> {
						override fun onSuccess(data: List<String?>?) {
							// A null result is logged by `saveCXenseSegments`, which leaves the
							// previously stored set in place.
							saveCXenseSegments(ctx, data)
						}

						override fun onError(t: Throwable) {
							Log.e(TAG, "getSegments() " + t.message)
						}
					})
			} catch (e: NullPointerException) {
				Log.e(TAG, "NullPointerException getSegments() " + e.message)
			} catch (e: Exception) {
				Log.e(TAG, "Exception getSegments() " + e.message)
			}
		}
	}

	/**
	 * Devuelve los segmentos guardados previamente.
	 *
	 * @param ctx : contexto de la aplicación.
	 * @return devuelve los segmentos guardados previamente con ", " como separador.
	 */
	fun retrieveCXenseSegments(ctx: Context): String {
		Log.i(TAG, "retrieveCXenseSegments() obtiene segmentos almacenados.")
		val segments: String
		// Reads the set written by `saveCXenseSegments`; if no set is stored, the method returns
		// "".
		val segmentsCXense = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
			.getStringSet("segments", null) as HashSet<String>?
		if (segmentsCXense != null) {
			// The separator depends on the API level: from API 26 {"a","b"} becomes "a, b", while
			// below it becomes "a,b". Set order is not defined in either case.
			segments = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) segmentsCXense
				.joinToString(", ") else {
				val sBuilder = StringBuilder()
				for (s: String in segmentsCXense) {
					sBuilder.append(if (sBuilder.isNotEmpty()) ",$s" else s)
				}
				sBuilder.toString()
			}
		} else segments = ""
		return segments
	}

	/**
	 * Almacena en persistencia los segmentos provenientes de CXense.
	 *
	 * @param ctx : Contexto de la aplicación.
	 * @param segmentsCXense : Lista de segmentos obtenidos a través de CXense SDK
	 */
	fun saveCXenseSegments(ctx: Context, segmentsCXense: List<String?>?) {
		try {
			if (segmentsCXense == null) {
				Log.e(TAG, "saveCXenseSegments() No existen segmentos definidos.")
				return
			}
			Log.i(TAG, "saveCXenseSegments() Guarda " + segmentsCXense.size + " segmentos.")
			val sP = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE)
			// Duplicates collapse: ["a","a","b"] is logged as 3 segments but stored as 2. The new
			// set replaces the old one entirely.
			val segments = HashSet(segmentsCXense)
			// `apply()` writes asynchronously, but later reads in the same process already see the
			// new value.
			sP.edit().putStringSet("segments", segments).apply()
		} catch (e: Exception) {
			Log.i(TAG, "* saveCXenseSegments() Error " + e.message)
		}
	}

	/**
	 * Obtiene los items de cxense para renderear en el cxwidget.
	 *
	 * @param cxContainer CxWidgetContainer
	 */
	@JvmStatic
	fun getWidget(context: Context, cxContainer: CxWidgetContainer, wListener: WidgetListener?) {
		// Delegates with a null tag, so listeners using this overload always receive `tag ==
		// null`.
		getWidget(context,
			cxContainer.getWidgetId(),
			cxContainer.getCannonicalUrl(),
			wListener,
			null)
	}
}
