/*
 * Keeps one shared ExoPlayer and its playback state in companion-object fields, so all callers see
 * the same player, position and item. stopPlayer resets id and position, then, only if a player is
 * held, pauses and releases it and clears offline, file-count, timer and item state.
 */
package com.Lanbevex.LibraryApp.player

import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.services.MainPlayer
import com.google.android.exoplayer2.ExoPlayer

class MyExoPlayer {
    companion object {
        var mediaPlayer: ExoPlayer? = null
        var currentPos = 0
        var nrOfFiles = 0
        var productItem: ProductItem? = null

        var speed: Float = 1.0F
        var pitch: Float = 1.0F

        /**
         * Each assignment, including stopPlayer's reset to 0, is also copied to
         * OfflineVars.playingItemId.
         */
        var productItemId: Int = 0
            set(value) {
                OfflineVars.playingItemId = value
                field = value
            }
        // True only while a player exists and playWhenReady is set.
        val isPlaying: Boolean
            get() = (mediaPlayer != null && mediaPlayer!!.playWhenReady)
        var isPlayingOffline: Boolean = false
        // Stopped means no player is held; the stored flag is not consulted.
        var stopped: Boolean = true
            get() = mediaPlayer == null

        var playerMain: MainPlayer? = null

        fun stopPlayer(){
            productItemId = 0
            currentPos = 0
            if (mediaPlayer != null) {
                mediaPlayer!!.playWhenReady = false
                mediaPlayer!!.release()
                // Dropping the reference makes stopped report true.
                mediaPlayer = null
                isPlayingOffline = false
                nrOfFiles = 0

                // The countdown timer is cancelled before playerMain is dropped, since it is
                // reached only through that reference.
                if (playerMain != null && playerMain!!.countDownTimer != null) {
                    playerMain!!.countDownTimer?.cancel()
                }
                playerMain = null
                productItem = null
            }
        }
    }
}
