package com.Lanbevex.LibraryApp.player

import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.services.MainPlayer
import com.google.android.exoplayer2.ExoPlayer

/**
 * One player and its track, position and speed are shared process-wide through the companion
 * object.
 */
class MyExoPlayer {
    companion object {
        private var mediaPlayer: ExoPlayer? = null
        private var currentPos = 0
        private var nrOfFiles = 0
        private var productItem: ProductItem? = null

        private var speed: Float = 1.0F
        private var pitch: Float = 1.0F

        private var productItemId: Int = 0
        private var isPlaying: Boolean = false
        private var isPlayingOffline: Boolean = false
        private var stopped: Boolean = true

        private var playerMain: MainPlayer? = null

        fun getPlayerMain(): MainPlayer?
        {
            return playerMain
        }

        fun setPlayerMain(playerMain2:  MainPlayer?){
            playerMain = playerMain2
        }

        fun getMediaPlayer(): ExoPlayer?{
            return mediaPlayer
        }

        fun setMediaPlayer(mediaPlayer2: ExoPlayer?){
            mediaPlayer = mediaPlayer2
        }

        fun getCurrentPos(): Int{
            return currentPos
        }

        fun setCurrentPos(currentPos2: Int){
            currentPos = currentPos2
        }


        fun getNrOfFiles(): Int{
            return nrOfFiles
        }

        fun setNrOfFiles(nrOfFiles2: Int){
            nrOfFiles = nrOfFiles2
        }

        fun isPlayingOffline(): Boolean{
            return isPlayingOffline
        }

        fun setPlayingOffline(isPlayingOffline2: Boolean){
            isPlayingOffline = isPlayingOffline2
        }


        fun getProductItem(): ProductItem?
        {
            return productItem
        }

        fun setProductItem (item: ProductItem?)
        {
            productItem = item
        }

        fun getSpeed(): Float{
            return speed
        }

        fun setSpeed (speed2: Float){
            speed = speed2
        }

        fun getPitch(): Float{
            return pitch
        }

        fun setPitch (pitch2: Float){
            pitch = pitch2
        }


        fun getProductItemId(): Int{
            return productItemId
        }

        fun setProductItemId (productItemId2: Int){
            // Kept in step with OfflineVars; stopPlayer sets zero here.
            OfflineVars.setPlayingItemId(productItemId2)
            productItemId = productItemId2
        }

        fun getStopped(): Boolean
        {
            // Stopped means no player is held; the stopped flag is not consulted.
            return mediaPlayer == null
        }

        fun setStopped(isStopped: Boolean){
            stopped = isStopped
        }

        fun setPlaying(isPlaying2: Boolean){
            isPlaying = isPlaying2
        }

        fun isPlaying(): Boolean
        {
            // True only while a player exists and playWhenReady is set; the isPlaying flag is not
            // consulted.
            return (mediaPlayer != null && mediaPlayer!!.playWhenReady)
        }

        fun stopPlayer(){
            // Id and position reset even when no player is held; the rest is cleared only if one
            // exists.
            setProductItemId(0)
            setCurrentPos(0)
            if (mediaPlayer != null) {
                // Playback is halted before the player is released.
                mediaPlayer!!.playWhenReady = false
                mediaPlayer!!.release()
                // Dropping the reference makes getStopped report true.
                mediaPlayer = null
                setPlayingOffline(false)
                setNrOfFiles(0)

                // The timer is cancelled before playerMain is cleared, since afterwards it can no
                // longer be reached.
                if (getPlayerMain() != null && getPlayerMain()!!.countDownTimer != null) {
                    getPlayerMain()!!.countDownTimer?.cancel()
                }
                setPlayerMain(null)
                setProductItem(null)
            }
        }
    }
}
