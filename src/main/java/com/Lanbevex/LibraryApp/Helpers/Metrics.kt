/*
 * Gathers values for app metrics when constructed: the screen size in pixels, an install ID that
 * persists across runs, and the library reference, card and sent flags read from SessionUtil.
 * Everything is read once in init, so a new instance is needed to see later changes.
 */
package com.Lanbevex.LibraryApp.Helpers

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.jetbrains.anko.windowManager
import java.util.UUID

class Metrics(private val context: Context) {

    class ScreenRes {
        var width: Int = 0
        var height: Int = 0
    }

    private val sessionUtil = SessionUtil(context)

    var screenRes: ScreenRes? = null
    var uniqueInstallId: String? = ""
    var libraryReference: String? = ""
    var card: String? = ""
    var appStatedSent: Boolean? = false
    var userLoggedInSent: Boolean? = false


    init {
        getMetrics()
        libraryReference = sessionUtil.library.LibraryReference
        card = sessionUtil.card
        appStatedSent = sessionUtil.appStartedMetricsSent
        userLoggedInSent = sessionUtil.userLoggedInMetricsSent
    }

    private fun getMetrics(){
        screenRes = getScreenResolution()
        uniqueInstallId = getUniqueInstallationId()
    }
    private fun getScreenResolution(): ScreenRes {
        val metrics = DisplayMetrics()
        // On API 30 and newer the metrics come from the Context's display; if that display is
        // null, width and height stay 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            context.windowManager.defaultDisplay.getMetrics(metrics)
        }
        val height: Int = metrics.heightPixels
        val width: Int = metrics.widthPixels
        return ScreenRes().apply {
            this.height = height
            this.width = width
        }
    }

    private fun getUniqueInstallationId(): String? {
        var uniqueMetricId = sessionUtil.uniqueMetricId
        // Generates and stores a random UUID only when none was saved, so later instances reuse
        // the same ID.
        if (uniqueMetricId == null || uniqueMetricId.isEmpty()) {
            val uuid = UUID.randomUUID().toString()
            uniqueMetricId = uuid
            sessionUtil.saveUniqueMetricsId(uuid)
        }

        return uniqueMetricId
    }
}
