/*
 * Mutable holder for one listing row with no logic of its own: dates, times, names and channel
 * fields are nullable Strings that start null, idEvento and tipoAlarma start at 0, and isSeparator
 * and isAdvertisement start false.
 */
package com.tallevel.cancha.objects

class TV {
    var dia: String? = null
    var mes: String? = null
    var idEvento = 0
    var tipoAlarma = 0
    var fecha: String? = null
    var hora: String? = null
    var horaCompleta: String? = null
    var minuto: String? = null
    var torneo: String? = null
    var deporte: String? = null
    var nombreEV: String? = null
    var nombreEL: String? = null
    var titulo: String? = null
    var canalMTY: String? = null
    var canalGdl: String? = null
    var canalMex: String? = null
    var canalUSA: String? = null
    var canales: String? = null
    var isSeparator = false
    var fechaFormateada: String? = null
    var division: String? = null
    var label: String? = null
    var isAdvertisement = false
    var comentario: String? = null
}
