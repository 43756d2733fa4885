/*
 * Each test signs in with loans through AppMainActivityTest, opens a drawer entry by its title
 * string through ExploreSupport.open, and checks the result. The checks go against SessionUtil,
 * the shared Global flags, or the intents the activity's shadow recorded. Dialogs are read with
 * ShadowDialog.getLatestDialog, so each step inspects the dialog that the previous click opened.
 * Order matters inside a test, because every click changes the same signed-in session.
 */
package com.Lanbevex.LibraryApp

import android.content.Intent
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import com.Lanbevex.LibraryApp.ExploreSupport.open
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.utils.SessionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Settings, Support FAQ, About, My library and log out, each reached from the drawer. */
@RunWith(RobolectricTestRunner::class)
class DrawerScreensTest {

    @Test
    fun settingsTogglesAndJumpSecondsAreKept() {
        val main = AppMainActivityTest.signedInWithLoans()
        open(main, R.string.settings)
        val session = SessionUtil(main)
        main.findViewById<ToggleButton>(R.id.toggle_wifi).performClick()
        assertTrue(session.wifiOnly())
        // audio and e-book can't both be off: turning off the one left on turns the other back on
        main.findViewById<ToggleButton>(R.id.toggle_search_audio).performClick()
        // Audio is turned off first, leaving e-book on; turning e-book off then switches audio
        // back on. So audio-only holds and e-book-only does not.
        main.findViewById<ToggleButton>(R.id.toggle_search_ebook).performClick()
        assertTrue(session.audioOnly())
        assertFalse(session.ebookOnly())
        // Set through isChecked instead of a click; setChecked still fires the change listener,
        // which turns on the beta flags and shows a dialog.
        main.findViewById<ToggleButton>(R.id.toggle_useBetaFeatures).isChecked = true
        assertTrue(Global.showSearch && Global.showHighlight && Global.showLandmark)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        val seek = main.findViewById<SeekBar>(R.id.settings_seek_bar)
        val jumps = main.resources.getStringArray(R.array.pref_list_jump)
        // The bar has one step per entry of pref_list_jump, so its max is the array size minus
        // one: five entries give steps 0 to 4.
        assertEquals(jumps.size - 1, seek.max)
        // Robolectric does not drag a SeekBar, so the listener is called directly: progress 0 from
        // the user, then the end of tracking, as a real drag would end.
        shadowOf(seek).onSeekBarChangeListener.run {
            onProgressChanged(seek, 0, true)
            onStopTrackingTouch(seek)
        }
        assertEquals(jumps[0], main.findViewById<TextView>(R.id.jump_seconds_text).text.toString())
        assertEquals(jumps[0], session.jumpSeconds)
    }

    @Test
    fun rateDialogLeadsToTheStoreOrTheMail() {
        val main = AppMainActivityTest.signedInWithLoans()
        open(main, R.string.settings)
        main.findViewById<TextView>(R.id.rate).performClick()
        // Yes on the first rate dialog opens a second dialog offering the store; yes there starts
        // a market URI for the app's package.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rate_btn_yes).performClick()
        val store = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.open_Google_Play), store.findViewById<TextView>(R.id.rate_message).text.toString())
        store.findViewById<TextView>(R.id.rate_btn_yes).performClick()
        assertEquals("market://details?id=com.Lanbevex.LibraryApp", shadowOf(main).nextStartedActivity.dataString)

        main.findViewById<TextView>(R.id.rate).performClick()
        // No leads instead to an offer to mail the developers; its yes starts a chooser whose
        // wrapped EXTRA_INTENT has ACTION_SENDTO.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.rate_btn_no).performClick()
        val mail = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.email_to_developers), mail.findViewById<TextView>(R.id.rate_message).text.toString())
        mail.findViewById<TextView>(R.id.rate_btn_yes).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
    }

    @Test
    fun supportAboutAndMyLibrary() {
        val main = AppMainActivityTest.signedInWithLoans()
        open(main, R.string.support)
        val faq = main.findViewById<ExpandableListView>(R.id.support_ex_list)
        assertEquals(28, faq.expandableListAdapter.groupCount)
        // Group index 2 is the third question, so its first child must show faq_answer_3.
        val answer = faq.expandableListAdapter.getChildView(2, 0, true, null, faq)
        assertEquals(main.getString(R.string.faq_answer_3), answer.findViewById<TextView>(R.id.support_list_child).text.toString())

        open(main, R.string.about)
        // The version string is a format pattern with the version name 1.0 filled in.
        assertEquals(main.getString(R.string.version).format("1.0"), main.findViewById<TextView>(R.id.about_version).text.toString())

        open(main, R.string.mylibrary)
        // The library's name comes from the server, so the test waits for it to be set.
        waitUntil { main.findViewById<TextView>(R.id.my_library_name).text.isNotEmpty() }
        assertEquals("Northfield Public Library", main.findViewById<TextView>(R.id.my_library_name).text.toString())
    }

    @Test
    fun logOutFromTheDrawerAndByBroadcast() {
        val main = AppMainActivityTest.signedInWithLoans()
        open(main, R.string.logout)
        // button1 is the dialog's positive button, which confirms the log-out prompt.
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.button1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SessionUtil(main).isLogged())
        assertEquals(R.id.nav_login, main.navController!!.graph.id)

        val again = AppMainActivityTest.signedInWithLoans()
        // A broadcast with action Logout, limited to the app's package, must sign out and return
        // to the login graph, just as the drawer entry does.
        again.sendBroadcast(Intent("Logout").setPackage(again.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SessionUtil(again).isLogged())
        assertEquals(R.id.nav_login, again.navController!!.graph.id)
    }
}
