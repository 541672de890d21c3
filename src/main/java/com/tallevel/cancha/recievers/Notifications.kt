package com.tallevel.cancha.recievers

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.preferences.GRPreferences

/**
 * Fires for a scheduled alarm. It posts the reminder, then deletes the alarm from the database so
 * NotificationsBoot won't reschedule it after a reboot.
 */
class Notifications : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val leyenda = intent.getStringExtra(KEY_LEYENDA)
        // Defaults to -1 when the extra is missing. That value is still used as both the
        // notification id and the alarm id below.
        val idNotification = intent.getIntExtra(KEY_ID, -1)
        // From Android 12 on, a receiver that a tap runs may not start an activity, so there the
        // tap opens MainActivity itself, which NotificationsReceiver opens as well
        // (MainActivity.getInstance() is never null).
        val trampolineBlocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        val notificationIntent = if (trampolineBlocked) Intent(context, MainActivity::class.java)
        else Intent(context, NotificationsReceiver::class.java)
        notificationIntent.putExtra("flagNotification", true)
        // Below Android 12 a tap goes through NotificationsReceiver, which forwards this text to the
        // activity it opens. From 12 on, MainActivity gets it at once.
        notificationIntent.putExtra("textNotification", "En 15 min inicia $leyenda")
        notificationIntent.flags = if (trampolineBlocked) Intent.FLAG_ACTIVITY_NEW_TASK else 0
        val builder = NotificationCompat.Builder(
            context,
            GRPreferences.getDefaultChannel(context)!!
        )
        builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("Cancha")
            .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
            .setContentText("15 min para $leyenda")
        val pendingNoticationIntent = if (trampolineBlocked) PendingIntent.getActivity(
            context, idNotification, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        ) else PendingIntent.getBroadcast(
            context, idNotification, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingNoticationIntent)
        val notificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        notificationManager?.notify(idNotification, builder.build())
        cancelExecutedPendingIntent(context, idNotification, leyenda)
    }

    // Cancels the alarm's pending broadcast and removes the alarm from the database
    private fun cancelExecutedPendingIntent(ctx: Context, idIntent: Int, leyenda: String?) {
        val intent = Intent(ctx, Notifications::class.java)
        intent.putExtra(KEY_LEYENDA, leyenda)
        intent.putExtra(KEY_ID, idIntent)
        // FLAG_NO_CREATE only looks up an existing intent. It matches on the receiver class and
        // request code idIntent, as NotificationsBoot schedules it; extras are not part of the
        // match.
        val pendingIntent = PendingIntent.getBroadcast(
            ctx, idIntent, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_NO_CREATE
        )
        pendingIntent?.cancel()
        Utils.getDataManager(ctx).deleteAlarma(idIntent)
    }

    companion object {
        /**
         * Must stay equal to NotificationsBoot's KEY_LEYENDA and KEY_ID, which write the extras
         * read here.
         */
        private const val KEY_LEYENDA = "Leyenda"
        private const val KEY_ID = "idNotification"
    }
}
