/*
 * Foreground service that drives the shared MyExoPlayer from intent actions. Play and pause set
 * the player and rebuild the notification, notify only rebuilds it, and stop ends the service. The
 * first intent with an action while a product is loaded creates a media session and registers a
 * headset-unplug receiver. Both live until onDestroy, which also stops the player. An intent
 * without a recognized action ends the service. Status updates go out as broadcasts.
 */
package com.Lanbevex.LibraryApp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.utils.AppStatus

import java.util.Locale

import timber.log.Timber

class PlayerService : Service() {
    private val LOG_TAG = "PlayerService"
    /**
     * Shared by the notification builder and the API 26+ channel, so both must use the same id.
     */
    val channelId = "biblio_channel_id"

    private var mediaSession: MediaSession? = null
    private var broadCastReceiver: HeadSetUnPlug? = null
    /**
     * Set once headset-receiver registration is attempted, and it serves as the guard that keeps
     * registration to one per service instance.
     */
    private var mFilter: IntentFilter? = null

    override fun onBind(intent: Intent): IBinder {
        TODO("Return the communication channel to the service.")
    }

    /**
     * Sends nothing while AppStatus.isPlayerForeGround is false, and a dropped update is not
     * queued for later.
     */
    private fun broadCastToActivity(key: String, value: String) {
        if (AppStatus.isPlayerForeGround) {
            val intent = Intent("com.axiell.biblio.services.action.updatePlayerUI").putExtra(key, value)
            sendBroadcast(intent)
        }
    }

    /**
     * Removes the notification and asks the system to stop the service, which leads to onDestroy
     * and so also stops the player.
     */
    private fun stopAll() {
        stopForeground(true)
        stopSelf()
    }

    /**
     * A null intent, or one without an action, stops the service and returns START_NOT_STICKY.
     * Every other path returns START_STICKY, including the ones that call stopAll.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.action != null) {
                if (mediaSession == null) {
                    // The session is built only once per service instance. Its callback therefore
                    // keeps the product item present at that moment, even if
                    // MyExoPlayer.productItem changes later.
                    if (MyExoPlayer.productItem != null) {
                        mediaSession =  MediaSession(this@PlayerService, LOG_TAG)
                        mediaSession?.let { session ->
                            session.isActive = true
                            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS)
                            session.setMediaButtonReceiver(null)
                            session.setCallback(MediaButtonListener(MyExoPlayer.productItem!!))
                            // Declares play, pause and play-pause as the supported actions, and no
                            // playback state is set here.
                            val mPlaybackStateBuilder = PlaybackState.Builder()
                                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                                        PlaybackState.ACTION_PLAY_PAUSE)
                            session.setPlaybackState(mPlaybackStateBuilder.build())
                        }
                    }
                }

                if (mFilter == null) {
                    if (MyExoPlayer.productItem != null) {
                        try {
                            mFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
                            // Like the session callback, the receiver keeps the product item
                            // captured here for the life of the service.
                            broadCastReceiver = HeadSetUnPlug(MyExoPlayer.productItem!!)
                            registerReceiver(broadCastReceiver, mFilter)
                        } catch (e: Exception) {
                            // Registration failures are ignored
                        }
                    }
                }

                when (intent.action) {
                    "com.axiell.biblio.services.action.stopplayer" -> {
                        broadCastToActivity("PLAYER_STATUS", "STOPPED")
                        stopAll()
                        return START_STICKY
                    }
                    "com.axiell.biblio.action.pause" -> {
                        if (MyExoPlayer.mediaPlayer != null) {
                            MyExoPlayer.mediaPlayer!!.playWhenReady = false
                            // Every call uses the same id, so each one replaces the single
                            // notification. Passing false switches its toggle button to Play.
                            startForeground(101, getNotification(false))
                            broadCastToActivity("PLAYER_STATUS", "PLAYER_PLAYED")
                            return START_STICKY
                        } else {
                            // With no player there is nothing to pause, so the service ends
                            // instead of showing a notification.
                            stopAll()
                            return START_STICKY
                        }
                    }
                    "com.axiell.biblio.action.play" -> {
                        if (MyExoPlayer.mediaPlayer != null) {
                            MyExoPlayer.mediaPlayer!!.playWhenReady = true
                            startForeground(101, getNotification(true))
                            broadCastToActivity("PLAYER_STATUS", "PLAYER_PLAYED")
                            return START_STICKY
                        } else {
                            stopAll()
                            return START_STICKY
                        }
                    }
                    "com.axiell.biblio.action.notify" -> {
                        // Only refreshes the notification with the Pause button and does not touch
                        // the player.
                        startForeground(101, getNotification(true))
                        return START_STICKY
                    }
                }
                stopAll()
                return START_STICKY
            }
        }
        stopAll()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (mediaSession != null) {
            mediaSession!!.setCallback(null)
            mediaSession!!.release()
            mediaSession = null
        }

        if (broadCastReceiver != null) {
            try {
                unregisterReceiver(broadCastReceiver)
            } catch (e: Exception) {
                // Receiver may already be unregistered
            }
        }

        // Because of this, ending the service by any route also stops playback.
        MyExoPlayer.stopPlayer()
        super.onDestroy()
    }

    /**
     * Builds the media notification, whose toggle reflects playing. True gives a Pause button that
     * sends the pause action, and false gives a Play button that sends the play action.
     */
    private fun getNotification(playing: Boolean): Notification {
        Timber.i("Received Start Foreground Intent ")

        val notificationIntent = Intent(this, AppMainActivity::class.java)
        notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        notificationIntent.action = Intent.ACTION_MAIN
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val options = BitmapFactory.Options()
        options.inMutable = true
        val icon = BitmapFactory.decodeResource(this.resources, R.drawable.icon, options)

        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent, 0)


