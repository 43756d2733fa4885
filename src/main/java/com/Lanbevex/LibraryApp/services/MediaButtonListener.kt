/*
 * Turns media-session play and pause callbacks into intents for PlayerService, each carrying the
 * product item given at construction. Both callbacks do nothing unless the shared player exists
 * and is not marked stopped. onPause always sends the pause action. onPlay acts as a toggle. On
 * API 26 and above the service is started with startForegroundService, and on earlier versions
 * with startService. Nothing is sent when the shared main context is null.
 */
package com.Lanbevex.LibraryApp.services

import android.content.Intent
import android.media.session.MediaSession
import android.os.Build

import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.player.MyExoPlayer

import timber.log.Timber

class MediaButtonListener(private val productItem: ProductItem) : MediaSession.Callback() {
    override fun onPause() {
        Timber.d("OnPause Called")
        MyExoPlayer.mediaPlayer?.let {
            if (!MyExoPlayer.stopped) {
                val intent = Intent(OfflineVars.mainContext, PlayerService::class.java)
                intent.putExtra("product_item", productItem)
                intent.action = "com.axiell.biblio.action.pause"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    OfflineVars.mainContext?.startForegroundService(intent)
                } else {
                    OfflineVars.mainContext?.startService(intent)
                }
            }
        }
    }

    override fun onPlay() {
        Timber.d("OnPlay Called")
        MyExoPlayer.mediaPlayer?.let {
            if (!MyExoPlayer.stopped) {
                val intent = Intent(OfflineVars.mainContext, PlayerService::class.java)
                intent.putExtra("product_item", productItem)
                // Example: a headset button that reaches onPlay while playWhenReady is true sends
                // pause. When playWhenReady is false, it sends play.
                if (it.playWhenReady) {
                    intent.action = "com.axiell.biblio.action.pause"
                } else {
                    intent.action = "com.axiell.biblio.action.play"
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    OfflineVars.mainContext?.startForegroundService(intent)
                } else {
                    OfflineVars.mainContext?.startService(intent)
                }
            }
        }
    }
}
