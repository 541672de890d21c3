/*
 * Turns activity lifecycle callbacks into app-level foreground and background events by counting
 * started activities. onActivityStarted calls onAppForeGround when the count goes from zero to
 * one. onActivityStopped calls onAppBackground when the count drops back to zero. Every other
 * callback only logs. The counter lives in the companion object, so all instances of this listener
 * share it.
 */
package com.tallevel.cancha

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.tallevel.grdroid.log.Log

class ActivityLiveCycleListener (private val appStateListener: AppStateListener):
   Application.ActivityLifecycleCallbacks {
    companion object{
       // Number of started activities, used to detect foreground/background transitions
       var foregroundActivities = 0

   }
    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        Log.i("MyApplicationContext", "onActivityCreated()")

    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.i("MyApplicationContext", "onActivityDestroyed()")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.i("MyApplicationContext", "onActivityPaused()")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.i("MyApplicationContext", "onActivityResumed()")
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        Log.i("MyApplicationContext", "onActivitySaveInstanceState()")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.i("MyApplicationContext", "onActivityStarted()")
        // The check comes before the increment, so only the first started activity notifies: a
        // count of 0 notifies and then becomes 1.
        if (foregroundActivities == 0) {
            appStateListener.onAppForeGround()
        }
        foregroundActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        Log.i("MyApplicationContext", "onActivityStopped()")
        // The decrement comes first, so with two started activities the second stop goes from 1 to
        // 0 and triggers the background event.
        foregroundActivities--
        if (foregroundActivities == 0) {
            appStateListener.onAppBackground()
        }
    }
}
