/*
 * Shares a content Bundle to Facebook, Twitter, WhatsApp, email or a generic chooser, using
 * per-network texts from a web service when they can be fetched. getInstance replaces the
 * companion's single INSTANCE and, through hasConfigs, may start downloading the button
 * configuration read by getButtons. share stores the Bundle and callbacks, downloads SocialConfig
 * entries on an IO coroutine and opens ComunidadesActivity. shareBy stores the activity and
 * network code, downloads again and dispatches through execute to one sender, which fills tags in
 * the downloaded texts from the Bundle via formatConfig or builds its text from Bundle fields when
 * no entry of its type exists. Each path ends in finish, which closes the activity unless
 * dontClose is set and otherwise reports the chosen network to the listener.
 */
package com.tallevel.grshare

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.util.Xml
import android.widget.Toast

import androidx.activity.result.ActivityResultRegistryOwner
import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.jvm.JvmStatic

import twitter4j.Twitter
import twitter4j.TwitterException
import twitter4j.TwitterFactory
import twitter4j.conf.ConfigurationBuilder

/**
* Clase que contiene todas las configuraciones y métodos para compartir
*/
class Share {

    //region Constants
    private val EMPTY = ""
    /**
     * formatConfig treats any text from OPEN_KEY to the first following CLOSE_KEY as one tag,
     * brackets included, so tags cannot nest.
     */
    private val OPEN_KEY = "["
    private val CLOSE_KEY = "]"
    private val PKG_WHATSAPP = "com.whatsapp"
    private val PKG_FACEBOOK = "com.facebook.katana"
    private val PKG_TWITTER = "com.twitter.android"
    /**
     * sendWhatsapp appends the package name to this prefix to open the store page when the app is
     * missing.
     */
    private val URL_PLAY_STORE = "https://play.google.com/store/apps/details?id="

    // Twitter
    private val PREFERENCE_NAME = "twitter_oauth"
    /**
     * saveAccessToken writes the token, secret and profile picture under these keys in the
     * PREFERENCE_NAME file; isTwitterConnected checks only that the token key exists.
     */
    internal val PREF_KEY_SECRET = "oauth_token_secret"
    internal val PREF_KEY_TOKEN = "oauth_token"
    internal val USER_PIC = "tw_user_pic"
    /**
     * Name of the query parameter that saveAccessToken reads from the callback Uri before
     * exchanging the request token.
     */
    private val IEXTRA_OAUTH_VERIFIER = "oauth_verifier"
    private val MIME_TYPE_TP = "text/plain"
    private val MIME_TYPE_IMG = "image/*"
    private val EMAIL_TYPE = "message/rfc822"
    private val IMAGE_TYPE = "image/jpeg"

    private val EMAIL_PROTOCOL = "Email:"
    private val FILE_PROTOCOL = "file://"

    /**
     * Parallel to KEYS_WS_FORMATS: the index of a tag here picks the Bundle key there, so
     * "[urlcompartir]" at index 4 reads "SHARE_URL"; both arrays hold eight entries and must stay
     * in the same order.
     */
    private val TAGS_WS_FORMATS = arrayOf("[titulo]", "[resumen]", "[contenido]", "[urlimagen]", "[urlcompartir]", "[nombreapp]", "[urlfuente]", "[urlconcentradora]")
    private val KEYS_WS_FORMATS = arrayOf("SHARE_TITLE", "SHARE_RESUME", "SHARE_CONTENT", "SHARE_IMGURL", "SHARE_URL", "SHARE_APP", "SHARE_APPURL", "SHARE_URLMARCA")


    private val TAGS_FORMATS = arrayOf("<titulo>", "<resumen>", "<contenido>", "<appurl>", "<appdown>", "<appname>", "<extra1>", "<extra2>", "<extra3>", "<extra4>", "<extra5>")
    private val KEYS_FORMATS = arrayOf("androidx.browser.browseractions.TITLE", "SHARE_RESUME", "SHARE_CONTENT", "SHARE_APPURL", "SHARE_APPDOWN", "SHARE_APP", "SHARE_EXTRA1", "SHARE_EXTRA2", "SHARE_EXTRA3", "SHARE_EXTRA4", "SHARE_EXTRA5")

    /**
     * Path segment that getWSUrl inserts after the service base; it stays "todas/" until
     * setShareTypeName receives a non-negative code.
     */
    private var shareTypeName = "todas/"
    //endregion constants

    //region class Variables
    internal var twitter: Twitter? = null
    /**
     * Supplies the Twitter consumer key and secret, and carries the request token from askOAuth to
     * saveAccessToken.
     */
    internal var keys: Keys? = null
    /**
     * Set by the constructor whenever a non-null config is passed, because shareConfig is still
     * null in a new instance; while true, hasConfigs skips its cached-map shortcut.
     */
    private var forceRefresh = false
    /**
     * Source of the service base URL, product, app id, version, timeout and config URL used to
     * build requests.
     */
    private var shareConfig: ShareConfigs? = null

    /**
     * Filled by downloadConfigs. share and shareBy replace it with an empty list before each
     * download, and findSocialConfig downloads only when it is still null.
     */
    internal var socialConfigs: MutableList<SocialConfig>? = null
    /**
     * Stops hasConfigs from starting a second configuration download while one is running; the
     * download listener clears it.
     */
    internal var downloading = false
    /**
     * Supplies tag values for formatConfig, request parameters and the fallback texts of every
     * sender.
     */
    private var shareContent: Bundle? = null

    /**
     * Set only by shareBy; execute ignores every code while it is null.
     */
    private var shareAct: Activity? = null

