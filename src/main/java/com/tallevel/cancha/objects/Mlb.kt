/*
 * Holds thirty nullable strings and has no behaviour: e1 through e20 and en, then erl, erv, hrl,
 * hrv, htl, htv, los, sav and win. Every field starts as null and is neither checked nor
 * converted, so readers must handle null.
 */
package com.tallevel.cancha.objects

class Mlb {

    var e1: String? = null
    var e2: String? = null
    var e3: String? = null
    var e4: String? = null
    var e5: String? = null
    var e6: String? = null
    var e7: String? = null
    var e8: String? = null
    var e9: String? = null
    var e10: String? = null
    var e11: String? = null
    var e12: String? = null
    var e13: String? = null
    var e14: String? = null
    var e15: String? = null
    var e16: String? = null
    var e17: String? = null
    var e18: String? = null
    var e19: String? = null
    var e20: String? = null
    var en: String? = null

    var erl: String? = null
    var erv: String? = null
    var hrl: String? = null
    var hrv: String? = null
    var htl: String? = null
    var htv: String? = null
    var los: String? = null
    var sav: String? = null
    var win: String? = null
}
