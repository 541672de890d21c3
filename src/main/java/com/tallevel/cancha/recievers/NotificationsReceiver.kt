/*
 * Handles a tap on a notification by opening MainActivity when MainActivity.getInstance() returns
 * one, otherwise SplashActivity, and passes on the notification text with flagNotification set.
 */
package com.tallevel.cancha.recievers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.tallevel.cancha.MainActivity
import com.tallevel.cancha.splash.SplashActivity

class NotificationsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val notificationText = intent
            ?.getStringExtra("textNotification")
        val notificationIntent: Intent
        if (MainActivity.getInstance() != null) notificationIntent =
            Intent(context, MainActivity::class.java) else notificationIntent =
            Intent(context, SplashActivity::class.java)
        notificationIntent.putExtra("flagNotification", true)
        notificationIntent.putExtra("textNotification", notificationText)
        // A receiver's context is not an activity, so starting one from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(notificationIntent)
    }
}
