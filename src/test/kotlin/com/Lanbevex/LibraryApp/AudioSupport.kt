package com.Lanbevex.LibraryApp

import android.app.Service
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/** Shared steps of the audio tests (player, bookmarks, offline). */
object AudioSupport {
    /** The device's AAC decoder is the host's part: Robolectric's codec stand-in takes its place. */
    fun registerAacDecoder() {
        val name = "robolectric.aac.decoder"
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)).build()).build())
    }

    /** Each test stands for a new run of the app: the process-wide download cache of an earlier test (its files are gone) is let go. */
    fun freshDownloadCache() {
        val field = OfflineVars.SimpleDownloadCache::class.java.getDeclaredField("sDownloadCache").apply { isAccessible = true }
        (field.get(null) as SimpleCache?)?.release()
        field.set(null, null)
    }

    /** Signs in patron 1001/1111, waits for My loans and taps the loan's title, as a user does. */
    fun openFromMyLoans(title: String): Pair<AppMainActivity, ActivityController<AudioPlayer2>> {
        MyExoPlayer.stopPlayer()
        freshDownloadCache()
        AppStatus.isPlayerStarted = false
        registerAacDecoder()
        val main = ExploreSupport.signIn("1111", "1234").get()
        runUntil { find(main.window.decorView, title) != null }
        find(main.window.decorView, title)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        return main to Robolectric.buildActivity(AudioPlayer2::class.java, intent).setup()
    }

    fun find(v: View, text: String): View? = when (v) {
        is TextView -> if (v.text.toString() == text && v.isShown) v else null
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /** Lets the app's clock run (the player's thread waits on it) until the condition holds. */
    fun runUntil(timeoutMs: Long = 120_000, what: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** Hands the intents the app started for this service class to the running service (others are dropped), as the system does. */
    fun deliver(service: Service) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className == service.javaClass.name) service.onStartCommand(intent, 0, 1)
        }
    }
}