    private var callback: OnShareListener? = null
    /**
     * Maps a content-type tag name to its button rows; ConfigParser fills it and getButtons reads
     * it.
     */
    private var configs: HashMap<String, MutableList<ContentValues>>? = null
    /**
     * shareBy sets it, so finish keeps that activity open and notifies the listener instead.
     */
    private var dontClose = false
    /**
     * Network code given to shareBy, reported to the listener by finish.
     */
    private var shareSelected = 0

    /**
     * Cleared after every execute call, so the folder action can fire at most once per shareBy.
     */
    internal var folderCallback: OnMyFolderClick? = null



    //endregion

    //region Constructors
    /**
     * Constructor para compartir con Configuraciones
     * @param config ShareConfigs
     * @param keys Keys
     */
    constructor(config: ShareConfigs?, keys: Keys?) {
        // validar que venga un objeto al momento de inicializar.
        this.keys = keys ?: this.keys

        // validar la version enviada.
        // si hay alguna diferencia forzar que vuelva a descargar los configs.
        if (config != null) {
            // Versions are compared ignoring case; a different version, a missing stored version
            // or no stored config all set forceRefresh.
            if (shareConfig != null) {
                if (shareConfig!!.shareVersion != null) {
                    if (!shareConfig!!.shareVersion!!.equals(config.shareVersion,true)) {
                        forceRefresh = true
                    }
                } else {
                    forceRefresh = true
                }
            } else {
                forceRefresh = true
            }
            // A null config leaves shareConfig as it is, which is null for a new instance.
            shareConfig = config
        }

        // Runs against the companion INSTANCE, which is still the previous instance or null,
        // because getInstance assigns INSTANCE only after construction and then calls hasConfigs
        // again.
        hasConfigs()
    }
    //endregion

    //region Methods

    /**
     * Interface para recibir el evento de la accion de compartir
     */
    fun interface OnShareListener {
        /**
         * Indicador de llamado a un tipo de compartir
         * @param sharedOn tipo de accion generada
         */
        fun onShare(sharedOn: Int)
    }

    /**
     * Receives the Bundle's SHARE_ID when SHARE_MYFOLDER runs; share tells ComunidadesActivity
     * through "Com_showfolder" whether such a callback was given.
     */
    interface OnMyFolderClick {
        fun saveMyFolder(id:String?)
    }


