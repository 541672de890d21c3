package com.tallevel.grdroid.objects

/**
 * The Facebook profile of the user (the Graph "me" fields), as FBHelper reads it after a login.
 */
class UserDataFacebook {
    var profileID: String? = null
    var name: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var tokenForBusiness: String? = null
    var profilePicture: String? = null
}