        val pStopIntent = Intent(applicationContext, PlayerService::class.java)
        pStopIntent.action = "com.axiell.biblio.services.action.stopplayer"
        // The stop and play/pause intents share request code 0 but have different actions. They
        // therefore remain separate PendingIntents instead of overwriting each other.
        val deletePendingIntent = PendingIntent.getService(applicationContext, 0, pStopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)


        val notiText: String
        val notiIcon: Int

        val pIntent = Intent(applicationContext, PlayerService::class.java)

        if (!playing) {
            //-- Player is paused, change action to resume
            notiText = "Play"
            notiIcon = R.drawable.baseline_play_arrow_24px
            pIntent.action = "com.axiell.biblio.action.play"
        } else
        {
            pIntent.action = "com.axiell.biblio.action.pause";
            notiIcon = R.drawable.baseline_pause_24px
            notiText = "Pause"
        }

        val playPauseIntent = PendingIntent.getService(applicationContext, 0, pIntent,
            PendingIntent.FLAG_UPDATE_CURRENT)

        // With no product loaded, both texts are empty. With a product whose title or author is
        // null, the !! throws.
        val title = if (MyExoPlayer.productItem != null) MyExoPlayer.productItem?.title!! else ""
        val author = if (MyExoPlayer.productItem != null) MyExoPlayer.productItem?.author!! else ""
        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setContentTitle(title)
            .setContentText(author)
            .setSmallIcon(R.drawable.icon_transparent)
            .setLargeIcon(
                Bitmap.createScaledBitmap(
                    icon,
                    98, 98, false
                )
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(notiIcon, notiText, playPauseIntent)
            .addAction(R.drawable.baseline_stop_24px, "Stop", deletePendingIntent)


        // On devices whose manufacturer string matches this check, the media style is applied only
        // above API 22. On all other devices it is always applied.
        if (android.os.Build.MANUFACTURER.toLowerCase(Locale.getDefault()).toLowerCase().contains("huawei")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                notificationBuilder.setStyle(
                    androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1))
            }
        } else {
            // Indexes 0 and 1 are the two actions added above, play/pause and then stop, so both
            // stay visible in the compact view.
            notificationBuilder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1))
        }

        val notification = notificationBuilder.build()
        //--- for android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required on API 26+ before the notification is posted. Creating a channel whose id
            // already exists does not add a second one, so this still leaves a single channel when
            // the notification is rebuilt.
            val mChannel = NotificationChannel(channelId, "Biblio Channel",
                NotificationManager.IMPORTANCE_LOW)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        return notification
    }

    /**
     * Pauses playback when a wired headset is unplugged. The pause goes through PlayerService, so
     * the notification is updated as well.
     */
    class HeadSetUnPlug(var product: ProductItem) : BroadcastReceiver() {
        /**
         * A plug event (state 1) sets this flag and every unplug (state 0) clears it. An unplug
         * therefore pauses only after this instance has seen a plug.
         */
        private var headsetConnected = false
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == Intent.ACTION_HEADSET_PLUG) {
                when (intent.getIntExtra("state", 0)) {
                    0 -> {
                        // Example: a plug (1) followed by an unplug (0) while playing sends pause.
                        // An unplug with no earlier plug, or one that arrives while not playing,
                        // only resets the flag.
                        if (MyExoPlayer.mediaPlayer != null && MyExoPlayer.isPlaying && headsetConnected) {
                            //-- Stop playing now
                            val intent = Intent(OfflineVars.mainContext, PlayerService::class.java)
                            intent.putExtra("product_item", product)
                            intent.action = "com.axiell.biblio.action.pause"
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                OfflineVars.mainContext?.startForegroundService(intent)
                            } else {
                                OfflineVars.mainContext?.startService(intent)
                            }
                        }
                        headsetConnected = false
                    }
                    1 -> headsetConnected = true
                }
            }
        }
    }

}
