/*
 * Holds the result of an access validation as mostly string fields, together with the numeric
 * codes those fields carry. status, appEstatus and userType are read back through derived
 * properties that turn the codes into an app state or a readable description. The companion
 * supplies the three code groups and a factory for a default instance. Fields stay null until
 * something assigns them, and clear() resets only some of them.
 */
package com.tallevel.grdroid.cierre

import com.tallevel.grdroid.utilerias.Utilities

class ValidaAcceso {

    /**
     * Login result code kept as text; statusDescription parses it and compares it with the STATUS_
     * codes in the first companion group.
     */
    var status: String? = null
    /**
     * App state code kept as text; statusApp turns it into one of STATUS_APP_OPEN,
     * STATUS_APP_PRE_CLOSE or STATUS_APP_CLOSED.
     */
    var appEstatus: String? = null
    var urlEstatus: String? = null
    var fechaRegistro: String? = null
    var alertaTrial: String? = null
    var diasPorNavegarTrial: String? = null
    var isTrial = false

    var noSubscriptor: String? = null
    var perfilSuscriptor: String? = null
    var nombreSuscriptor: String? = null
    var usuarioInfostats: String? = null
    var tokenApp: String? = null
    var valorEncriptado: String? = null
    var ticket: String? = null

    var userName: String? = null

    /**
     * Holds one of the USERTYPE_ codes; its starting value 0 is the same as USERTYPE_ANONYMUS.
     */
    var userType = 0

    var idUniversal: String? = null

    var timestamp: Long = 0

    /**
     * Parses appEstatus with Utilities.coarseInt, passing STATUS_APP_CLOSED as its second
     * argument.
     */
    val statusApp: Int get() = Utilities.coarseInt(appEstatus, STATUS_APP_CLOSED)

    /**
     * Sets the token, subscriber number and name, ticket and user name to empty strings; status,
     * appEstatus, userType and the other fields keep their values.
     */
    fun clear() {
        tokenApp = EMPTY
        noSubscriptor = EMPTY
        nombreSuscriptor = EMPTY
        ticket = EMPTY
        userName = EMPTY
    }

    val userTypeDescription: String
        get() {
            // Only codes 0, 1 and 3 have names; 2 has no USERTYPE_ constant, so userType 2 gives
            // "Unknown userType".
            val desc = when (userType) {
                USERTYPE_ANONYMUS -> "Anonymus"
                USERTYPE_SUBSCRIBER -> "Subscriber"
                USERTYPE_REGISTERED -> "Registered"
                else -> "Unknown userType"
            }

            return desc
        }

    val statusDescription: String
        get() {


            // Parses status with Utilities.coarseInt, passing STATUS_ERR_USR_PSW_INVALID as its
            // second argument; for example "1" yields "[Ok] Login success".
            val code = Utilities.coarseInt(status, STATUS_ERR_USR_PSW_INVALID)
            // The codes have gaps: 4, 20 to 24 and 32 to 34 have no constant and fall to "Unknown
            // status", as does any other unlisted number.
            return when (code) {
                STATUS_ERR_USR_PSW_INVALID -> "[Error] Invalid user/password"
                STATUS_LOGIN_SUCCESS -> "[Ok] Login success"
                STATUS_ERR_MAX_DEVICES -> "[Error] Max devices reached"
                STATUS_ERR_TRIAL_EXPIRED -> "[Error] Trial expired"
                STATUS_ERR_TRIAL_UNAUTHORIZED -> "[Error] Trial unauthorized"
                STATUS_ERR_SUB_SUSPENDED -> "[Error] Subscription suspended"
                STATUS_LOGOUT_SUCCESS -> "[Info] Logout success"
                STATUS_LOGOUT_ERROR -> "[Info] Logout error"
                STATUS_ERR_FRIENDLY_NAME_REQ -> "[Error] Friendly name required"
                STATUS_ERR_INVALID_SESSION -> "[Error] Invalid session"
                STATUS_ERR_INVALID_USR_PSW_RETRY -> "[Error] Invalid user/password retry"
                STATUS_ERR_MAX_TRIAL -> "[Error] Max trial"
                STATUS_ERR_MAX_TRIAL_2 -> "[Error] Max trial 2"
                STATUS_FB_LINKING_ERROR -> "[Facebook] Linking error"
                STATUS_FB_REGISTRATION_ERROR -> "[Facebook] Registration error"
                STATUS_FB_PERMISSION_ERROR -> "[Facebook] Permission error"
                STATUS_FB_LINKING_SUCCESS -> "[Facebook] Linking success"
                STATUS_FB_USR_ALREADY_LINKED -> "[Facebook] User already linked"
                STATUS_FB_SLOT_UNAVAILABLE -> "[Facebook] Slot unavailable"
                STATUS_ERR_INVALID_DATA -> "[Error] Invalid data"
                STATUS_ERR_GOOGLE_ASOCIATED_WITH -> "[Error] Tu cuenta de Google está asociada a una compra activa."
                STATUS_ERR_CANT_CREATE_ACCOUNT -> "[Error] No es posible crear tu cuenta en este momento, favor de intentar más tarde."
                STATUS_ERR_ACCOUNT_NOT_CONFIRMED -> "[Error] Tu cuenta no ha sido confirmada, confirma la información enviada a tu correo."
                STATUS_ERR_INVALID_EMAIL -> "[Error] Formato de correo electrónico inválido."
                STATUS_ERR_INVALID_CHARACTERS -> "[Error] Caracteres inválidos en la cuenta de usuario."
                STATUS_ERR_INVALID_CHARACTERS_PWD -> "[Error] Caracteres inválidos en la contraseña."
                STATUS_LINK_ACCOUNT -> "[Message] Liga tu cuenta!."
                STATUS_ERR_DELETING_REGISTRY -> "[Warning] No se pudo eliminar tu registro de usuario, favor de intentar más tarde.."

                else -> "Unknown status"
            }
        }


