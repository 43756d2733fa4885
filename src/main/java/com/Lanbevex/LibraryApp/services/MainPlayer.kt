package com.Lanbevex.LibraryApp.services

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.widget.Toast

import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Bookmark
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util

import kotlin.text.Regex

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class MainPlayer(
    var productItem: ProductItem
) {

    private var toast : Toast? = null
    private lateinit var connectionUtil: ConnectionUtil
    private lateinit var sessionUtil: SessionUtil
    lateinit var applicationContext: Context
    private var seekToPosition: Long = 0
    private var isBuffered = false
    private var isSeeking = false
    private var jumpSeconds = 30
    private val biblioPlayer = "biblioPlayer"
    private var offlineBalance = 0
    private var firstTime = false
    private var isNewPlayer = false
    private var bookmarkCount = 0
    private lateinit var dataSourceFactory : DefaultDataSourceFactory
    private lateinit var cachedDataSourceFactory : CacheDataSource.Factory
    private lateinit var downloadCache : SimpleCache
    private var concatenatedSource: ConcatenatingMediaSource? = null
    private var preloadBufferSize = 5
    var maxProgress = 0
    private var newProgress = 0
    var countDownTimer: MyCountDownTimer? = null

    /**
     * to get the current playing position (i.e) for passing to bookmark api only
     */
    private fun getCurrentPlayPositionValue() : Any {
        return when(MyExoPlayer.stopped) {
            false -> {
                if(MyExoPlayer.isPlayingOffline) {
                    // Offline position counts currentPos as whole 10-second units plus the offset
                    // inside the current one, e.g. currentPos 3 and currentPosition 4000 gives 3 *
                    // 10000 + 4000 = 34000 ms.
                    val balance : Long = (MyExoPlayer.currentPos).toLong() * 10 * 1000
                    balance + MyExoPlayer.mediaPlayer!!.currentPosition
                } else {
                    MyExoPlayer.mediaPlayer!!.currentPosition.toInt()
                }
            }
            else -> {
                0
            }
        }
    }

    /**
     * send updates to the player activity if it is in the foreground
     * @param key - update type (i.e) player status or buffering etc
     * @param value - value of the update (i.e) started, stopped etc
     */
    private fun broadCastToActivity(key: String, value: String) {
        try {
            if (AppStatus.isPlayerForeGround) {
                (applicationContext as AudioPlayer2).updateUI(key, value)
            }
        } catch (ignored: Exception) { }
    }

    /**
     * init the required class and required variables for use
     */
    private fun initContextVars() {
        sessionUtil = SessionUtil(applicationContext)
        connectionUtil = ConnectionUtil(applicationContext)
        toast = Toast(applicationContext)
    }

    /**
     * start player and play logic
     *
     * @param seekToPosition - position in milliseconds to seek to once the player is ready
     * @param offline - whether the title is played offline
     */
    fun startNewPlayer(seekToPosition: Long, offline: Boolean) {
        initContextVars()
        // Read on every start so a changed jump setting applies to the next title.
        jumpSeconds = sessionUtil.jumpSeconds.toInt()
        firstTime = true
        // got duration that has to be seeked for internal seek after making player
        this.seekToPosition = seekToPosition
        // Seek position is milliseconds, newProgress seconds, e.g. 90500 becomes 90.
        if(seekToPosition > 0) newProgress = (seekToPosition/1000).toInt()
        initOnlinePlayer()
    }

    /**
     * start handle the seek function from notification or UI
     * @param action - kind of seek (rewind, forward, offlineSeek, isSeeking)
     * @param common - true to seek forward, or the seeking state
     * @param offlineSeek - seek value
     * @param fromSeekBar - true if called from the seek bar
     */
    fun seekPlayer(action: String, common: Boolean, offlineSeek: Int, fromSeekBar: Boolean = false) {
        if (MyExoPlayer.mediaPlayer != null) {
            Timber.d("com.axiell.biblio.services.action.seekplayer")
            when (action) {
                "rewind", "forward" -> {
                    if (common) {
                        playForwardAudio()
                    } else {
                        playBackwardAudio()
                    }
                }
                "offlineSeek" -> {
                    if (!fromSeekBar) {
                        if (common) {
                            playForwardAudio()
                        } else {
                            playBackwardAudio()
                        }
                    } else {
                        isSeeking = common
                    }
                }
                "isSeeking" -> isSeeking = common
            }
        } else {
            // With no player there is nothing to seek, so the timer and the player service are
            // shut down instead.
            stopAll()
        }
        // Runs after every branch, so isSeeking is false whenever this returns.
        isSeeking = false
    }

    /**
     * streaming audio to play from online to player to play the streaming contents
     * using a cache backed data source
     */
    private fun initOnlinePlayer() {

        val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
        allocator.setTargetBufferSize(-1)
        val loadControl = DefaultLoadControl.Builder()
        loadControl.setPrioritizeTimeOverSizeThresholds(true)
        loadControl.setAllocator(allocator)
        // Buffers at least 3 min and at most 5 min of audio. Playback starts after 2.5 s is
        // buffered, or 5 s after a rebuffer.
        loadControl.setBufferDurationsMs(180000, 300000, 2500, 5000)
        // Offline means the title's download, kept under "cardId/productId", is complete; a
        // streamed title is not flagged.
        val download = OfflineVars.exoDatabaseProvider?.let { DefaultDownloadIndex(it).getDownload(User.identity.cardId + "/" + productItem.id) }
        MyExoPlayer.isPlayingOffline = download?.state == Download.STATE_COMPLETED
        dataSourceFactory = DefaultDataSourceFactory(applicationContext, Util.getUserAgent(applicationContext, biblioPlayer))
        // init cache datasource for the simpleexoplayer usage
        downloadCache = OfflineVars.SimpleDownloadCache.getInstance(applicationContext)!!
        // http datasource to build player
        // initializing player with build and load control, player listener and streaming or hls links
        @Suppress("NewApi")
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
        httpDataSourceFactory.setUserAgent(System.getProperty("http.agent"))
        cachedDataSourceFactory = CacheDataSource.Factory()
        cachedDataSourceFactory.setCache(downloadCache)
        cachedDataSourceFactory.setUpstreamDataSourceFactory(httpDataSourceFactory)
        // createDefaultLoadControl must come after all builder setters, since the control is built
        // from their values here.
        MyExoPlayer.mediaPlayer = SimpleExoPlayer.Builder(applicationContext).setLoadControl(loadControl.createDefaultLoadControl()).build()
        MyExoPlayer.mediaPlayer!!.addListener(PlayerListener())

        // DASH is preferred when both streams exist and reads through the cache. HLS uses the
        // plain HTTP factory, so it bypasses the cache. With neither stream nothing is prepared,
        // and the player never reaches READY.
        if (productItem.dashStream != null) {
            MyExoPlayer.mediaPlayer!!.prepare(DashMediaSource.Factory(cachedDataSourceFactory).createMediaSource(Uri.parse(productItem.dashStream)))
        } else if (productItem.hlsStream != null) {
            MyExoPlayer.mediaPlayer!!.prepare(HlsMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(productItem.hlsStream)))
        }
        // Consumed by the first STATE_READY to apply seekToPosition and start playback.
        isNewPlayer = true
    }

    private lateinit var runnable : Runnable
    private var notified = false
    /**
     * every 500 ms while playing, update the player UI and
     * save an automatic bookmark every 60 ticks
     */
    @Suppress("SwallowedException")
    private fun setProgress() {
        runnable = Runnable {
            @Suppress("TooGenericExceptionCaught")
            try {
                // only while playing and not seeking
                if (MyExoPlayer.isPlaying && !isSeeking) {
                    // every 60 ticks save an automatic bookmark unless near the end
                    if (bookmarkCount == 60) {
                        bookmarkCount = 0
                        val currentPosition = MyExoPlayer.mediaPlayer!!.currentPosition
                        val totalProgress = MyExoPlayer.mediaPlayer!!.duration
                        // No bookmark in the last 30 s, e.g. duration 600000 and position 575000
                        // fails because 575000 is not below 570000.
                        val validDuration = currentPosition < (totalProgress - 30 * 1000)
                        var beforeEnd = true
                        if ((maxProgress > 0)) {
                            // True only while contentPosition is under 99% of maxProgress
                            // (seconds), e.g. 594 of 600 gives 99 and blocks the save. If
                            // maxProgress is 0 the check is skipped and this stays true.
                            beforeEnd = ((MyExoPlayer.mediaPlayer!!.contentPosition/1000).toFloat()/(maxProgress)*100).toInt() < 99
                        }
                        if (validDuration && beforeEnd) {
                            updateAutomaticBookmark()
                        }
                    } else {
                        bookmarkCount++
                    }
                    broadCastToActivity("PLAYER_STATUS", "UPDATE_UI")
                }
                if (!MyExoPlayer.stopped) {
                    // The repost is inside the try, so an exception earlier in the tick skips it
                    // and ends the update loop, as does a stopped player.
                    progressHandler.postDelayed(runnable, 500)
                }
            } catch (e: Exception) {
            }
        }
        // Handler() binds to the Looper of the thread that built this MainPlayer, so every tick
        // runs on that thread.
        progressHandler.post(runnable)
    }

    /**
     * while calling seek from the notification
     * seek audio to forward of [jumpSeconds] secs
     */
    private fun playForwardAudio() {
        try {
            // show toast message to notify user by using toast
            val message = ">> $jumpSeconds sec"
            val newSeek = MyExoPlayer.mediaPlayer!!.currentPosition + jumpSeconds * 1000
            // Forward seeks past the end are dropped rather than clamped, e.g. 100000 + 30 * 1000
            // = 130000 must be below duration.
            if (newSeek < MyExoPlayer.mediaPlayer!!.duration) {
                MyExoPlayer.mediaPlayer!!.seekTo(newSeek)
                showToast(message)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * while calling seek from the notification
     * seek audio to backward of [jumpSeconds] secs
     */
    private fun playBackwardAudio() {
        try {
            val message = "<< $jumpSeconds Sec"
            val newSeek = (MyExoPlayer.mediaPlayer!!.currentPosition - (jumpSeconds * 1000))
            // Backward seeks are dropped rather than clamped to 0, e.g. at 20000 ms a 30-second
            // jump does nothing.
            if (newSeek >  0) {
                MyExoPlayer.mediaPlayer!!.seekTo(newSeek)
                showToast(message)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * update server bookmark automatically while playing
     */
    private fun updateAutomaticBookmark() {
        // The position is captured before the request, so both callbacks store the position at
        // request time, not at response time.
        val position = getCurrentPlayPositionValue().toString()
        if(connectionUtil.isNetworkConnected) {
            val message = object : IMessage {
                override fun onResponse(response: JSONObject) {
                    Timber.d(response.toString())
                    // The last flag is true only after the server accepted the bookmark; onError
                    // and the offline branch store false.
                    sessionUtil.saveBookmark(Bookmark(User.identity, productItem.id.toString(),
                        BookmarkType.Automatic.value, BookmarkType.Automatic.name,
                        position, true))
                }

                override fun onResponse(response: JSONArray) {

                }

                override fun onError(msg: String) {
                    Timber.e("Error saving bookmark external%s", msg)
                    sessionUtil.saveBookmark(Bookmark(User.identity, productItem.id.toString(),
                        BookmarkType.Automatic.value, BookmarkType.Automatic.name,
                        position, false))
                }

                override fun onResponse(response: String?) {
                }

            }
            val messageHandler = MessageHandler(message, applicationContext)
            messageHandler.createBookmark(User.identity, productItem.id.toString(),
                BookmarkType.Automatic.value,
                BookmarkType.Automatic.name, position)
        } else {
            sessionUtil.saveBookmark(Bookmark(User.identity, productItem.id.toString(),
                BookmarkType.Automatic.value, BookmarkType.Automatic.name,
                position, false))
        }
    }

    private fun removeExtras() {
        OfflineVars.playerService.extras?.let {
            // Clears every extra first so the service intent carries only the current product
            // item.
            for (key in it.keySet()) {
                OfflineVars.playerService.removeExtra(key)
            }
        }
       OfflineVars.playerService.putExtra("product_item", productItem)
    }

    /**
     * show notification for starting forground service
     */
    private fun showNotification() {
        try {
            removeExtras()
            OfflineVars.playerService.action = "com.axiell.biblio.action.notify"
            // Only set when empty; a copy keeps later changes to productItem out of the shared
            // value.
            if(MyExoPlayer.productItem ==  null) MyExoPlayer.productItem = productItem.copy()
            // From Android O a background app must use startForegroundService, and the service
            // must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) applicationContext.startForegroundService(OfflineVars.playerService)
            else applicationContext.startService(OfflineVars.playerService)
        } catch (e: Exception) {

        }
    }

    /**
     * start or stop the sleep timer for the player
     * @param action - "StartTimer" or "StopTimer"
     * @param slpTimer - timer amount whose first word is the number of minutes
     */
    fun timer(action: String, slpTimer: String) {
        // start timer now with a tick interval of one second
        if(action == "StartTimer") {
            if(MyExoPlayer.mediaPlayer != null) {
                if(slpTimer.isNotEmpty()) {
                    val words = slpTimer.split(Regex("\\s"))
                    // The first whitespace-separated word is minutes, e.g. "15 min" gives 15 *
                    // 1000 * 60 = 900000 ms. A first word that is not a whole number throws
                    // NumberFormatException here.
                    val longValue = (words[0].toLong()) * 1000 * 60
                    // A timer already running is replaced, so only the latest setting stops the
                    // player.
                    if (countDownTimer != null) countDownTimer!!.cancel()
                    countDownTimer = MyCountDownTimer(longValue, 1000)
                    countDownTimer!!.start()
                    // -2 tells the foreground activity a timer has started; -1 below tells it none
                    // is running.
                    if(AppStatus.isPlayerForeGround) {
                        (applicationContext as AudioPlayer2).timerUpdate(-2)
                    }
                }
            }
        } else if(action == "StopTimer") {
            // stop timer now and update the ui with -1 to get updated if it enables or not
            if (MyExoPlayer.mediaPlayer != null && countDownTimer != null) {
                countDownTimer!!.cancel()
                if(AppStatus.isPlayerForeGround) {
                    (applicationContext as AudioPlayer2).timerUpdate(-1)
                }
            }
        }
    }

    /**
     * stop all fall backs for the player
     */
    private fun stopAll() {
        try {
            // stop timer here
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }
            applicationContext.stopService(OfflineVars.playerService)
        } catch (e: Exception) {
           Timber.e(e)
        }
    }

    // on custom toast cancel existing toast and then set the message
    fun showToast(message: String) {
        // toast is only set by initContextVars, so startNewPlayer must have run first. Cancelling
        // the previous toast keeps quick seeks from queuing messages.
        toast!!.cancel()
        toast = Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT)
        toast!!.show()
    }

    /**
     * set listener for the player for player state change functions
     * for how the player behaves for state change both the playstate and same state
     */
    inner class PlayerListener : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // get the state of the mediaPlayer and changes based on the state
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    isBuffered = true
                    broadCastToActivity("BUFFERING", "true")
                }
                // Reaching the end stops the service, which clears the notification.
                Player.STATE_ENDED -> stopAndCleanPlayer()
                Player.STATE_READY -> {
                    if (playWhenReady) {
                        if (MyExoPlayer.stopped) {
                            MyExoPlayer.stopped = false
                        }

                        // Runs once per startNewPlayer and only on a READY with playWhenReady set.
                        // It stores the item, posts the notification and starts the progress loop,
                        // so the loop is never started twice.
                        if (firstTime) {
                            MyExoPlayer.productItemId = productItem.id!!
                            MyExoPlayer.productItem = productItem.copy()
                            firstTime = false
                            //post player notification
                            showNotification()
                            notified = true
                            broadCastToActivity("PLAYER_STATUS", "STARTED")
                            // start updating the progress
                            setProgress()
                        }
                    }
                    if (isBuffered) {
                        isBuffered = false
                        broadCastToActivity("BUFFERING", "false")
                    }
                    if (MyExoPlayer.isPlayingOffline && offlineBalance > 0) {
                        // offlineBalance is in seconds and is applied once, then cleared.
                        MyExoPlayer.mediaPlayer!!.seekTo((offlineBalance * 1000).toLong())
                        offlineBalance = 0
                    }
                    // The first READY after prepare applies the pending seek once and then starts
                    // playback. Seeking before playWhenReady is set keeps the opening from being
                    // heard.
                    if (isNewPlayer) {
                        isNewPlayer = false
                        if (seekToPosition > 0) {
                            MyExoPlayer.mediaPlayer!!.seekTo(seekToPosition)
                        }
                        MyExoPlayer.mediaPlayer?.playWhenReady = true
                        // Posts the notification here only if the firstTime block has not already
                        // done so.
                        if(!notified) {
                            showNotification()
                            notified = true
                        }
                    }
                }
            }
        }
        /**
         * notify the activity that the player stopped and stop the player service
         */
        private fun stopAndCleanPlayer() {
            broadCastToActivity("PLAYER_STATUS", "STOPPED")
            try {
                //stopping service and clearing notification
                applicationContext.stopService(OfflineVars.playerService)
            } catch (ignored: Exception) { }
        }

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun onLoadingChanged(isLoading: Boolean) {
        }

        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // drop the oldest source once more windows than preloadBufferSize are loaded
            if (MyExoPlayer.isPlayingOffline) {
                // More than preloadBufferSize windows, e.g. 6 with a limit of 5, removes the
                // oldest source at index 0.
                if(timeline.windowCount > preloadBufferSize) {
                    if (concatenatedSource!!.size > 0) {
                        concatenatedSource!!.removeMediaSource(0)
                    }
                }
            }
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {}
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun onPositionDiscontinuity(reason: Int) {
        }
        override fun onRepeatModeChanged(repeatMode: Int) {}
        override fun onSeekProcessed() {}
        @Suppress("UNUSED_ANONYMOUS_PARAMETER")
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

        }
        override fun onPlayerError(error: ExoPlaybackException) {
            // show a toast for lost connection or a retry message,
            // then stop the player service
            try {
                Timber.e(error.cause.toString())
                val toast = Toast.makeText(applicationContext, applicationContext.getString(R.string.lost_data_connection_message), Toast.LENGTH_LONG)
                // The lost-connection text only shows when there is no network and playback is not
                // offline. Every other error shows the retry text, and finally always stops the
                // service.
                if (!ConnectionUtil(applicationContext).isNetworkConnected && !MyExoPlayer.isPlayingOffline) {
                    toast.show()
                } else {
                    toast.setText(applicationContext.getString(R.string.please_try_again))
                    toast.show()
                }
            } catch (e: Exception) {
               Timber.e(e)
            } finally {
                stopAndCleanPlayer()
            }
        }
    }

    inner class MyCountDownTimer(milliseconds: Long, interval: Long) : CountDownTimer(milliseconds, interval) {
        override fun onTick(millisUntilFinished: Long) {
            if (AppStatus.isPlayerForeGround) {
                (applicationContext as AudioPlayer2).timerUpdate(millisUntilFinished)
            }
            // cancel timer if player got stopped
            if (MyExoPlayer.stopped && countDownTimer != null) {
                countDownTimer!!.cancel()
                countDownTimer = null
            }
        }

        override fun onFinish() {
            Timber.d("Timer Finished")
            if (AppStatus.isPlayerForeGround) {
                (applicationContext as AudioPlayer2).timerUpdate(-1)
                broadCastToActivity("PLAYER_STATUS", "STOPPED")
            }
            // Runs even when the activity is in the background, so the service stops although the
            // UI is not updated.
            stopAll()
        }

    }

    // vars for handlers
    private val progressHandler = Handler()

}
