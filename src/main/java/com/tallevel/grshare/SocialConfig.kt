/*
 * Mutable holder for one share target's title, text, links, image URL, optional file path and
 * share type, all null until set.
 */
package com.tallevel.grshare

class SocialConfig {

    enum class SHARE_TYPE {
        FACEBOOK, TWITTER, EMAIL, WHATSAPP, DEFAULT, REPORT_COMMENTS
    }

    var title: String? = null
    var urlImg: String? = null
    var content: String? = null
    var domain: String? = null
    var urlShare: String? = null
    var type: SHARE_TYPE? = null
    var filePath: String? = null
}
