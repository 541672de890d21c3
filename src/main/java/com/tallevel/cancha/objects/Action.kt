/*
 * Describes a user action by icon and color resource ids and dispatches the known actions.
 * getKnownAction turns an action id into a display Action. The public perform overloads build a
 * share Bundle from an ArticuloBase or an ImpresaArticulo and pass it to the private perform. That
 * overload maps the id to a share module number and launches a main-thread coroutine. The
 * coroutine first sends stats, then sets up Share and shares, but only if the activity is still
 * alive. MI_CARPETA on an ArticuloBase instead adds the article to favourites.
 */
package com.tallevel.cancha.objects

import android.app.Activity
import android.os.Bundle

import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.JvmStatic

class Action {
    var id = 0
    var name: String? = null
    var idIcon = 0
    var color = 0
    companion object {
        const val SHARE_FACEBOOK = 1

        const val SHARE_TWITTER = 2

        const val SHARE_WHATSAPP = 3
        const val SHARE_EMAIL = 4
        const val SHARE_GPLUS = 5

        const val SHARE_ALL = 6
        const val MI_CARPETA = 7
        @JvmStatic
        fun getKnownAction(idAction: Int): Action {
            val a = Action()
            when (idAction) {
                SHARE_FACEBOOK -> {
                    a.idIcon = R.drawable.ic_facebook
                    a.color = R.color.fbfacebook
                }
                SHARE_TWITTER -> {
                    a.idIcon = R.drawable.ic_x
                    a.color = R.color.fbtwitter
                }
                SHARE_WHATSAPP -> {
                    a.idIcon = R.drawable.ic_whatsapp
                    a.color = R.color.fbwapp
                }
                SHARE_EMAIL -> {
                    a.idIcon = R.drawable.ic_email
                    a.color = R.color.fbemail
                }
                SHARE_GPLUS -> {
                    a.idIcon = R.drawable.ic_google_plus
                    a.color = R.color.fbhangouts
                }
                SHARE_ALL -> {
                    a.idIcon = R.drawable.ic_shareall
                    a.color = R.color.BLACK
                }
                MI_CARPETA -> {
                    a.idIcon = R.drawable.ic_favoritos
                    a.color = R.color.fbcarpeta
                }
                else -> {
                    a.color = R.color.BLACK
                }
            }
            return a
        }

        @JvmStatic
        fun perform(idAction: Int, activity: Activity, a: ArticuloBase?) {
            if (idAction == MI_CARPETA) {
                val dataManager = Utils.getDataManager(activity)
                dataManager.addToFavoritos(activity, a!!)
                return
            }
            perform(idAction, activity, Utils.getShareContent(activity, a!!))
        }

        @JvmStatic
        fun perform(idAction: Int, activity: Activity, aei: ImpresaArticulo?, tipoWss: String?) {
            perform(idAction, activity, Utils.getShareContent(activity, aei!!, tipoWss))
        }

        private fun perform(idAction: Int, activity: Activity, shareParams: Bundle) {
            // Maps the action id to the share module type; -1 means nothing to share
            var modulo = -1
            // SHARE_GPLUS and MI_CARPETA match no branch and keep -1, so nothing is logged or
            // shared. For example, SHARE_EMAIL (4) becomes module 2 and SHARE_WHATSAPP (3) becomes
            // module 3.
            when (idAction) {
                SHARE_FACEBOOK -> modulo = 0
                SHARE_TWITTER -> modulo = 1
                SHARE_WHATSAPP -> modulo = 3
                SHARE_EMAIL -> modulo = 2
                SHARE_ALL -> modulo = 5
            }
            // A val copy, so the lambda captures a fixed value instead of the var.
            val finalModulo = modulo
            if (finalModulo >= 0) {
                // Runs in a new scope on the main dispatcher. Stats are sent before the liveness
                // check, so they go out even if the activity has already finished.
                CoroutineScope(Dispatchers.Main).launch {
                        Utils.sendInfostats(
                            activity, Utils.getSharedModule(
                                finalModulo
                            ), shareParams.getString("SHARE_IS3IDFP"),
                            shareParams.getString("SHARE_IS3FECHA"), false, null
                        )
                    // Only the sharing step is skipped for a dead activity; the stats call above
                    // has already run.
                    if (Utilities.isActivityAlive(activity)) {
                        // Share is given this app's configs and keys before shareBy runs with the
                        // same module number used for the stats.
                        Share.getInstance(
                            Utils.getShareConfigs(activity),
                            Utils.getShareKeys(activity)
                        )
                        Share.shareBy(activity, shareParams, finalModulo)
                    }
                }
            }
        }
    }
}
