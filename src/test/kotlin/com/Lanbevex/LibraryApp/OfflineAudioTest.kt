package com.Lanbevex.LibraryApp

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Environment
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.services.DownloadDashService
import com.Lanbevex.LibraryApp.utils.AppStatus
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.nio.file.Files

/** Job 13: My loans' switch downloads a DASH loan, pauses it, resumes; it plays with no network and no server media; then it is removed. */
@RunWith(RobolectricTestRunner::class)
class OfflineAudioTest {
    private val www = System.getProperty("stub.www")

    @After
    fun restore() {
        System.setProperty("stub.www", www)
        MyExoPlayer.stopPlayer()
    }

    private fun row(main: AppMainActivity, title: String): Switch {
        val rows = main.findViewById<RecyclerView>(R.id.my_loans_recycler)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { AudioSupport.find(it, title) != null }.findViewById(R.id.myloans_avail_offline)
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }

    @Test
    fun dashLoanDownloadsPausesPlaysOfflineAndIsRemoved() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        AudioSupport.registerAacDecoder()
        AppStatus.isPlayerStarted = false
        AppStatus.isMyLoansDirty = true
        val main = ExploreSupport.signIn("1111", "1234").get()
        ExploreSupport.open(main, R.string.myloans)
        AudioSupport.runUntil { AudioSupport.find(main.window.decorView, "The Silent Harbour") != null }
        val service = Robolectric.buildService(DownloadDashService::class.java).create().get()
        val switch = row(main, "The Silent Harbour")

        // Start the download, then pause it from the dialog, then switch it on again.
        switch.performClick()
        AudioSupport.deliver(service)
        switch.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text.startsWith(main.getString(R.string.paused)) }
        assertFalse(switch.isChecked)
        switch.performClick()
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text == main.getString(R.string.available_offline) }

        // No network and no media on the server: the downloaded book still plays.
        System.setProperty("stub.www", Files.createTempDirectory("empty").toString())
        shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        AudioSupport.find(main.window.decorView, "The Silent Harbour")!!.performClick()
        Robolectric.buildActivity(AudioPlayer2::class.java, shadowOf(main).nextStartedActivity).setup()
        AudioSupport.runUntil { MyExoPlayer.isPlaying && MyExoPlayer.mediaPlayer!!.currentPosition > 0 }

        // Remove it: the switch turns off again.
        switch.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text == main.getString(R.string.make_available_offline) }
        assertFalse(switch.isChecked)
        assertTrue(OfflineVars.SimpleDownloadCache.getInstance(main).keys.isEmpty())
    }
}
