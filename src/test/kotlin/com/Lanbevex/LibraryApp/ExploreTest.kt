/*
 * Drives the explore-books screen of the signed-in app against the stub server and checks what it
 * shows. Each test starts from signIn, opens the screen through the drawer with open, then polls
 * with waitUntil, because the answers arrive on Volley's threads and are only applied when the
 * main looper runs. The tests cover the group list, the all-categories dialog and the category
 * grid it starts, the audiobook setting that filters groups, row reuse after scrolling, and
 * leaving the screen before its request is answered.
 */
package com.Lanbevex.LibraryApp

import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.ExploreSupport.answeredAfter
import com.Lanbevex.LibraryApp.ExploreSupport.open
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.texts
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ExploreTest {

    @Test
    fun groupsThenAllCategoriesThenACategoryGrid() {
        val main = signIn().get()
        open(main, R.string.menu_explore_books)
        val groups = main.findViewById<RecyclerView>(R.id.category_recycler)
        waitUntil { (groups.adapter?.itemCount ?: 0) > 0 }
        assertEquals(4, groups.adapter!!.itemCount)
        // The book titles inside the rows can appear after the groups themselves, so this waits
        // separately for one of them before reading any row text.
        waitUntil { texts(groups).contains("Northern Lights Murder") }
        // A group title is built from the group name, a space and the media type, so this checks
        // the text of the audiobook top-list row.
        assertTrue(texts(groups).contains(main.getString(R.string.bookgroup_toplist) + " " + main.getString(R.string.audiobooks)))

        shadowOf(main).clickMenuItem(R.id.action_show_all_category)
        // ShadowDialog gives the most recently created dialog, so nothing else may open a dialog
        // between the menu click and this lookup.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val names = (0 until list.count).map { list.getItemAtPosition(it).toString() }
        // Sorted by name, the first six then moved to the end: Travel and holiday (34) leads.
        assertEquals(listOf(R.string.category_34, R.string.category_11, R.string.category_2, R.string.category_29,
            R.string.category_31, R.string.category_45, R.string.category_3).map { main.getString(it) }, names)
        // Clicks at the position of the wanted name rather than at a fixed index, so the click
        // does not depend on where that category falls in the order checked above.
        list.performItemClick(null, names.indexOf(main.getString(R.string.category_2)), 0)

        // Robolectric does not start the next activity by itself; the intent recorded by the click
        // is taken from the shadow and built into a real CategoryViewActivity.
        val grid = Robolectric.buildActivity(CategoryViewActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val view = grid.findViewById<GridView>(R.id.category_view_grid)
        waitUntil { (view.adapter?.count ?: 0) > 0 }
        assertEquals(main.getString(R.string.category_2), grid.findViewById<TextView>(R.id.category_view_title).text.toString())
        // getView is called with no recycled view for each position, so each title comes from a
        // freshly inflated cell.
        assertEquals(listOf("The Silent Harbour", "Winter Roads"), (0 until view.adapter.count).map {
            view.adapter.getView(it, null, view).findViewById<TextView>(R.id.category_books_title).text.toString() })
    }

    @Test
    fun withAudiobooksTurnedOffOnlyGroupsWithEbooksStay() {
        // The settings keys are string resource ids; signIn resolves them to their text and stores
        // the value in the card's settings before the app starts, so the screen already sees
        // audiobooks turned off on its first load.
        val main = signIn(settings = mapOf(R.string.audiobooks to "false")).get()
        open(main, R.string.menu_explore_books)
        val groups = main.findViewById<RecyclerView>(R.id.category_recycler)
        waitUntil { (groups.adapter?.itemCount ?: 0) > 0 }
        waitUntil { texts(groups).contains("Northern Lights Murder") }
        assertEquals(2, groups.adapter!!.itemCount)
        assertTrue("The Silent Harbour" !in texts(groups))
    }

    /**
     * A screen only 480dp high keeps just some rows on screen, so scrolling makes the recycler
     * rebind rows for later groups.
     */
    @Test
    @Config(qualifiers = "h480dp")
    fun aRowReusedForASmallerGroupShowsOnlyThatGroupsBooks() {
        val main = signIn().get()
        open(main, R.string.menu_explore_books)
        val groups = main.findViewById<RecyclerView>(R.id.category_recycler)
        waitUntil { texts(groups).contains("Northern Lights Murder") }
        // Rows that leave go straight to the pool, as in a list longer than the cache.
        groups.setItemViewCacheSize(0)
        // Scrolls far past the end so the last group is laid out in a row taken from the pool.
        groups.scrollBy(0, 10_000)
        // The last group, Novels, has two books; the row it got showed four before.
        val row = groups.findViewHolderForAdapterPosition(3)!!.itemView
        assertEquals(2, row.findViewById<LinearLayout>(R.id.category_scroll_layout).childCount)
    }

    @Test
    fun leavingBeforeTheGroupsArrive() {
        val main = signIn().get()
        // The screen comes up, asks for its groups and is left with back, all before the answer is handled.
        val screens = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        // answeredAfter registers its listener before the block runs, so the productgroups answer
        // is caught even if it comes back during the block; the test passes if handling that
        // answer after the screen is gone does not throw.
        answeredAfter(main, "productgroups") {
            main.onClick(main.getString(R.string.menu_explore_books))
            // Runs the navigation now rather than on a later looper pass, so back is pressed
            // before the groups answer can be delivered.
            screens.executePendingTransactions()
            main.onBackPressed()
            screens.executePendingTransactions()
        }
    }
}
