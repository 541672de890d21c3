/*
 * Mutable holder for Twitter consumer credentials, a request token and Facebook app settings, each
 * null until set.
 */
package com.tallevel.grshare

import twitter4j.auth.RequestToken

class Keys {

    var twitterConsumerKey: String? = null
    var twitterConsumerSecret: String? = null
    var facebookAppId: String? = null
    var facebookRedirectUri: String? = null
    var twitterRequestToken: RequestToken? = null
}
