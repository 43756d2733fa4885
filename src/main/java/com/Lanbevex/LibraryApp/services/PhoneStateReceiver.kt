/*
 * Pauses the shared player when the phone rings or goes off hook, and resumes it when the call
 * state returns to idle. PhoneState.isPlayerPaused records that this receiver did the pausing.
 * That way, idle resumes only playback paused here, not playback that was already paused. Nothing
 * happens while the player is null or marked stopped.
 */
package com.Lanbevex.LibraryApp.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

import com.Lanbevex.LibraryApp.Helpers.PhoneState
import com.Lanbevex.LibraryApp.player.MyExoPlayer

import timber.log.Timber

class PhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.PHONE_STATE") {
            Timber.d(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
            if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                val extraState = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                if (MyExoPlayer.mediaPlayer != null && !MyExoPlayer.stopped) {
                    if (extraState == TelephonyManager.EXTRA_STATE_RINGING) {
                        if (MyExoPlayer.mediaPlayer!!.playWhenReady) {
                            PhoneState.isPlayerPaused = true
                            MyExoPlayer.mediaPlayer!!.playWhenReady = false
                            Timber.d("Player paused - Phone ringing")
                        }
                    } else if (extraState == TelephonyManager.EXTRA_STATE_IDLE) {
                        // Example: ringing and then off hook. The first event pauses and sets the
                        // flag. The second finds playWhenReady already false and changes nothing.
                        // The final idle clears the flag and resumes once.
                        if (PhoneState.isPlayerPaused) {
                            PhoneState.isPlayerPaused = false
                            MyExoPlayer.mediaPlayer!!.playWhenReady = true
                            Timber.d("Player resumed - Phone Idle")
                        }
                    } else if (extraState == TelephonyManager.EXTRA_STATE_OFFHOOK) {
                        if (MyExoPlayer.mediaPlayer!!.playWhenReady) {
                            PhoneState.isPlayerPaused = true
                            MyExoPlayer.mediaPlayer!!.playWhenReady = false
                            Timber.d("Player paused - Phone off hook")
                        }

                    }
                }
            }
        }
    }
}
