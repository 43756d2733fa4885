package com.Lanbevex.LibraryApp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.fragments.MyLoansFragment
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.services.DownloadDashService
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** My loans' switch downloads a DASH loan, pauses and resumes it; it plays with no network and no server media;
 *  it is removed; downloaded again and its loan ended on the server, the next loans fetch clears it. */
@RunWith(RobolectricTestRunner::class)
class OfflineAudioTest {
    private val www = System.getProperty("stub.www")

    @After
    fun restore() {
        System.setProperty("stub.www", www)
        MyExoPlayer.stopPlayer()
    }

    private fun row(main: AppMainActivity, title: String): View {
        val rows = main.findViewById<RecyclerView>(R.id.my_loans_recycler)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { AudioSupport.find(it, title) != null }
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun dashLoanDownloadsPausesPlaysOfflineIsRemovedAndClearedWhenItsLoanEnds() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000)
        AudioSupport.registerAacDecoder()
        AudioSupport.freshDownloadCache()
        AppStatus.isPlayerStarted = false
        val main = ExploreSupport.signIn("1111", "1234").get()
        AudioSupport.runUntil { AudioSupport.find(main.window.decorView, "The Silent Harbour") != null }
        val cm = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val service = Robolectric.buildService(DownloadDashService::class.java).create().get()
        val loan = row(main, "The Silent Harbour")
        val switch = loan.findViewById<Switch>(R.id.myloans_avail_offline)

        // Start the download (it waits: ExoPlayer's DownloadManager wants a validated network), pause it from the
        // dialog; once the network is validated, switch it on again.
        switch.performClick()
        AudioSupport.deliver(service)
        switch.performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text.startsWith(main.getString(R.string.paused)) }
        assertFalse(switch.isChecked)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        switch.performClick()
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text == main.getString(R.string.available_offline) }

        // No network and no media on the server: the downloaded book still plays.
        val network = cm.activeNetworkInfo
        System.setProperty("stub.www", Files.createTempDirectory("empty").toString())
        shadowOf(cm).setActiveNetworkInfo(null)
        AudioSupport.find(main.window.decorView, "The Silent Harbour")!!.performClick()
        Robolectric.buildActivity(AudioPlayer2::class.java, shadowOf(main).nextStartedActivity).setup()
        AudioSupport.runUntil { MyExoPlayer.isPlaying && MyExoPlayer.mediaPlayer!!.currentPosition > 0 }
        assertTrue(MyExoPlayer.isPlayingOffline)
        System.setProperty("stub.www", www)
        shadowOf(cm).setActiveNetworkInfo(network)

        // Remove it: the switch turns off again.
        switch.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text == main.getString(R.string.make_available_offline) }
        assertFalse(switch.isChecked)
        assertTrue(OfflineVars.SimpleDownloadCache.getInstance(main).keys.isEmpty())

        // Downloaded again, then the loan ends on the server (the app is not told): a pull to refresh no longer lists
        // it, and the next one, which clears downloads by the loans stored at the fetch before, clears its download.
        switch.performClick()
        AudioSupport.deliver(service)
        AudioSupport.runUntil { switch.text == main.getString(R.string.available_offline) }
        val end = URL(Global.baseUrl + "loans/5001").openConnection() as HttpURLConnection
        end.requestMethod = "DELETE"
        mapOf("LibraryReference" to "1001", "CardNumber" to "1111", "Pin" to "1234").forEach(end::setRequestProperty)
        assertEquals(200, end.responseCode)
        val loans = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
            .filterIsInstance<MyLoansFragment>().single()
        loans.onRefresh()
        AudioSupport.runUntil { AudioSupport.find(main.window.decorView, "The Silent Harbour") == null }
        loans.onRefresh()
        AudioSupport.runUntil { AudioSupport.deliver(service); OfflineVars.SimpleDownloadCache.getInstance(main).keys.isEmpty() }
        service.onDestroy()
    }

    /** A service set up without the app's context fails at once. Patron 1111's download 2002 waits paused while 2001
     *  completes; patron 11, then 1111, clear expired loans. */
    @Test
    fun eachDownloadIsTrackedByItsOwnIdAndClearedOnlyByItsPatron() {
        val app = RuntimeEnvironment.getApplication()
        val context = OfflineVars.mainContext
        // Set up without the app's context, the service fails at its start, not at its first command.
        OfflineVars.mainContext = null
        assertThrows(NullPointerException::class.java) { Robolectric.buildService(DownloadDashService::class.java).create() }
        AudioSupport.freshDownloadCache()
        OfflineVars.mainContext = app
        OfflineVars.exoDatabaseProvider = ExoDatabaseProvider(app)
        val service = Robolectric.buildService(DownloadDashService::class.java).create().get()
        fun send(action: String, user: String, id: Int, uri: String) = service.onStartCommand(Intent(action)
            .putExtra("userId", user).putExtra("productId", id).putExtra("Uri", uri), 0, 1)
        val mpd = "https://media.example/media/audio1/manifest.mpd"
        // 2002 waits for a validated network and is paused; 2001 then completes, and 2002 is still tracked.
        send("ACTION_ADD_DOWNLOAD", "1111", 2002, mpd)
        send("ACTION_PAUSE_DOWNLOAD", "1111", 2002, "")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        send("ACTION_ADD_DOWNLOAD", "1111", 2001, mpd)
        val index = DefaultDownloadIndex(OfflineVars.exoDatabaseProvider!!)
        AudioSupport.runUntil { index.getDownload("1111/2001")?.state == Download.STATE_COMPLETED }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(OfflineVars.dashDownloads.containsKey("1111/2002"))
        // Patron 11 has no loans: patron 1111's downloads stay. Patron 1111 keeps 2001: only 2002 goes.
        send("ACTION_CLEAR_EXPIRED_LOANS", "11", 0, "")
        send("ACTION_CLEAR_EXPIRED_LOANS", "1111", 0, "2001")
        AudioSupport.runUntil { index.getDownload("1111/2002") == null }
        assertEquals(Download.STATE_COMPLETED, index.getDownload("1111/2001")!!.state)
        service.onDestroy()
        OfflineVars.mainContext = context
    }
}