    companion object {

        //Estatus de valida acceso
        const val STATUS_ERR_USR_PSW_INVALID = 0
        const val STATUS_LOGIN_SUCCESS = 1
        const val STATUS_ERR_MAX_DEVICES = 2
        const val STATUS_ERR_TRIAL_EXPIRED = 3
        const val STATUS_ERR_TRIAL_UNAUTHORIZED = 5
        const val STATUS_ERR_SUB_SUSPENDED = 6
        const val STATUS_LOGOUT_SUCCESS = 7
        const val STATUS_LOGOUT_ERROR = 8
        const val STATUS_ERR_FRIENDLY_NAME_REQ = 9
        const val STATUS_ERR_INVALID_SESSION = 10
        const val STATUS_ERR_INVALID_USR_PSW_RETRY = 11
        const val STATUS_ERR_MAX_TRIAL = 12
        const val STATUS_ERR_MAX_TRIAL_2 = 13
        const val STATUS_FB_LINKING_ERROR = 14
        const val STATUS_FB_REGISTRATION_ERROR = 15
        const val STATUS_FB_PERMISSION_ERROR = 16
        const val STATUS_FB_LINKING_SUCCESS = 17
        const val STATUS_FB_USR_ALREADY_LINKED = 18
        const val STATUS_FB_SLOT_UNAVAILABLE = 19
        const val STATUS_ERR_INVALID_DATA = 25
        const val STATUS_ERR_GOOGLE_ASOCIATED_WITH = 26
        const val STATUS_ERR_CANT_CREATE_ACCOUNT = 27
        const val STATUS_ERR_ACCOUNT_NOT_CONFIRMED = 28
        const val STATUS_ERR_INVALID_EMAIL = 29
        const val STATUS_ERR_INVALID_CHARACTERS = 30
        const val STATUS_ERR_INVALID_CHARACTERS_PWD = 31
        const val STATUS_LINK_ACCOUNT = 35
        const val STATUS_ERR_DELETING_REGISTRY = 36

        //Estatus de la app
        const val STATUS_APP_OPEN = 0
        const val STATUS_APP_PRE_CLOSE = 1
        const val STATUS_APP_CLOSED = 2

        //Tipo de usuario
        const val USERTYPE_ANONYMUS = 0
        const val USERTYPE_SUBSCRIBER = 1
        const val USERTYPE_REGISTERED = 3

        /**
         * Used by clear() so that the reset fields hold an empty string rather than null.
         */
        private const val EMPTY = ""

        /**
         * Builds a new instance on every access, so callers do not share one default object.
         * appEstatus becomes "2" (STATUS_APP_CLOSED) and status becomes "0"; STATUS_APP_OPEN and
         * STATUS_ERR_USR_PSW_INVALID are both 0, so statusDescription reports "[Error] Invalid
         * user/password" for it.
         */
        val emptyCredentials: ValidaAcceso
            get() {
                val acceso = ValidaAcceso()
                acceso.appEstatus = STATUS_APP_CLOSED.toString()
                acceso.status = STATUS_APP_OPEN.toString()

                return acceso
            }
    }
}
