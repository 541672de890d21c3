/*
 * Groups a user's alert settings: on/off switches parsed from "1"-style strings, a day and hour
 * window kept as strings, lists of team and match alerts, and custom alerts.
 * eliminarAlertaPersonalizada removes a custom alert by matching its idAlerta.
 */
package com.tallevel.cancha.objects

class AlertasConfig {
    var isAlertasEnabled: Boolean = false
    var idPlaza: String? = null
    var estado: String? = null
    var dias: String? = null
    var horaIni: String? = null
    var horaFin: String? = null
    var isBreakingNews: Boolean = false
    var alertasEquipo: MutableList<AlertaEquipoPartido?>? = null
    var alertasPartido: MutableList<AlertaEquipoPartido?>? = null
    var lstAlertasPersonalizadas: MutableList<AlertaPersonalizada>? = null
    /**
     * Removes only the first entry whose idAlerta matches and returns true; returns false when the
     * list is null or nothing matches. Returning right after removeAt keeps the loop from indexing
     * past the shortened list.
     */
    fun eliminarAlertaPersonalizada(apBorrar: AlertaPersonalizada): Boolean {
        if (lstAlertasPersonalizadas != null) {
            val len = lstAlertasPersonalizadas!!.size
            for (i in 0 until len) {
                if (lstAlertasPersonalizadas!![i]!!.idAlerta == apBorrar.idAlerta) {
                    lstAlertasPersonalizadas!!.removeAt(i)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only "1", case-insensitively, enables; null or any other text gives false.
     */
    fun setAlertasEnabled(alertasEnabled: String?) {
        this.isAlertasEnabled = TRUE.equals(alertasEnabled, ignoreCase = true)
    }

    fun setBreakingNews(breakingNews: String?) {
        this.isBreakingNews = TRUE.equals(breakingNews, ignoreCase = true)
    }

    companion object {
        private const val TRUE = "1"
        /**
         * The two partial day values add up to DAYS_ALL: 31 + 96 = 127.
         */
        const val DAYS_SAT_SUN = 96
        const val DAYS_MON_FRI = 31
        const val DAYS_ALL = 127
    }
}
