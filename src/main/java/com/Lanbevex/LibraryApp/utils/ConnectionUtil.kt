/*
 * Answers connectivity questions for the given context through the Android ConnectivityManager,
 * and checkWiFi also reads SessionUtil's wifiOnly setting before it decides.
 */
package com.Lanbevex.LibraryApp.utils

import android.content.Context
import timber.log.Timber

class ConnectionUtil(private var context: Context) {

    val isNetworkConnected: Boolean @JvmName("networkConnected") get() = isNetworkConnected()

    fun isNetworkConnected(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        // Any active network of any type counts as connected, and a null activeNetworkInfo means
        // there is no connection.
        return cm.activeNetworkInfo != null
    }

    fun checkWiFi(): Boolean {
        // When wifiOnly is off, any state passes and the method returns true; otherwise only an
        // active Wi-Fi network passes, and an exception yields false.
        if (SessionUtil(context).wifiOnly()) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            try {
                val netInfo = cm.activeNetworkInfo
                return netInfo != null && netInfo.type == android.net.ConnectivityManager.TYPE_WIFI
            } catch (e: Exception) {
                if (e.message != null)
                  Timber.d(e.toString())
            }
            return false
        }
        return true
    }
}
