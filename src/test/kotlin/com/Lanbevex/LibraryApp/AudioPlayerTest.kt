package com.Lanbevex.LibraryApp

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.services.PlayerService
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A loaned audiobook plays from My loans; notification, phone call, speed, jump, automatic bookmark, sleep timer. */
@RunWith(RobolectricTestRunner::class)
class AudioPlayerTest {
    @After
    fun stop() = MyExoPlayer.stopPlayer()

    @Test
    fun loanedAudiobookPlaysAndItsControlsAct() {
        val (main, controller) = AudioSupport.openFromMyLoans("The Silent Harbour")
        val player = controller.get()
        val app = RuntimeEnvironment.getApplication()
        AudioSupport.runUntil { MyExoPlayer.isPlaying && MyExoPlayer.mediaPlayer!!.currentPosition > 0 }
        val first = MyExoPlayer.mediaPlayer!!.currentPosition
        AudioSupport.runUntil { MyExoPlayer.mediaPlayer!!.currentPosition > first }
        // Streamed, not downloaded: it is not flagged as played offline.
        assertFalse(MyExoPlayer.isPlayingOffline)

        // The player service posts the notification; its Pause and then Play buttons act.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        AudioSupport.deliver(service)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("The Silent Harbour", notification.extras.getString(Notification.EXTRA_TITLE))
        notification.actions[0].actionIntent.send()
        AudioSupport.deliver(service)
        assertFalse(MyExoPlayer.isPlaying)
        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        AudioSupport.deliver(service)
        assertTrue(MyExoPlayer.isPlaying)

        // A ringing phone pauses, hanging up resumes.
        fun phone(state: String) {
            app.sendBroadcast(Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        phone(TelephonyManager.EXTRA_STATE_RINGING)
        assertFalse(MyExoPlayer.isPlaying)
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertTrue(MyExoPlayer.isPlaying)

        // Speed up one step.
        player.findViewById<View>(R.id.imageButtonPlus).performClick()
        assertEquals(1.1f, MyExoPlayer.mediaPlayer!!.playbackParameters.speed, 0.01f)
        assertEquals("1.1x", player.findViewById<TextView>(R.id.imageButtonSpeed).text.toString())

        // After 30 s of play an automatic bookmark is kept on the server and on the device.
        repeat(62) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }
        AudioSupport.runUntil { SessionUtil(main).getBookmark("2001") != "0" }

        // Jump forward by the settings' 30 seconds.
        val before = MyExoPlayer.mediaPlayer!!.currentPosition
        player.findViewById<View>(R.id.player_fwd).performClick()
        assertTrue(MyExoPlayer.mediaPlayer!!.currentPosition >= before + 29_000)

        // A 5 minute sleep timer counts down, then stops the player service.
        player.findViewById<View>(R.id.imageButtonTimer).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.timerTextView).visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2))
        assertNotNull(shadowOf(app).nextStoppedService)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.imageButtonTimer).visibility)

        // Set again while running, the later setting holds: a 5 then a 15 minute timer stops nothing at 5 minutes.
        while (shadowOf(app).nextStoppedService != null) {}
        MyExoPlayer.playerMain!!.timer("StartTimer", "5 min")
        MyExoPlayer.playerMain!!.timer("StartTimer", "15 min")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(2))
        assertNull(shadowOf(app).nextStoppedService)
    }
}
