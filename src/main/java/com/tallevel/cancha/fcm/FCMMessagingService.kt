/*
 * Receives Firebase data pushes, filters them by their tpo field and turns each accepted push into
 * a system notification that opens MainActivity. onMessageReceived drops topic pushes and passes
 * the data map to processNormalMessage. That method sends audio items to launchPlaybackService,
 * exact "pdo" pushes to showNotificationMatch and everything else it accepts to showNotification.
 * The two show methods copy the push fields into the mutable instance fields, and getExtras reads
 * those fields to fill the launch intent, so the fields must be set before getExtras runs. Below
 * API 26 loadSound picks a sound for each notification; from API 26 the channel decides it.
 */
package com.tallevel.cancha.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.net.ImageDownloader
import com.tallevel.grdroid.utilerias.Utilities

class FCMMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG: String = FCMMessagingService::class.java.simpleName
        private const val ANDROID_RES = "android.resource://"
        /**
         * Prefix of message.from for topic sends; onMessageReceived drops any push whose sender
         * starts with it.
         */
        private const val TOPICS = "/topics/"
        /**
         * Keys read from the push data map; getExtras writes the same keys back as intent extras,
         * so the activity sees the raw push fields under their original names.
         */
        private const val KEY_ID = "id"
        private const val KEY_SEC = "sec"
        private const val KEY_NOT = "not"
        private const val KEY_MSG = "msg"
        private const val KEY_SND = "snd"
        private const val KEY_IMG = "img"
        private const val KEY_RSM = "rsm"
        private const val KEY_ITP = "itp"
        private const val KEY_TPO = "tpo"
        private const val KEY_WEB = "web"
        private const val KEY_TRK = "trk"
        private const val KEY_PDO = "pdo"
        /**
         * Values of the pn_sound setting handled by loadSound; SOUND_PRED is derived as SOUND_DEF
         * - 1, which is 1.
         */
        private const val SOUND_NO = 0
        private const val SOUND_DEF = 2
        private const val SOUND_PRED = SOUND_DEF - 1
        /**
         * Values of the tpo field. processNormalMessage and getExtras compare some of them exactly
         * and others ignoring case, so one push can match differently in each check.
         */
        private const val TPO_BKN = "bkn"
        private const val TPO_PDO = "pdo"
        private const val TPO_MMD = "mmd"
        private const val TPO_SONDEO = "son"
        private const val TPO_APN = "apn"
        private const val TPO_RRM = "rrm"

        /**
         * Extra keys shared with MainActivity, written into the launch intents built here.
         */
        const val KEY_INTENT_PN = "intentPn"
        const val KEY_AUDIO = "audio"
        const val KEY_SAVE_ART = "saveArt"
        const val KEY_NOTIF_TEXT = "notifText"
        const val KEY_ACTION = "action"
        const val KEY_SECCION_ID = "seccionId"
        const val KEY_ID_ART = "idArtlaunchPlaybackService"
        const val KEY_ID_SEC = "idSec"
        const val KEY_TYPE_ART = "typeArt"
        const val KEY_NOTIF_EXTERNAL_URL = "notifExternalUrl"
        /**
         * Values of the itp field: "4" with tpo mmd sends the push to launchPlaybackService, and
         * "5" with mmd makes getExtras add the web URL.
         */
        const val ITP_AUDIO = "4"
        const val ITP_WEB = "5"
        const val KEY_ID_SONDEO = "idSondeo"
        const val KEY_SONDEO = "sondeo"
        /**
         * Action masks matched by exact value in getExtras. SETTINGS equals OPEN plus SAVE, so
         * only equality tells them apart; the playback notification also ORs OPEN into its request
         * code.
         */
        const val MASK_ACTION_OPEN = 268435456
        const val MASK_ACTION_SAVE = 536870912
        const val MASK_ACTION_SETTINGS = 805306368
        /**
         * Channel ids: match pushes use CHANNEL_PARTIDO and all others use CHANNEL_BN. On API 26
         * and up the channel settings decide the sound.
         */
        const val CHANNEL_BN = "breaking_news"
        const val CHANNEL_PARTIDO = "custom_partido"

        /**
         * Used both as the one-second threshold in tiempoTranscurrido and as the DateUtils flags
         * argument, where 1 is FORMAT_SHOW_TIME, so the layout timestamps show the time of day.
         */
        const val ONE_SECOND = 1

        /**
         * Builds a fallback id from the last seven digits of the current time in milliseconds; a
         * time ending in ...1234567 gives "1234567". Seven digits always fit in an Int, and
         * leading zeros such as "0012345" still parse as 12345, so the numeric check in the
         * callers yields a usable code.
         */
        private fun randomBox(): String {
            val tmp = "" + System.currentTimeMillis()
            return tmp.substring(tmp.length - 7, tmp.length)
        }
    }

    /**
     * Push fields for the notification being built. showNotification and showNotificationMatch
     * overwrite them on each call and getExtras reads them, so they describe only the latest push;
     * launchPlaybackService sets only snd.
     */
    private var id: String? = null
    private var sec: String? = null
    private var not: String? = null
    private var msg: String? = null
    private var img: String? = null
    private var rsm: String? = null
    private var itp: String? = null
    private var snd: String? = null
    private var tpo: String? = null
    private var web: String? = null
    private var pdo: String? = null
    /**
     * Body text picked by the show methods and sent as the notifText extra.
     */
    private var contentText: String? = null

    /**
     * Crea extras para el intent.
     *
     * @return Extras
     */
    private fun getExtras(maskAction:Int): Bundle {
        val extras = Bundle()
        extras.putBoolean(KEY_INTENT_PN, true)

        // Every call in this class passes MASK_ACTION_OPEN, so the action comes from tpo. mmd
        // gives ACTION_MMD and bkn gives ACTION_PN_ARTICLE, both ignoring case; every other tpo,
        // including pdo, apn and son, gives ACTION_PDO.
        when (maskAction) {
            MASK_ACTION_SAVE -> {
                extras.putBoolean(KEY_SAVE_ART, true)
                extras.putInt(KEY_ACTION,MainActivity.ACTION_SAVE)
            }
            MASK_ACTION_SETTINGS -> extras.putInt(KEY_ACTION,MainActivity.ACTION_PN_SETTINGS)
            else -> when {
                TPO_MMD.equals(tpo, true) -> extras.putInt(KEY_ACTION,MainActivity.ACTION_MMD)
                TPO_BKN.equals(tpo, true) -> extras.putInt(KEY_ACTION,MainActivity.ACTION_PN_ARTICLE)
                else -> extras.putInt(KEY_ACTION,MainActivity.ACTION_PDO)
            }
        }

        // A missing or non-numeric sec becomes 0, and "12" gives 12; the !! relies on isNumeric
        // having accepted the value.
        extras.putInt(KEY_SECCION_ID, if (Utilities.isNumeric(sec)) sec!!.toInt() else 0)
        extras.putString(KEY_ID,id)
        extras.putString(KEY_SEC,sec)
        extras.putString(KEY_NOT,not)
        extras.putString(KEY_MSG,msg)
        extras.putString(KEY_SND,snd)
        extras.putString(KEY_IMG,img)
        extras.putString(KEY_RSM, rsm)
        extras.putString(KEY_ITP,itp)
        extras.putString(KEY_PDO,pdo)
        extras.putString(KEY_NOTIF_TEXT, contentText)

        // These checks are exact, unlike the action choice above. tpo "bkn" gets
        // ACTION_PN_ARTICLE, idArt from not and type 1. tpo "apn" gets ACTION_PDO yet still idArt
        // from not. tpo "MMD" gets ACTION_MMD but no idArt, because this branch matches only
        // lowercase.
        if (TPO_BKN == tpo || TPO_APN == tpo) {
            extras.putString(KEY_ID_ART, not)
            extras.putString(KEY_ID_SEC, sec)
            extras.putInt(KEY_TYPE_ART, 1)
        } else if (TPO_MMD == tpo) {
            extras.putString(KEY_ID_ART, pdo)
            extras.putString(KEY_ID_SEC, sec)
            // The item type comes from itp, with coarseInt falling back to 0.
            extras.putInt(KEY_TYPE_ART, Utilities.coarseInt(itp, 0))
            // Only web items (itp "5") carry the external URL.
            if (ITP_WEB == itp) {
                extras.putString(KEY_NOTIF_EXTERNAL_URL, web)
            }
        }
        else if (TPO_SONDEO == tpo) {
            // For polls, pdo is reused as the poll id and itp as the poll value.
            extras.putString(KEY_ID_SONDEO, pdo)
            extras.putInt(KEY_SONDEO, Utilities.coarseInt(itp, 0))
        }

        return extras
    }


    /**
     * Genera la notificación para reproducir un audio.
     *
     * @param data mensaje push.
     */
    private fun launchPlaybackService(data:MutableMap<String,String>) {
        Log.i(TAG, "launchRadioReforma()")

        //Cargo los datos para generar el intent
        val id = data[KEY_ID]
        val trk = data[KEY_TRK]
        val msg = data[KEY_MSG]
        val rsm = data[KEY_RSM]
        val img = data[KEY_IMG]
        // Only snd is stored in the instance field. The other values stay local because this path
        // sends a single Audio extra instead of calling getExtras.
        snd = data[KEY_SND]

        //Genero el icono y lo tinto a color ROJO.
        val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.ic_play)
        // Renders the play icon at its intrinsic size into a bitmap, tinted red, to serve as the
        // large icon; the !! assumes the drawable resource resolves.
        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        val apiVersion = Build.VERSION.SDK_INT
        drawable.setTint(ContextCompat.getColor(this, R.color.RED))
        drawable.draw(canvas)

        //Genero el intent
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(KEY_INTENT_PN, true)
        // The first Audio argument is a fixed "0", not the push id.
        val audio = Audio("0", msg, rsm, trk, img)
        intent.putExtra(KEY_AUDIO, audio)
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK clears the
        // existing task first, so the app reopens on MainActivity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is added there.
        // FLAG_UPDATE_CURRENT lets a later intent with the same request code replace the stored
        // extras.
        val flagPI = if (apiVersion >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val idInt = Utilities.coarseInt(id, 0)
        // The request code is the id with the OPEN mask bits set, while notify uses the plain id.
        // When coarseInt returns its fallback 0, such notifications share code and id and replace
        // one another.
        val piNoti = PendingIntent.getActivity(this, idInt or MASK_ACTION_OPEN, intent, flagPI)
        //Genero la notificación
        val builder = NotificationCompat.Builder(this, CHANNEL_BN)
                .setContentTitle(msg)
                .setContentText(rsm)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(bitmap)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(piNoti)
                builder.color = ContextCompat.getColor(this, R.color.RED)

        //Soporte para audios menores a API 26
        if (tiempoTranscurrido() && apiVersion < Build.VERSION_CODES.O) {
            loadSound(applicationContext, builder, snd)
        }
        //Notificación
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.notify(Utilities.coarseInt(id, 0), builder.build())
    }

    /**
     * Carga el sonido en la notificación.
     *
     * @param context  Cualquier contexto.
     * @param mBuilder Builder de la notificación.
     * @param snd      Nombre del archivo de audio.
     */
    private fun loadSound(context: Context, mBuilder: NotificationCompat.Builder, snd: String?) {
        // Any exception while reading the setting or building the URI is logged and swallowed, and
        // the builder keeps whatever was set before the failure.
        try {
            val du = Utils.getDataManager(context)
            val soundMode = du.getConfig("pn_sound")
            // pn_sound 0 means silent, 1 plays the bundled a or b sound chosen by snd, 2 uses
            // the default sound, and any other number leaves the builder untouched.
            val soundInt = if (Utilities.isNumeric(soundMode)) soundMode.toInt() else SOUND_PRED
            when (soundInt) {
                SOUND_NO -> {
                }
                // snd is matched ignoring case, so "A.AIFF" also picks the bundled a sound; an
                // unknown or null snd gets the default sound.
                SOUND_PRED -> if ("a.aiff".equals(snd, ignoreCase = true)) {
                    // The android.resource URI is built from the package name and the raw resource
                    // id.
                    mBuilder.setSound(Uri.parse(ANDROID_RES + context.packageName + '/' + R.raw.a))
                } else if ("b.aiff".equals(snd, ignoreCase = true)) {
                    mBuilder.setSound(Uri.parse(ANDROID_RES + context.packageName + '/' + R.raw.b))
                } else {
                    mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND)
                }
                SOUND_DEF -> mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND)
                else -> {
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Ex loadSound() ${e.message}")
        }
    }

    /**
     * Genera la notificación con los datos que obtiene del push.
     *
     * @param context Cualquier contexto.
     * @param data    mensaje push.
     */
    private fun showNotification(context: Context, data: MutableMap<String, String>) {
        val apiVersion = Build.VERSION.SDK_INT
        // isLegacy marks releases before API 31, where the custom layouts keep their own header.
        val isLegacy = apiVersion < Build.VERSION_CODES.S
        id = data[KEY_ID]
        // A missing or empty id is replaced by randomBox, so id is never empty past this point.
        id = if (Utilities.isNullorEmpty(id)) randomBox() else id
        sec = data[KEY_SEC]
        not = data[KEY_NOT]
        msg = data[KEY_MSG]
        snd = data[KEY_SND]
        img = data[KEY_IMG]
        rsm = data[KEY_RSM]
        // rsm and itp become empty strings instead of null, so later emptiness checks and string
        // extras see "".
        rsm = rsm ?: ""
        itp = data[KEY_ITP]
        itp = itp ?: ""
        tpo = data[KEY_TPO]
        web = data[KEY_WEB]
        pdo = data[KEY_PDO]

        //Preparo los datos para el intent y la notificación
        val cod:Int = if(Utilities.isNumeric(id)) id!!.toInt() else 0
        // When rsm is empty the app name becomes the title; otherwise msg is the title, or an
        // empty one when msg is missing. Example: msg "A", rsm "" gives title app name and text "A"; msg "A", rsm
        // "B" gives title "A" and text "B".
        val title:String = if(Utilities.isNullorEmpty(rsm)) resources.getString(R.string.app_name_gr) else msg ?: ""
        contentText = if(Utilities.isNullorEmpty(rsm)) msg else rsm

        //Intent que lanza la app.
        val intent = Intent(context, MainActivity::class.java)
        // getExtras has to run after the fields above are assigned, because it reads them.
        intent.putExtras(getExtras(MASK_ACTION_OPEN))
        val flagPI = if (apiVersion >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        // With FLAG_UPDATE_CURRENT, a newer push with the same cod overwrites the extras of the
        // pending intent already shown.
        val piNotification = PendingIntent.getActivity(context,cod, intent, flagPI)

        //Layout de la notificación expandida
        val expandedView = RemoteViews(this.packageName, R.layout.view_expanded_notification)
        expandedView.setImageViewResource(R.id.small_icon,R.mipmap.ic_notification)
        expandedView.setImageViewResource(R.id.dot,R.drawable.default_dot)
        expandedView.setImageViewResource(R.id.expand_less,R.drawable.ic_expand_less)
        expandedView.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
        expandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), ONE_SECOND))
        expandedView.setTextViewText(R.id.content_title, title)

        //Control para evitar textos cortados.
        if(Utilities.isNullorEmpty(msg)){
            // With no msg, the title and normal text rows are hidden and contentText goes into the
            // short text row. For example, msg null and rsm "B" shows "B" alone.
            expandedView.setViewVisibility(R.id.content_text,View.GONE)
            expandedView.setTextViewText(R.id.content_text_short_exp,contentText)
            expandedView.setViewVisibility(R.id.content_title, View.GONE)
            expandedView.setViewVisibility(R.id.content_text_short_exp,View.VISIBLE)
        }
        else{
            expandedView.setViewVisibility(R.id.content_title, View.VISIBLE)
            expandedView.setTextViewText(R.id.content_text,contentText)
            expandedView.setViewVisibility(R.id.content_text_short_exp,View.GONE)
            expandedView.setViewVisibility(R.id.content_text,View.VISIBLE)
        }

        //Layout de la notificación no expandida
        val collapsedView = RemoteViews(this.packageName, R.layout.view_collapsed_notification)
        collapsedView.setImageViewResource(R.id.small_icon,R.mipmap.ic_notification)
        collapsedView.setImageViewResource(R.id.dot,R.drawable.default_dot)
        collapsedView.setImageViewResource(R.id.expand_more,R.drawable.ic_expand_more)
        collapsedView.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
        collapsedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), ONE_SECOND))
        collapsedView.setTextViewText(R.id.content_title, title)

        //Control para evitar textos cortados.
        if(Utilities.isNullorEmpty(msg)){
            // Same rule as in the expanded layout, using the collapsed view's own short text row.
            collapsedView.setViewVisibility(R.id.content_text,View.GONE)
            collapsedView.setTextViewText(R.id.content_text_short_col,contentText)
            collapsedView.setViewVisibility(R.id.content_title, View.GONE)
            collapsedView.setViewVisibility(R.id.content_text_short_col,View.VISIBLE)
        }
        else{
            collapsedView.setViewVisibility(R.id.content_title, View.VISIBLE)
            collapsedView.setTextViewText(R.id.content_text,contentText)
            collapsedView.setViewVisibility(R.id.content_text_short_col,View.GONE)
            collapsedView.setViewVisibility(R.id.content_text,View.VISIBLE)
        }

        // The small icon is tinted red through a setColorFilter call recorded in each RemoteViews.
        val smallIconcolor = ContextCompat.getColor(context, R.color.RED)
        expandedView.setInt(R.id.small_icon, "setColorFilter",smallIconcolor)
        collapsedView.setInt(R.id.small_icon, "setColorFilter",smallIconcolor)


        //Generate the icons
        val bitmap = ImageDownloader().sync(img)["bitmap"] as Bitmap?
        if(bitmap == null || Utilities.isNullorEmpty(img)){
            if(Utilities.isNullorEmpty(msg)){
                collapsedView.setViewPadding(R.id.content_text_short_col,Utils.dpToPx(9.0,applicationContext),0,0,0)
                expandedView.setViewPadding(R.id.content_text_short_exp,Utils.dpToPx(9.0,applicationContext),0,0,0)
            }
            collapsedView.setViewVisibility(R.id.small_image, View.GONE)
            expandedView.setViewVisibility(R.id.small_image,View.GONE)
            expandedView.setViewVisibility(R.id.notification_img,View.GONE)
        }
        else{
            collapsedView.setViewVisibility(R.id.small_image, View.VISIBLE)
            expandedView.setViewVisibility(R.id.small_image,View.VISIBLE)
            expandedView.setViewVisibility(R.id.notification_img,View.VISIBLE)
            expandedView.setImageViewBitmap(R.id.notification_img,bitmap)

            // The circle version is built from a mutable copy, so the full bitmap already set on
            // notification_img stays a separate object.
            val conf = bitmap.config
            val bitmap2 = bitmap.copy(conf,true)
            val cir = Utils.getCircleBitmap(bitmap2)
            collapsedView.setImageViewBitmap(R.id.small_image,cir)
            expandedView.setImageViewBitmap(R.id.small_image,cir)
            // With an image showing, the short text row also gets 60 dp of right padding, applied
            // only in this branch.
            if(Utilities.isNullorEmpty(msg)) {
                collapsedView.setViewPadding(R.id.content_text_short_col, Utils.dpToPx(9.0, applicationContext), 0, Utils.dpToPx(60.0, applicationContext), 0)
                expandedView.setViewPadding(R.id.content_text_short_exp,Utils.dpToPx(9.0,applicationContext),0,Utils.dpToPx(60.0,applicationContext),0)
            }
        }

        //A partir de S el sistema dibuja su propio encabezado; oculto el del layout.
        if(!isLegacy){
            expandedView.setViewVisibility(R.id.small_icon, View.GONE)
            collapsedView.setViewVisibility(R.id.small_icon, View.GONE)

            expandedView.setViewVisibility(R.id.title_plaza, View.GONE)
            collapsedView.setViewVisibility(R.id.title_plaza, View.GONE)

            expandedView.setViewVisibility(R.id.timestamp, View.GONE)
            collapsedView.setViewVisibility(R.id.timestamp, View.GONE)

            expandedView.setViewVisibility(R.id.expand_less, View.GONE)
            collapsedView.setViewVisibility(R.id.expand_more, View.GONE)

            expandedView.setViewVisibility(R.id.dot, View.GONE)
            collapsedView.setViewVisibility(R.id.dot, View.GONE)

            // Only the expanded view drops the small image here; the collapsed view keeps it when
            // a bitmap was loaded.
            expandedView.setViewVisibility(R.id.small_image,View.GONE)

            // The expanded title may wrap to two lines.
            expandedView.setInt(R.id.content_title,"setMaxLines",2)

            // Paddings are cleared to zero and the container background is made transparent in
            // both views.
            expandedView.setViewPadding(R.id.container,0,0,0,0)
            expandedView.setViewPadding(R.id.content_title,0,0,0,0)
            expandedView.setViewPadding(R.id.content_text,0,0,0,0)
            expandedView.setViewPadding(R.id.content_text_short_exp,0,0,0,0)
            expandedView.setInt(R.id.container,"setBackgroundResource",R.color.transparent)

            collapsedView.setViewPadding(R.id.container,0,0,0,0)
            collapsedView.setViewPadding(R.id.content_title,0,0,0,0)
            collapsedView.setViewPadding(R.id.content_text,0,0,0,0)
            collapsedView.setViewPadding(R.id.content_text_short_col,0,0,0,0)
            // The collapsed view's title, dot and timestamp were already hidden above; these calls
            // repeat that.
            collapsedView.setViewVisibility(R.id.title_plaza, View.GONE)
            collapsedView.setViewVisibility(R.id.dot, View.GONE)
            collapsedView.setViewVisibility(R.id.timestamp, View.GONE)
            collapsedView.setInt(R.id.container,"setBackgroundResource",R.color.transparent)
        }


        //Build the notification itself.
        var channel = CHANNEL_BN
        // pdo in any case picks the match channel. A tpo of "PDO", which processNormalMessage
        // routes here and not to showNotificationMatch, still uses CHANNEL_PARTIDO.
        if(TPO_PDO.equals(tpo,true)){
            channel = CHANNEL_PARTIDO
        }

        // The collapsed layout is reused as the heads-up view.
        val mBuilder = NotificationCompat.Builder(context,channel)
                .setAutoCancel(true)
                .setContentIntent(piNotification)
                .setContentText(contentText)
                .setSmallIcon(R.mipmap.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setCustomHeadsUpContentView(collapsedView)

        // An empty title is left unset. The title is empty only when rsm is non-empty and msg is
        // null or empty.
        if(!Utilities.isNullorEmpty(title)) {
            mBuilder.setContentTitle(title)
        }
        mBuilder.color = ContextCompat.getColor(context, R.color.RED)

        // From API 26 the channel owns the sound and builder sound settings have no effect, so
        // loadSound runs only on older releases.
        if (apiVersion < Build.VERSION_CODES.O) {
            loadSound(context, mBuilder, snd)
        }
        //Send notification
        val notificationManager = NotificationManagerCompat.from(context)
        // Posting with an existing cod replaces that notification.
        notificationManager.notify(cod, mBuilder.build())
    }

    /**
     * Genera la notificación con los datos que obtiene del push.
     *
     * @param context Cualquier contexto.
     * @param data    datos push.
     */
    private fun showNotificationMatch(context: Context, data: MutableMap<String, String>) {
        val apiVersion = Build.VERSION.SDK_INT
        val isLegacy = apiVersion < Build.VERSION_CODES.S
        //Recupero los datos del push
        id = data[KEY_ID]
        // Same field loading and id fallback as showNotification; getExtras below depends on it.
        id = if (Utilities.isNullorEmpty(id)) randomBox() else id
        sec = data[KEY_SEC]
        not = data[KEY_NOT]
        msg = data[KEY_MSG]
        snd = data[KEY_SND]
        img = data[KEY_IMG]
        rsm = data[KEY_RSM]
        rsm = rsm ?: ""
        itp = data[KEY_ITP]
        itp = itp ?: ""
        tpo = data[KEY_TPO]
        web = data[KEY_WEB]
        pdo = data[KEY_PDO]


        // Same id rule as showNotification: non-numeric ids share code 0.
        val cod = if(Utilities.isNumeric(id)) id!!.toInt() else 0
        val title:String = if(Utilities.isNullorEmpty(rsm)) resources.getString(R.string.app_name_gr) else msg ?: ""
        contentText = if(Utilities.isNullorEmpty(rsm)) msg else rsm

        //Intent que lanza el partido
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtras(getExtras(MASK_ACTION_OPEN))
        val flagPI = if (apiVersion >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        val piNotification = PendingIntent.getActivity(context, cod,intent, flagPI)

        //Layout de la notificación expandida
        val expandedView = RemoteViews(this.packageName, R.layout.view_expanded_match)
        // When snd is b.aiff in any case, the soccer-ball icon is used in both layouts and as the
        // status-bar small icon; otherwise the app icon is used.
        expandedView.setImageViewResource(R.id.small_icon,
                                          if("b.aiff".equals(snd,true)) R.drawable.ic_soccer_ball else R.mipmap.ic_notification)
        expandedView.setImageViewResource(R.id.dot,R.drawable.default_dot)
        expandedView.setImageViewResource(R.id.expand_less,R.drawable.ic_expand_less)
        expandedView.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
        expandedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), ONE_SECOND))
        expandedView.setTextViewText(R.id.content_title, title)
        expandedView.setTextViewText(R.id.content_text,contentText)

        // Unlike showNotification, this layout has no short text row. With no msg, only the title
        // row is hidden and the text row keeps contentText.
        if(Utilities.isNullorEmpty(msg)){
            expandedView.setViewVisibility(R.id.content_title, View.GONE)
        }
        else {
            expandedView.setViewVisibility(R.id.content_title, View.VISIBLE)
        }

        //Layout de la notificación no expandida
        val collapsedView = RemoteViews(this.packageName, R.layout.view_collapsed_match)
        collapsedView.setImageViewResource(R.id.small_icon
                ,if("b.aiff".equals(snd,true)) R.drawable.ic_soccer_ball else R.mipmap.ic_notification)
        collapsedView.setImageViewResource(R.id.dot,R.drawable.default_dot)
        collapsedView.setImageViewResource(R.id.expand_more,R.drawable.ic_expand_more)
        collapsedView.setTextViewText(R.id.title_plaza, resources.getString(R.string.app_name_gr))
        collapsedView.setTextViewText(R.id.timestamp, DateUtils.formatDateTime(context, System.currentTimeMillis(), ONE_SECOND))
        collapsedView.setTextViewText(R.id.content_title, title)
        collapsedView.setTextViewText(R.id.content_text, contentText)



        if(Utilities.isNullorEmpty(msg)){
            collapsedView.setViewVisibility(R.id.content_title, View.GONE)
        }
        else{
            collapsedView.setViewVisibility(R.id.content_title, View.VISIBLE)
        }

        //Cambio el color de los iconos
        val smallIconcolor = ContextCompat.getColor(context, R.color.RED)
        expandedView.setInt(R.id.small_icon, "setColorFilter", smallIconcolor)
        collapsedView.setInt(R.id.small_icon, "setColorFilter", smallIconcolor)
        //Build the notification itself.
        val mBuilder = NotificationCompat.Builder(context,if(TPO_PDO.equals(tpo,true)) CHANNEL_PARTIDO else CHANNEL_BN)
                .setAutoCancel(true)
                .setContentIntent(piNotification)
                .setContentText(contentText)
                .setSmallIcon(if("b.aiff".equals(snd,true)) R.drawable.ic_soccer_ball else R.mipmap.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setCustomHeadsUpContentView(collapsedView)
        if(!Utilities.isNullorEmpty(title)) {
            mBuilder.setContentTitle(title)
        }
        mBuilder.color = ContextCompat.getColor(context, R.color.RED)

        // As in showNotification, the sound is set per notification only below API 26.
        if (apiVersion < Build.VERSION_CODES.O) {
            loadSound(context, mBuilder, snd)
        }
        //A partir de S oculto el encabezado propio del layout
        // y las lineas laterales para evitar textos cortados.
        if(!isLegacy){
            // These views are changed after being handed to the builder but before build(). The
            // builder holds the same RemoteViews objects, so the changes reach the posted
            // notification.
            collapsedView.setViewVisibility(R.id.expand_more, View.GONE)
            collapsedView.setViewVisibility(R.id.small_icon, View.GONE)
            collapsedView.setViewVisibility(R.id.title_plaza, View.GONE)
            collapsedView.setViewVisibility(R.id.dot, View.GONE)
            collapsedView.setViewVisibility(R.id.timestamp, View.GONE)
            collapsedView.setViewPadding(R.id.container,0,0,0,0)
            expandedView.setViewVisibility(R.id.expand_less,View.GONE)
            expandedView.setViewVisibility(R.id.small_icon, View.GONE)
            expandedView.setViewVisibility(R.id.title_plaza, View.GONE)
            expandedView.setViewVisibility(R.id.dot, View.GONE)
            expandedView.setViewVisibility(R.id.timestamp, View.GONE)
            // Fewer paddings are cleared here than in showNotification: only the containers and
            // the expanded title.
            expandedView.setViewPadding(R.id.content_title,0,0,0,0)
            expandedView.setViewPadding(R.id.container,0,0,0,0)
        }

        //Send notification
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(cod, mBuilder.build())
    }

    /**
     * Control de tiempo para evitar que siga sonando
     * dos sonidos simultaneos.
     *
     * @return true si paso mas de un segundo.
     */
    private fun tiempoTranscurrido(): Boolean {
        // Compares now against the last stamp stored through Utils and stamps again only on
        // success. With a stamp of 10,000 ms, now 11,500 gives 1.5 s > 1, returns true and stores
        // 11,500. Now 10,800 gives 0.8 s and false, and the old stamp stays.
        val pnPlaySound = Utils.getPNPlaySound(applicationContext)
        return if ((System.currentTimeMillis() - pnPlaySound) / 1000.0 > ONE_SECOND.toDouble()) {
            Utils.setPNPlaySound(applicationContext, System.currentTimeMillis())
            true
        } else {
            false
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val from = message.from
        Log.i(TAG, "onMessageReceived: $from")
        val data = message.data
        //Si el push viene via topic no lo proceso.
        if (from == null || !from.startsWith(TOPICS)) {
            processNormalMessage(this, data)
        }
    }

    override fun onNewToken(token: String) {
        // Empty tokens are ignored. A valid token is saved under pn_fcm_reg_token before
        // PushNotification.configuraDispositivo is called with it.
        if (!Utilities.isNullorEmpty(token)) {
            val du = Utils.getDataManager(this)
            du.saveConfig("pn_fcm_reg_token", token, true)
            PushNotification.configuraDispositivo(this, token)
        }
    }

    /**
     * Genera la notificación de un mensaje PUSH normal.
     *
     * @param context Contexto.
     * @param data    Datos en un mensaje push.
     */
    fun processNormalMessage(context: Context, data: MutableMap<String, String>) {
        // An empty data map does nothing.
        if (!data.isEmpty()) {
            val tpo = data[KEY_TPO]
            val itp = data[KEY_ITP]
            // bkn and son must match exactly, while mmd, pdo and apn are accepted in any case.
            if (TPO_BKN == tpo || TPO_SONDEO == tpo ||
                    TPO_MMD.equals(tpo, true) || TPO_PDO.equals(tpo, true) ||
                    TPO_APN.equals(tpo, true)) {
                // mmd in any case with itp exactly "4" gets the audio notification, and any other
                // mmd gets the standard one. Only lowercase "pdo" gets the match layout, so "PDO"
                // falls to the standard notification along with bkn, son and apn.
                when {
                    TPO_MMD.equals(tpo, true) -> if (ITP_AUDIO == itp) {
                        launchPlaybackService(data)
                    } else {
                        showNotification(context, data)
                    }
                    TPO_PDO == tpo -> {
                        showNotificationMatch(context, data)
                    }
                    else -> {
                        showNotification(context, data)
                    }
                }
            } else {
                android.util.Log.w(TAG, "Tipo de notificación desconocido.")
            }
        }
    }
}
