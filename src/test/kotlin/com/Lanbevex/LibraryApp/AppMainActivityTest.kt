/*
 * Robolectric tests that start AppMainActivity and check which navigation graph, fragment and
 * header text it shows when signed out and when signed in. signedInWithLoans gives other tests a
 * started activity whose loans list already has items.
 */
package com.Lanbevex.LibraryApp

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.fragments.LoginFragment
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppMainActivityTest {
    /**
     * The shown destination is the primary navigation fragment of the nav host's child fragment
     * manager, not a fragment of the activity's own manager.
     */
    private fun shownFragment(main: AppMainActivity) =
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment

    @Test
    fun signedOutStartShowsTheLoginGraph() {
        val main = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()
        assertEquals(R.id.nav_login, main.navController!!.graph.id)
        assertTrue(shownFragment(main) is LoginFragment)
        assertEquals(main.getString(R.string.login), main.findViewById<TextView>(R.id.toolbar_titlex).text.toString())
    }

    @Test
    fun signedInStartShowsTheMainGraphWithAPersonalNumberCardMasked() {
        val main = ExploreSupport.signIn("8112189876", "1234").get()
        assertEquals(R.id.nav_main, main.navController!!.graph.id)
        // Card 8112189876 shows its first seven digits with the last three replaced by asterisks.
        assertEquals(" : 8112189***", main.findViewById<TextView>(R.id.nav_header_text).text.toString())
    }

    companion object {
        /** A patron with loans signed in, the app started and the loans shown. */
        fun signedInWithLoans(): AppMainActivity {
            val main = ExploreSupport.signIn("1111", "1234").get()
            // Waits until the loans adapter reports at least one item; while there is no adapter
            // yet, the count is taken as 0.
            ExploreSupport.waitUntil { main.findViewById<RecyclerView>(R.id.my_loans_recycler).adapter?.itemCount ?: 0 > 0 }
            return main
        }
    }
}