    /**
     * Solicita el token de autenticacion de Twitter y abre el dialogo de autorizacion.
     */
    private fun askOAuth(activity: Activity) {

        // A new client is built each time and kept in twitter, so saveAccessToken can exchange the
        // verifier with the same client that issued the request token.
        val builder = ConfigurationBuilder()
        builder.setOAuthConsumerKey(keys?.twitterConsumerKey)
        builder.setOAuthConsumerSecret(keys?.twitterConsumerSecret)
        twitter = TwitterFactory(builder.build()).instance


        // The request-token call is network I/O, so it runs on the IO dispatcher; the token is
        // stored in keys for the later exchange.
        CoroutineScope(Dispatchers.IO).launch(){
            var status = true
            try {
                //request token from twitter
                if(keys != null){
                keys!!.twitterRequestToken = twitter?.getOAuthRequestToken(TWITTER_CALLBACK_URL)

                }
            } catch (e: Exception) {
                Log.e(TAG, "Ex authenticating Twitter " + e.message)
                // On failure no dialog opens and only the log records it.
                status = false
            }
            if(status){
                // Starting an activity needs the main thread; the dialog gets the token's
                // authentication URL under URLSHARE and opens only if a token was obtained.
                withContext(Dispatchers.Main){
                    val intent = Intent(activity, TwitterDialog::class.java)
                    if(keys != null && keys!!.twitterRequestToken != null){
                        intent.putExtra(URLSHARE, keys!!.twitterRequestToken?.authenticationURL)
                        activity.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * metodo para descargar y formatear una imagen.
     * @param pictureUrl url imagen
     * @return imagen descargada
     */
    private fun downloadBitmap(pictureUrl: String?): Bitmap? {

        // A null or empty URL returns null without any network call.
        if (pictureUrl != null && !pictureUrl.isEmpty()) {
            try {
                val uRL = URL(pictureUrl)
                val httpURLConnection = uRL.openConnection() as HttpURLConnection
                try {
                    // use closes the stream and finally disconnects even when decoding throws;
                    // decodeStream yields null for data it cannot decode.
                    return httpURLConnection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    httpURLConnection.disconnect()
                }
            } catch (e: Exception) {
                // A malformed URL, an I/O error or a cast failure all end here and return null.
                e.printStackTrace()
                return null
            }

        } else {
            return null
        }
    }

    /**
     * Metodo para las configuraciones de para redes sociales,
     * mediante el Api del servicio.
     * @param conf
     */
    internal fun downloadConfigs(conf: MutableList<SocialConfig>): Boolean {
        val url = getWSUrl()
        Log.d(TAG, "downloadConfigs() url $url")
        var urlConnection: URLConnection? = null
        // The URL ends with the Bundle's SHARE_TIPOWSS value; when that key is missing it ends in
        // "android/null", and a value of 0 ends in "android/0", so the method returns false
        // without connecting.
        if (url.endsWith("android/0") || url.endsWith("android/null")) return false
        try {
            // The request body is the XML from getRequestParams.
            val valores = Util.buildContentValues(EMPTY, getRequestParams())
            // A null shareConfig throws here; the catch turns it into a false result.
            val shares = shareConfig!!.share_timeout
            urlConnection = Util.getConnection(url, valores,null,"application/xml; charset=utf-8",shares)
            // The parser receives conf directly, so entries are read from that same list
            // afterwards, and formatConfigs rewrites their tags in place.
            Xml.parse(urlConnection!!.inputStream, Xml.Encoding.UTF_8, ShareServiceParser(conf))
            formatConfigs(conf)
        } catch (e: Exception) {
            // Any failure while connecting, parsing or formatting makes the method return false;
            // callers then fall back to Bundle fields or skip the share.
            Log.e(TAG, "Ex contacting ws share " + e.message)
            return false
        } finally {
            // Runs before either return, so the connection is released on both success and
            // failure.
            Util.disconnect(urlConnection)
        }
        return true
    }

    /**
     * Dispatches a network code to its sender. Facebook does not call finish here because
     * facebookLoginCallback finishes after posting, either directly or from the login success
     * callback.
     */
    internal fun execute(i: Int) {
        if (shareAct != null) {

            when (i) {
                SHARE_TWITTER -> {
                    sendTweet()
                    finish()
                }
                SHARE_WHATSAPP -> { sendWhatsapp()
                    finish()
                }
                SHARE_FACEBOOK -> facebookLoginCallback()
                SHARE_EMAIL -> {
                    sendEmail()
                    finish()
                }
                // Hangouts and the generic option share one chooser-based sender.
                SHARE_OTHER,
                SHARE_HANGOUTS -> {
                    sendGeneric()
                    finish()
                }
                SHARE_MYFOLDER ->{
                    folderCallback?.saveMyFolder(shareContent?.getString(KEY_ID))
                    finish()
                }
                SHARE_REPORT_COMMENTS -> {
                    Log.d(TAG, "Report comments! :-)")
                    reportComments()
                    finish()
                }
                else ->{}
            }
            // Cleared after every code, unknown ones included.
            folderCallback = null
        }
    }

    /**
     * LoginManager is a shared singleton, so registering a callback here attaches it to the one
     * manager used by every login.
     */
    private fun facebookLoginCallback() {
        // Config data for autentication
        val callbackManager = CallbackManager.Factory.create()
        val manager = LoginManager.getInstance()
        // WEB_ONLY makes login go through a web page rather than the installed Facebook app.
        manager.setLoginBehavior(LoginBehavior.WEB_ONLY)
        manager.registerCallback(callbackManager,object :FacebookCallback<LoginResult>{
            override fun onCancel() {
                // Cancel and error both clear the current access token, so the next attempt starts
                // a fresh login.
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onCancel()! ")

            }

            override fun onError(exception: FacebookException) {
                AccessToken.setCurrentAccessToken(null)
                Log.e(TAG, "manager.registerCallback onError()! " + exception.message)
            }

            override fun onSuccess(loginResult: LoginResult) {
                Log.i(TAG, "registerCallback() onSuccess()")

                Log.i(TAG, "manager.registerCallback onSuccess() getUserId: " + loginResult.accessToken.userId)
                Log.i(TAG, "manager.registerCallback onSuccess() getApplicationId: " + loginResult.accessToken.applicationId)
                // After a successful login, posting and finishing run on an IO coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    postFacebook()
                    finish()
                }
            }
        })

        // An existing unexpired token skips login and posts at once.
        if (isFacebookLoggedIn()) {
            val currentAccessToken = AccessToken.getCurrentAccessToken()
            Log.i(TAG, "facebookLoginCallback() call : postFacebook() ")
            Log.i(TAG, "facebookLoginCallback getUserId: " + currentAccessToken?.userId)
            Log.i(TAG, "facebookLoginCallback getApplicationId: " + currentAccessToken?.applicationId)
            postFacebook()
            finish()
        } else {
            Log.i(TAG, "facebookLoginCallback() call : manager.logIn() ")


            val permissionNeeds = listOf("public_profile", "email")
            val activity = shareAct as AppCompatActivity?
            if(shareAct!=null) {
                  // The activity must implement ActivityResultRegistryOwner; any other activity
                  // makes this cast throw.
                  manager.logIn((shareAct as ActivityResultRegistryOwner), callbackManager, permissionNeeds)
            }
        }
    }

    private fun findSocialConfig(type: SocialConfig.SHARE_TYPE): SocialConfig? {
        Log.d(TAG, "findSocialConfig()  type.name: " + type.name)
        // The first lookup with no list downloads configs on the calling thread, so it must not
        // run on the main thread.
        if (socialConfigs == null) {
            socialConfigs = ArrayList<SocialConfig>()
            downloadConfigs(socialConfigs!!)
        }

        // The first entry of the requested type wins; null tells callers to build their text from
        // the Bundle instead.
        for(socialConfig in socialConfigs!!){
            if(socialConfig.type == type){
               return socialConfig
            }
        }
        return null
    }

    /**
     * Metodo para remplazar los tags de formato en WebService,
     * a esos tags se le remplazara el valor que cada local contenga.
     * @param str parametro con el contenido del XML
     * @return texto formateado
     */
    private fun  formatConfig(str: String?): String {
        // A null input is treated as empty and returns "".
        val data = StringBuilder(if (str != null) str else EMPTY)
        var i1: Int
        var i2: Int
        var start = 0
        // Each pass handles the next "[" and the first "]" after it, then continues after the
        // inserted value. With
        // SHARE_TITLE "Hola" and SHARE_APP "App", "[titulo] en [nombreapp]" becomes "Hola en" on
        // the first pass and "Hola en App" on the second. The loop stops once either bracket is
        // missing.
        do {
            i1 = data.indexOf(OPEN_KEY, start)
            // The closing bracket is searched from the opening one, so "[a" with no "]" ends the
            // loop and leaves the text unchanged.
            i2 = if (i1 >= 0) data.indexOf(CLOSE_KEY, i1) else -1
            if (i1 >= 0 && i2 >= 0) {
                val len = data.length
                val tmp = data.substring(i1, i2 + 1)
                val idx = Util.findTag(TAGS_WS_FORMATS, tmp)
                if (idx >= 0 && idx < TAGS_WS_FORMATS.size) {
                    // A known tag whose Bundle key is absent is replaced by "", so "[resumen]"
                    // without SHARE_RESUME disappears.
                    val v = shareContent?.getString(KEYS_WS_FORMATS[idx]) ?: EMPTY
                    data.replace(i1, i2 + 1, v)
                } else if (shareContent != null) {
                    // Unknown tags look up "SHARE_EXTRA_" plus the inner text, so "[autor]" reads
                    // the Bundle key "SHARE_EXTRA_autor".
                    if(shareContent?.containsKey(KEY_EXTRA_WC + data.substring(i1 + 1, i2))!!) {
                        val v = shareContent?.getString(KEY_EXTRA_WC + data.substring(i1+1,i2)) ?: EMPTY
                        data.replace(i1, i2 + 1, v)
                    } else {
                        // tag desconocido: se elimina para no repetir el ciclo indefinidamente
                        data.delete(i1, i2 + 1)
                    }
                } else {
                    // Without a Bundle, unknown tags are removed.
                    data.delete(i1, i2 + 1)
                }
                // Moves start past the inserted value: "[titulo]" spans 0 to 7, and replacing it
                // with "Hola" shrinks the text by 4, so start = 7 + 1 - 4 = 4, just after "Hola".
                start = i2 + 1 + data.length - len
            }
        } while (i1 >= 0 && i2 >= 0)
        return data.toString()
    }

    /**
     * Metodo para cambiar los tags de formato del socailConfig.
     */
    private fun formatConfigs(conf: List<SocialConfig>) {
        // Every listed text field of each entry is rewritten in place, and null fields become "".
        for (cfg in conf) {
            cfg.title = formatConfig(cfg.title)
            cfg.content = formatConfig(cfg.content)
            cfg.domain = formatConfig(cfg.domain)
            cfg.urlImg = formatConfig(cfg.urlImg)
            cfg.urlShare = formatConfig(cfg.urlShare)
            cfg.filePath = formatConfig(cfg.filePath)
        }
    }

    /**
     * Metodo que contiene los parametros para Hacer el request al WebService
     * XML.
     * @return parametros en formato XML
     */
    private fun getRequestParams(): String {
        // Values are joined as plain text, so a missing Bundle entry or config field appears as
        // the word null; only the user value is wrapped in CDATA.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><datosExtra>" +
                "<idapp>" + shareConfig?.idApp + "</idapp>" +
                "<versionapp>" + shareConfig?.appVersion + "</versionapp>" +
                "<grid>" + shareContent?.get(KEY_GRID) + "</grid>" +
                "<fingerprint>" + shareContent?.get(KEY_IS3IDFP) + "</fingerprint>" +
                "<usuario><![CDATA["+ shareContent?.get(KEY_USER) +"]]></usuario>" +
                "</datosExtra>"
    }

    /**
     * Metodo donde se arma la urlConnection para el WebService
     * @return url web service
     */
    private fun getWSUrl(): String {
        // With urlWs "base/", type "twitter/", product "p" and SHARE_TIPOWSS "3", the result is
        // "base/twitter/p/android/3"; a null part becomes the text "null".
        return shareConfig?.urlWs + shareTypeName +
                shareConfig?.product + "/android/" + shareContent?.get(KEY_TIPOWSS)
    }

    /**
     * metodo para verificar si tenemos una sesión activa de Facebook.
     * @return
     */
    private fun isFacebookLoggedIn(): Boolean {
         // An expired token counts as logged out, which sends facebookLoginCallback to login.
         val accessToken = AccessToken.getCurrentAccessToken()
         return accessToken != null && !accessToken.isExpired
    }

    /**
     * Metodo para verificar si esta autenticado en Twitter.
     * @param ctx
     * @return
     */
    private fun isTwitterConnected(ctx: Context): Boolean {
        // Only the presence of a stored token is checked, not whether it is still accepted.
        val prefs = ctx.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(PREF_KEY_TOKEN, null)
        return token != null
    }

    /**
     * Metodo Principal para compartir Facebook
     */
    private fun postFacebook() {
        // The lookup runs before the Bundle check, so it can trigger a download even when no
        // content is set.
        val cfg = findSocialConfig(SocialConfig.SHARE_TYPE.FACEBOOK)
        //make your callback to know the results
        val manager =   CallbackManager.Factory.create()

        val b = shareContent?:return
        if(shareAct != null) {
            // toString turns a missing image URL into "null", which downloadBitmap then fails to
            // open and turns into a null bitmap.
            val url = b.getString(KEY_IMGURL).toString()

            // A downloaded Facebook entry wins: its urlShare is shared as a link through the web
            // dialog.
            if(cfg != null) {

                val urlShare = cfg.urlShare
                val dialog = ShareDialog(shareAct!!)

                dialog.also {
                    val content = ShareLinkContent.Builder()
                    content.setContentUrl(Uri.parse(urlShare))
                    it.registerCallback(manager, shareFacebookCallback())
                    it.show(content.build(), ShareDialog.Mode.WEB)
                }
            } else {

                // Content type 2 downloads the image on the calling thread and shows a photo
                // share; if the download fails, nothing is shown.
                if (b.getInt(KEY_CONTENT_TYPE) == 2) {
                     downloadBitmap(url)?.let{ contet->
                         val dialog = ShareDialog(shareAct!!)
                         dialog.also {
                             it.registerCallback(manager, shareFacebookCallback())
                             val builder = SharePhotoContent.Builder()
                             builder.addPhoto(SharePhoto.Builder()
                                 .setBitmap(contet)
                                 .build())
                             it.show(builder.build(),ShareDialog.Mode.WEB)
                         }
                    }

                }else {
                    // Without a config, only TYPE_APP shares a link (SHARE_URL); any other content
                    // type shows no dialog.
                    if (b.getInt(KEY_TYPE) == TYPE_APP) { // Si viene con el listado del Share
                        val content_url = b.getString(KEY_URLSHARE).toString()
                            val dialog = ShareDialog(shareAct!!)
                            dialog.also {
                                val content = ShareLinkContent.Builder()
                                content.setContentUrl(Uri.parse(content_url))
                                it.registerCallback(manager, shareFacebookCallback())
                                it.show(content.build(), ShareDialog.Mode.WEB)
                            }
                    }
                }
            }
        }
    }

    /**
     * Metodo para denunciar comentarios
     */
    private fun reportComments() {
        Log.d(TAG, "Share.reportComments()")

        // With a report entry, EmailActivity gets the entry texts, a service URL built from a
        // template plus the request values, and sends the report itself.
        val config = findSocialConfig(SocialConfig.SHARE_TYPE.REPORT_COMMENTS)
        val b = shareContent ?: return

        if (config != null) {
            var url = "https://ws.news.example/wsnoticias/api/denuncia/[tipoWSS]/[idapp]"
            // The template's placeholders take the Bundle's SHARE_TIPOWSS and the app id; missing
            // values become "null".
            url = url.replace("[tipoWSS]", b.get(KEY_TIPOWSS).toString())
            url = url.replace("[idapp]", shareConfig?.idApp.toString())

            Log.d(TAG, "Share.reportComments() url:$url")

            val intent = Intent(shareAct, EmailActivity::class.java)
                .putExtra("email_body", config.content)
                .putExtra("email_wsurl", url)
                .putExtra("email_subject", config.title)
                .putExtra("email_idapp", shareConfig?.idApp)
                .putExtra("email_version", shareConfig?.appVersion)
                .putExtra("email_grid", b.getString(KEY_GRID))
                .putExtra("email_finger", b.getString(KEY_IS3IDFP))
                .putExtra("email_user", b.getString(KEY_USER))
                .putExtra("email_service", shareConfig?.urlEmail)

            shareAct?.startActivity(intent)
        } else {
            // With no entry, the user gets the same mail chooser that sendEmail uses as its
            // fallback.
            val url = b.getString(KEY_APPURL).toString()
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "photo" + System.currentTimeMillis())

            val title = b.getString(KEY_TITLE)
            val author = b.getString(KEY_AUTOR)
            val date = b.getString(KEY_IS3FECHA)
            val content = b.getString(KEY_CONTENT)
            // fromHtml drops the markup, leaving the title, author, date and content on separate
            // lines as plain text.
            val msg = Html.fromHtml("<b>$title</b><br><br>$author<br>$date<br>$content").toString()

            // A mailto Uri with an empty address opens mail apps with no recipient for the user to
            // fill in.
            val it = Intent(Intent.ACTION_SENDTO,  Uri.fromParts("mailto", EMPTY, null))
            it.putExtra(Intent.EXTRA_SUBJECT, b.getString(KEY_TITLE))
            val body = "$msg Fuente:$url"
            it.putExtra(Intent.EXTRA_TEXT, body)
            shareAct?.startActivity(Intent.createChooser(it, "Compartir: "))
        }
    }

    /**
     * Metodo Principal para compartir por correo electronico
     */
    private fun sendEmail() {

        // With an email entry, EmailActivity gets the same extras as a report, but the service URL
        // is urlWs plus "correo/", the product, "/android/" and SHARE_TIPOWSS, whatever
        // shareTypeName holds.
        val config = findSocialConfig(SocialConfig.SHARE_TYPE.EMAIL)
        val b = shareContent ?: return

        if (config != null) {
            val oWS = StringBuilder(shareConfig?.urlWs + "correo/")
                .append(shareConfig?.product)
                .append("/android/")
                .append(b[KEY_TIPOWSS])

            val intent = Intent(shareAct, EmailActivity::class.java)
                .putExtra("email_body", config.content)
                .putExtra("email_wsurl", oWS.toString())
                .putExtra("email_subject", config.title)
                .putExtra("email_idapp", shareConfig?.idApp)
                .putExtra("email_version", shareConfig?.appVersion)
                .putExtra("email_grid", b.getString(KEY_GRID))
                .putExtra("email_finger", b.getString(KEY_IS3IDFP))
                .putExtra("email_user", b.getString(KEY_USER))
                .putExtra("email_service", shareConfig?.urlEmail)

            shareAct?.startActivity(intent)
        } else {
            // Without an entry, a mail chooser gets the title as subject and the body "title,
            // author, date, content Fuente:appurl".
            val url = b.getString(KEY_APPURL).toString()
            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, "photo" + System.currentTimeMillis())

            val title = b.getString(KEY_TITLE)
            val author = b.getString(KEY_AUTOR)
            val date = b.getString(KEY_IS3FECHA)
            val content = b.getString(KEY_CONTENT)
            val msg = Html.fromHtml("<b>$title</b><br><br>$author<br>$date<br>$content").toString()

            val it = Intent(Intent.ACTION_SENDTO,  Uri.fromParts("mailto", EMPTY, null))
            it.putExtra(Intent.EXTRA_SUBJECT, b.getString(KEY_TITLE))
            val body = "$msg Fuente:$url"
            it.putExtra(Intent.EXTRA_TEXT, body)
            shareAct?.startActivity(Intent.createChooser(it, "Compartir: "))
        }
    }

    /**
     * Metodo Principal para compartir generico
     */
    private fun sendGeneric() {
        val video = findSocialConfig(SocialConfig.SHARE_TYPE.DEFAULT)
        val b = shareContent ?: return
        var body: String
        var url: String?
        var comment = b.getString(KEY_COMENTARIO)

        // With a default entry the text is only its content; otherwise it is the title followed by
        // SHARE_APPURL.
        if(video!= null) {
            body = EMPTY
            url = video.content
        } else {
            body = b.getString(KEY_TITLE).toString()
            url = b.getString(KEY_APPURL)
        }
        // A non-empty COMENTARIO replaces the body: "Mira" plus a config content "x" gives "Mira
        // x", while no comment, title "T" and url "u" give "T u".
        if (comment == null || comment == EMPTY) {
            comment = body
        }

        val it = Intent(Intent.ACTION_SEND)
        it.type = MIME_TYPE_TP
        it.putExtra(Intent.EXTRA_TEXT, "$comment $url")

        shareAct?.startActivity(Intent.createChooser(it, "Compartir: "))
    }

    /**
     * Metodo Principal para compartir por twitter
    */
    internal fun sendTweet() {
        // A Twitter entry supplies the title and link; otherwise the Bundle title and SHARE_URL
        // are used, or SHARE_APPURL if that is empty.
        val cfg = findSocialConfig(SocialConfig.SHARE_TYPE.TWITTER)
        val b = shareContent ?: return
        var str = b.getString(KEY_COMENTARIO)
        var desc: String?
        var url: String?

        if(cfg != null) {
            desc = cfg.title
            url = cfg.urlShare
        } else {
            desc = b.getString(KEY_TITLE)
            url  = b.getString(KEY_URLSHARE)
            if(url.isNullOrEmpty()) url = b.getString(KEY_APPURL)
            // For content type 2 the link is added to the description, which reaches the tweet
            // only when no comment replaces it.
            if (b.getInt(KEY_CONTENT_TYPE) == 2) {
                desc = "$desc $url"
            }
        }

         if (str.isNullOrEmpty()) {
            str = desc
        }
        if(shareAct != null) {
            // With the Twitter app installed, the text goes straight to it; otherwise GRTwitter
            // gets the link as "ligalibre" and the text as "descripcion".
            if (Util.isPackageInstalled(shareAct!!, PKG_TWITTER)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = MIME_TYPE_TP
                intent.putExtra(Intent.EXTRA_TEXT, "$str $url")
                intent.setPackage(PKG_TWITTER)
                shareAct!!.startActivity(intent)
            } else {
                val mBundle = Bundle()
                mBundle.putString("ligalibre", url)
                mBundle.putString("descripcion", str)
                shareAct!!.startActivity(Intent(shareAct!!, GRTwitter::class.java).putExtras(mBundle));
            }
        }
    }

    /**
     * Metodo Principal para compartir por WhatApp.
     */
    private fun sendWhatsapp() {
        // With WhatsApp installed, it receives either the entry's content or "title appurl";
        // otherwise its store page opens.
        val cfg = findSocialConfig(SocialConfig.SHARE_TYPE.WHATSAPP)
        if(shareContent == null) return
        val b = shareContent ?: return
        if (Util.isPackageInstalled(shareAct!!, PKG_WHATSAPP)) {
            val url: String?
            val body: String?

            if(cfg != null) {
                body = EMPTY
                url = cfg.content
            } else {
                body = b.getString(KEY_TITLE).toString()
                url = b.getString(KEY_APPURL)
            }

            val it = Intent(Intent.ACTION_SEND)
            it.type = MIME_TYPE_TP
            it.putExtra(Intent.EXTRA_TEXT, "$body $url")
            it.setPackage(PKG_WHATSAPP)
            shareAct?.startActivity(it)
        } else {
            shareAct?.startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(URL_PLAY_STORE + PKG_WHATSAPP)))
        }
    }

