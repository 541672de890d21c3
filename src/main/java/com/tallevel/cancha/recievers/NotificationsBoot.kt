/*
 * Restores stored alarms after the device boots. Each alarm whose time has already passed gets a
 * notice under its own id and is deleted from the database. Each later alarm is re-armed with
 * AlarmManager to broadcast to Notifications at its stored time. That broadcast must use the same
 * extras keys and the alarm id as request code, because Notifications reads those extras and
 * cancels its pending broadcast by that id.
 */
package com.tallevel.cancha.recievers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.tallevel.cancha.R
import com.tallevel.cancha.utils.Utils
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

import java.util.Calendar

class NotificationsBoot : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent?) {
        // Alarms are loaded before the action is checked, so this query runs for every broadcast
        // received.
        val alarmasTV = Utils.getDataManager(ctx).getAlarmsDAO().getAlarmasTV()
        val action = intent?.action
        Log.i("NotificationsBoot", "Notification boot complete with action $action")
        // This is a substring match, so any action containing BOOT_COMPLETED passes, while a null
        // or other action does nothing.
        if (action != null && action.contains("BOOT_COMPLETED")) {
            if (!Utilities.isNullorEmptyList(alarmasTV)) {
                // Alarms that expired while the device was off are notified and removed; the rest are rescheduled
                for (i in alarmasTV.indices) {
                    val currentCal = Calendar.getInstance()
                    val calendarSet = Calendar.getInstance()
                    calendarSet.timeInMillis = alarmasTV[i]!!.fecha
                    // Each alarm gets fresh calendars, and fecha is read as epoch millis. An alarm
                    // one minute in the past takes the notice branch, while one set to the current
                    // millisecond is not before now and is re-armed.
                    if (calendarSet.before(currentCal)) {
                        val builder = NotificationCompat.Builder(
                            ctx,
                            GRPreferences.getDefaultChannel(ctx)!!
                        )
                        builder.setSmallIcon(R.drawable.ic_notification).setContentTitle("Cancha")
                            .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND)
                            .setContentText(
                                "Abre Cancha para ver el evento " + alarmasTV[i]!!.leyenda + " vencido."
                            )
                        val notificationManager = ctx
                            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                        val pendingNoticationIntent = PendingIntent.getActivity(
                            ctx, 0, Intent(),
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT
                        )
                        builder.setContentIntent(pendingNoticationIntent)
                        // The notice is posted under the alarm id, the same id Notifications uses,
                        // so a later notice for that alarm replaces this one.
                        notificationManager?.notify(alarmasTV[i]!!.id!!.toInt(), builder.build())
                        pendingNoticationIntent.cancel()
                        // Removing the row keeps the next boot from noticing this alarm again.
                        Utils.getDataManager(ctx).deleteAlarma(alarmasTV[i]!!.id!!.toInt())
                    } else {
                        val notificationIntent = Intent(ctx, Notifications::class.java)
                        notificationIntent.putExtra(KEY_LEYENDA, alarmasTV[i]!!.leyenda)
                        // The alarm id is both this extra and the request code, so
                        // FLAG_UPDATE_CURRENT below refreshes the extras of any pending broadcast
                        // already held for that alarm.
                        notificationIntent.putExtra(KEY_ID, alarmasTV[i]!!.id!!.toInt())
                        notificationIntent.flags = 0
                        val alarmManager = ctx.getSystemService(
                            Context.ALARM_SERVICE
                        ) as AlarmManager?
                        val pendingIntent = PendingIntent.getBroadcast(
                            ctx, alarmasTV[i]!!.id!!.toInt(),
                            notificationIntent,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        // With no AlarmManager nothing is scheduled, but the row stays, so a later
                        // boot tries again.
                        if (alarmManager != null) {
                            alarmManager.setExact(
                                AlarmManager.RTC_WAKEUP,
                                calendarSet.timeInMillis, pendingIntent
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * These values match the private keys that Notifications reads its extras with.
     */
    companion object {
        const val KEY_LEYENDA = "Leyenda"
        const val KEY_ID = "idNotification"
    }
}
