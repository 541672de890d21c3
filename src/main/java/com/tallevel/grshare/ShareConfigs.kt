/*
 * Holds sharing settings as mutable, nullable strings, plus an integer timeout and a boolean
 * composer flag.
 */
package com.tallevel.grshare

class ShareConfigs {

    var product: String? = null
    var urlEmail: String? = null
    var appVersion: String? = null
    var configVersion: String? = null
    var tempPath: String? = null
    var urlConfig: String? = null
    var idApp: String? = null
    var urlWs: String? = null
    var shareVersion: String? = null
    var share_timeout = 0
    @get:JvmName("isShowComposer")
    var showComposer = false

    fun setShowComposer(showComposer: String?) {
        // Only "1" turns the flag on, with case ignored; null, "0" or any other text turns it off.
        this.showComposer = "1".equals(showComposer, ignoreCase = true)
    }

}
