package com.tallevel.grdroid.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Class - NotificationsManager
 * Funcionalidad - Tiene las funciones para crear y enviar notificaciones tanto Toast como push notification
 */
object NotificationsManager {
    private const val TAG = "NotificationsManager"

    /**
     * Creación y envío de las push notification
     * @param ctx - Contexto desde donde se mandará el push notification
     * @param title -  Título del mensaje a mostrar en el push notification
     * @param content - Descripción del mensaje a mostrar en el push notification
     * @param channel - id del canal de la notificación
     * @param url - URL que se abrirá al seleccionar el push notification; si viene vacía no se abre ninguna
     * @param iColor - recurso del color del contexto
     */
    @JvmStatic
    @JvmOverloads
    fun createNotification(
        ctx: Context,
        title: String?,
        content: String?,
        channel: String,
        url: String?,
        iColor: Int = 0
    ) {
        // Any failure while building or posting is only logged. No notification appears and the
        // caller is not told.
        try {

            // Si el título viene vacío se toma como título el nombre de la aplicación
            var titulo = title
            // A null or empty title falls back to the app name. That value is used for the title,
            // the ticker and the expanded title.
            if (Utilities.isNullorEmpty(titulo))
                titulo = ctx.resources.getString(R.string.app_name)

            val intentUrl: Intent
            val version = Build.VERSION.SDK_INT
            val ic_notification = R.mipmap.ic_notification

            // Define si el intent con la acción a ejecutar viene vacía o no y se instancía el constructor con el valor o vacía.
            if (Utilities.isNullorEmpty(url))
                // With no URL the content intent names no action. Tapping still dismisses the
                // notification (auto-cancel) but opens nothing.
                intentUrl = Intent()
            else
                intentUrl = Intent(Intent.ACTION_VIEW, Uri.parse(url))

            val builder = NotificationCompat.Builder(ctx, channel)
            // FLAG_IMMUTABLE exists only from API 23 (M). Older versions get FLAG_UPDATE_CURRENT
            // alone.
            val flags = if (version >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            builder
                .setContentText(content)
                .setContentTitle(titulo)
                .setSmallIcon(ic_notification)
                .setAutoCancel(true)
                .setTicker(titulo)
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx,
                        0 /* Request code */,
                        intentUrl,
                        flags
                    )
                )

            // Agregamos un color a nuestro ícono de notificación
            if (iColor != 0) {
                // iColor is a color resource id, and 0 means no accent color is set. Passing an
                // ARGB value instead of a resource id would fail the lookup and drop the
                // notification.
                builder.color = ContextCompat.getColor(ctx, iColor)
            }
            // The expanded view shows the whole content text, not just the single collapsed line.
            builder.setStyle(
                NotificationCompat.BigTextStyle(builder).bigText(content)
                    .setBigContentTitle(titulo)
            )

            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The id changes per call instead of being fixed. Posting with an id that is still
            // shown would replace that notification. The millisecond clock is cut to its low 32
            // bits, so it can be negative.
            val id = Utilities.coarseInt(
                Utilities.random,
                System.currentTimeMillis().toInt()
            )
            nm.notify(id, builder.build())
        } catch (ex: Exception) {
            Log.e(TAG, "createNotification::" + ex.message)
        }
    }

    /**
     * Metodo para mostrar Toast
     *
     * @param ctx      Interface global a información sobre el entorno de la aplicación
     * @param message  Texto a mostrar
     * @param duration Duración de mostráda
     */
    @JvmStatic
    fun sendToast(ctx: Context, message: String?, duration: Int) {
        Utilities.showCustomToast(message, duration, 2, ctx)
    }
}