    /**
     * establecer el tipo de share ha utilizar.
     * @param shareType int tipo de share
     */
    private fun setShareTypeName(shareType: Int) {
        // Negative codes keep the current name. 0 to 3 match the SHARE_* networks, 4 and 5 both
        // map to "default/", and anything else, such as SHARE_REPORT_COMMENTS (10), maps to
        // "todas/". share passes a content type here, so the same numbers apply to it.
        if (shareType >= 0) {
            when (shareType) {
                0 -> shareTypeName = "facebook/"
                1 -> shareTypeName = "twitter/"
                2 -> shareTypeName = "correo/"
                3 -> shareTypeName = "whatsapp/"
                4 -> shareTypeName = "default/"
                5 -> shareTypeName = "default/"
                else -> shareTypeName = "todas/"
            }
        }
    }

    /**
     * A new callback per dialog; cancel is silent, while error and success show string-resource
     * toasts on the share activity.
     */
    private fun shareFacebookCallback(): FacebookCallback<Sharer.Result> {
        return object : FacebookCallback<Sharer.Result> {
            override fun onCancel() {}

            override fun onError(error: FacebookException) {
                Toast.makeText(
                    shareAct?.applicationContext,
                    shareAct?.getText(R.string.errorServicio),
                    Toast.LENGTH_SHORT
                ).show()
            }

            override fun onSuccess(result: Sharer.Result) {
                Toast.makeText(
                    shareAct?.applicationContext,
                    shareAct?.getText(R.string.postExitoso),
                    Toast.LENGTH_SHORT
                ).show()

            }
        }
    }

