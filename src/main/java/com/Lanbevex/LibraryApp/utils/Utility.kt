/*
 * Queries ActivityManager for process state: whether a named service class is running, and whether
 * this app's package is in a foreground process.
 */
package com.Lanbevex.LibraryApp.utils

import android.app.ActivityManager
import android.content.Context

object Utility {

    fun isServiceRunning(serviceName: String, context: Context): Boolean {
        val activityManager = context
                        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE requests every running service, and the comparison uses the service's full
        // class name; on Android 8.0 and later getRunningServices reports only the caller's own
        // services.
        for (runningServiceInfo in activityManager
                .getRunningServices(Int.MAX_VALUE)) {
            if (serviceName == runningServiceInfo.service.className) {
                return true
            }
        }
        return false
    }

    fun isAppIsInBackground(context: Context): Boolean {
        var isInBackground = true
      val am = context.getSystemService(Context.ACTIVITY_SERVICE)  as ActivityManager
            val runningProcesses = am.runningAppProcesses
            // The app counts as foreground if any process at IMPORTANCE_FOREGROUND lists this
            // package; otherwise the default of true stands.
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess == context.packageName) {
                            isInBackground = false
                        }
                    }
                }
            }


        return isInBackground
    }
}