    /**
     * Closing the activity also drops the listener, so the listener is notified only when
     * dontClose is set or no activity is stored, as after shareBy.
     */
    fun finish() {
        if(shareAct != null && !dontClose) {
            shareAct!!.finish()
            callback = null
        }
        if(callback != null){
            callback?.onShare(shareSelected)
        }
    }

    fun share(activity: Activity,
              content: Bundle,
              contentType: Int,
              shareCallback: OnShareListener?,
              myFolderCallback: OnMyFolderClick?) {
        shareContent = content
        callback = shareCallback
        folderCallback = myFolderCallback

        // The content type is written into the caller's own Bundle under SHARE_TYPE, which
        // ComunidadesActivity receives with it.
        shareContent?.putInt(KEY_TYPE, contentType)

        setShareTypeName(contentType)

        // The configuration request is network I/O, so it runs on the IO dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            socialConfigs = ArrayList()
            if(downloadConfigs(socialConfigs!!)) {
                // After a successful download the picker opens, unless the calling activity is
                // already finishing.
                if (!activity.isFinishing) {
                    withContext(Dispatchers.Main) {
                        activity.startActivity(
                            Intent(activity.applicationContext, ComunidadesActivity::class.java)
                            .putExtra(KEY_TYPE, contentType)
                            .putExtra("Com_showfolder", folderCallback != null)
                            .putExtra(KEY_CONTENT, content)
                        )
                    }
                }
            } else {
                if (!activity.isFinishing) {
                    val cls = activity.componentName.className
                    // When the download fails, only activities whose class names contain one of
                    // these words still open the picker; any other activity just logs.
                    if (cls.contains("Contacto")
                        || cls.contains("Main")
                        || cls.contains("DetallePelicula")
                        || cls.contains("GalleryActivity")
                    ) {
                            activity.startActivity(
                                Intent(activity.applicationContext, ComunidadesActivity::class.java)
                                    .putExtra(KEY_TYPE, contentType)
                                    .putExtra("Com_showfolder", folderCallback != null)
                                    .putExtra(KEY_CONTENT, content)
                            )
                        } else {
                            Log.e(TAG, "share() downloadConfigs() se intento hacer un share en una actividad que es diferente a Contacto|Main|DetallePelicula.")
                        }
                } else {
                    // Reached when the download failed and the activity is already finishing.
                    Log.e(TAG, "share() downloadConfigs() Ocurrió un error al realizar la descarga de información")
                }
            }
        }
    }


    //endregion

    companion object {
        const val TAG = "Share"
        const val URLSHARE = "urlShare"
        const val MESSAGE = "message"
        const val TWITTER_CALLBACK_URL = "x-oauthflow-twitter://twitterlogin"

        /**
         * Network codes given to shareBy and execute; 0 to 5 line up with setShareTypeName's
         * mapping.
         */
        const val SHARE_TWITTER = 1
        const val SHARE_FACEBOOK = 0
        const val SHARE_WHATSAPP = 3
        const val SHARE_HANGOUTS = 4
        const val SHARE_OTHER = 5
        const val SHARE_EMAIL = 2
        const val SHARE_MYFOLDER = 6
        const val SHARE_REPORT_COMMENTS = 10

        //constants
        const val KEY_COMENTARIO = "COMENTARIO"
        const val KEY_TITLE = "SHARE_TITLE"
        const val KEY_RESUME = "SHARE_RESUME"
        const val KEY_CONTENT = "SHARE_CONTENT"
        const val KEY_AUTOR = "SHARE_AUTOR"
        const val KEY_IS3FECHA = "SHARE_IS3FECHA"
        const val KEY_APPURL = "SHARE_APPURL"
        const val KEY_APPDOWNLOAD = "SHARE_APPDOWN"
        const val KEY_APPNAME = "SHARE_APP"
        const val KEY_EXTRA1 = "SHARE_EXTRA1"
        const val KEY_EXTRA2 = "SHARE_EXTRA2"
        const val KEY_EXTRA3 = "SHARE_EXTRA3"
        const val KEY_EXTRA4 = "SHARE_EXTRA4"
        const val KEY_EXTRA5 = "SHARE_EXTRA5"
        const val KEY_URLSHORT = "SHARE_SHORT"
        const val KEY_CONFIG = "SHARE_CONFIG"
        const val KEY_URLSHARE = "SHARE_URL"
        /**
         * Prefix that formatConfig adds to the inner text of unknown tags to find their Bundle
         * values.
         */
        const val KEY_EXTRA_WC = "SHARE_EXTRA_"
        const val KEY_TIPOWSS = "SHARE_TIPOWSS"
        const val KEY_GRID = "SHARE_GRID"
        const val KEY_IS3IDFP = "SHARE_IS3IDFP"
        const val KEY_IMGURL = "SHARE_IMGURL"
        const val KEY_FILEPATH = "SHARE_FILE"
        const val KEY_USER = "SHARE_USER"
        const val KEY_ID = "SHARE_ID"
        const val KEY_URLMARCA = "SHARE_URLMARCA"
        const val KEY_TYPE = "SHARE_TYPE"

        // para la publicaciones del usuario
        const val KEY_CONTENT_TYPE = "contentType"

        // apptypes
        const val TYPE_ARTICULO = 0
        const val TYPE_OPINION = 1
        const val TYPE_FOTO = 2
        const val TYPE_VIDEO = 3
        const val TYPE_TV = 4
        const val TYPE_AUDIO = 5
        const val TYPE_IMPRESA = 6
        const val TYPE_SEARCH = 7
        const val TYPE_WEB = 8
        /**
         * postFacebook shares the SHARE_URL link without a downloaded config only for this type.
         */
        const val TYPE_APP = 9 //Cuando se quiere compartir listado
        const val TYPE_COMENTARIO = 10

       //STATIC_METHODS
        private var INSTANCE: Share? = null


        /**
         * Same rules as the instance finish, applied to INSTANCE; with no instance it does
         * nothing.
         */
        fun finish() {
            if (INSTANCE?.shareAct != null &&  INSTANCE?.dontClose != true) {
                INSTANCE?.shareAct?.finish()
                INSTANCE?.callback = null
            }
            if (INSTANCE?.callback != null) {
                INSTANCE?.callback!!.onShare(INSTANCE!!.shareSelected)
            }
        }

        fun getButtons(contentType: Int): List<ContentValues> {
            // contentType indexes ConfigParser.TAGS_CONTENT; an empty list is returned when there
            // is no instance, no map yet or no entry for that tag.
            val list:List<ContentValues>? = INSTANCE?.configs?.get(ConfigParser.TAGS_CONTENT[contentType])
            return list?: emptyList()
        }

        @JvmStatic
        fun getInstance(config: ShareConfigs?, keys: Keys?): Share {
            // Each call replaces the shared instance, dropping the previous one's content,
            // callbacks and downloaded configs.
            INSTANCE = Share(config, keys)
            hasConfigs()
            return INSTANCE!!
        }

        /**
         * Null when there is no instance or no config.
         */
        fun getVersion(): String? {
            return INSTANCE?.shareConfig?.shareVersion
        }

        @JvmStatic
        fun hasConfigs():Boolean {
            // Returns true only when no refresh is forced and the map already has entries.
            // Otherwise it may start a download and still returns false, because the result
            // arrives later through the listener.
            if (INSTANCE?.forceRefresh != true) {
                if (INSTANCE?.configs != null && (INSTANCE?.configs!!.size != 0)) {
                    return true
                }
            }

            if (INSTANCE?.shareConfig != null) {
                val urlConfig = INSTANCE?.shareConfig!!.urlConfig
                if(!Util.isNullorEmpty(urlConfig)){
                if (INSTANCE?.downloading != true) {
                    // The map is emptied before the download, so getButtons returns empty lists
                    // until parsing fills it.
                    INSTANCE?.configs = HashMap()
                    INSTANCE?.downloading = true
                    val config = INSTANCE?.shareConfig!!
                    Util.downloadXML(config.urlConfig, Xml.Encoding.UTF_8,   ConfigParser(INSTANCE?.configs),
                            config.tempPath, object : DownloadXML.DownloadListener{
                        override fun onXMLReady(success: Boolean) {
                            // Cleared whether or not the download succeeded, so a later hasConfigs
                            // call can try again.
                            INSTANCE?.downloading = false
                        }
                    })
                }
              }
          }
            return false
        }

        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // Returns true without using its arguments.
            return true
        }

        fun saveAccessToken(context: Activity, uri: Uri) {
            // The verifier comes from the OAuth callback Uri and is paired with the request token
            // stored by askOAuth.
            val oauth_verifier = uri.getQueryParameter(INSTANCE?.IEXTRA_OAUTH_VERIFIER)

            var tmp = ""
            val prefe = context.getSharedPreferences(INSTANCE?.PREFERENCE_NAME, Context.MODE_PRIVATE)
            val edit = prefe.edit()

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    var token: twitter4j.auth.AccessToken? = null
                    try {
                        // The exchange needs the client and request token from askOAuth; if either
                        // is missing, !! throws and the outer catch logs it.
                        token = INSTANCE?.twitter!!.getOAuthAccessToken(INSTANCE?.keys!!.twitterRequestToken, oauth_verifier);
                        val user = INSTANCE?.twitter!!.showUser(INSTANCE?.twitter!!.getId())
                        // The profile picture URL is saved with the token; if this lookup fails
                        // after the exchange, the token is still saved with an empty picture.
                        tmp = user.profileImageURL;
                    } catch (e: IllegalStateException) {
                        // Exchange or lookup failures only log; without a token nothing is saved
                        // and no tweet is sent.
                        Log.w(TAG, "ISE getting user data")
                    } catch (e: TwitterException) {
                        Log.w(TAG, "Twe getting user data")
                    }
                    if (token != null) {
                        edit.putString(INSTANCE?.PREF_KEY_TOKEN, token.token)
                        edit.putString(INSTANCE?.PREF_KEY_SECRET, token.tokenSecret)
                        edit.putString(INSTANCE?.USER_PIC, tmp)
                        edit.apply()
                        // Once stored, the pending tweet is sent with the instance's current
                        // content.
                        INSTANCE?.sendTweet()
                    }
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Ocurrio un problema al tratar de compartir.")
                }
            }
        }

        @JvmStatic
        fun shareBy(activity: Activity, content: Bundle?, i: Int) {
            INSTANCE?.shareContent = content
            // Keeps the picker activity open after the share so the listener can be told which
            // network was used.
            INSTANCE?.dontClose = true
            INSTANCE?.shareSelected = i
            INSTANCE?.shareAct = activity
            INSTANCE?.setShareTypeName(i)

            // A fresh list forces a new download for this share instead of reusing earlier
            // entries.
            INSTANCE?.socialConfigs = ArrayList()
            CoroutineScope(Dispatchers.IO).launch{
                // False when there is no instance.
                val isConfigOk = INSTANCE?.downloadConfigs(INSTANCE?.socialConfigs!!)?:false
                if(isConfigOk)
                    INSTANCE?.execute(i)
                else {
                     // Even after a failed download, sharing continues from ComunidadesActivity,
                     // or for email from any activity, using the Bundle fallbacks; other cases
                     // only log.
                     val cls = activity.componentName.className
                    if (cls.contains("ComunidadesActivity")) {
                        INSTANCE?.execute(i)
                    } else {
                        if (i == SHARE_EMAIL) {
                            INSTANCE?.execute(i)
                        } else {
                            Log.e(TAG, "downloadConfigs() Ocurrió un error al realizar la descarga de información")
                        }
                    }
                }
            }
        }
    }
}
