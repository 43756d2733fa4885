/*
 * Tests book search on the signed-in main screen. A query typed into the search field and sent
 * with the keyboard's search action fills the results grid. The filter screen, opened from the
 * menu, narrows the grid by book type and by language. A query with no hits shows the empty-result
 * toast and hides the grid card. The filter screen is built by hand from the intent the main
 * activity starts, and its result is handed back with receiveResult, because Robolectric does not
 * run started activities itself.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.ExploreSupport.answeredAfter
import com.Lanbevex.LibraryApp.ExploreSupport.open
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    @Test
    fun searchThenFilterByTypeAndLanguageThenNoHits() {
        val main = signIn().get()
        open(main, R.string.search)
        val grid = main.findViewById<GridView>(R.id.search_book_grid)
        // The server's answer to "lind" is expected to hold three titles in this order, and each
        // filter step below only narrows it.
        search(main, "lind")
        // The grid fills asynchronously. A missing adapter counts as zero, so the wait keeps
        // polling instead of failing before the first answer.
        waitUntil { (grid.adapter?.count ?: 0) > 0 }
        assertEquals(listOf("The Silent Harbour", "Northern Lights Murder", "Mind and Memory"), titles(grid))

        // Ticking the e-book filter drops The Silent Harbour and leaves two titles. The language
        // step then keeps only the title in "sv".
        filter(main) { it.findViewById<CompoundButton>(R.id.ebook_Filter).performClick() }
        assertEquals(listOf("Northern Lights Murder", "Mind and Memory"), titles(grid))
        // Language rows are found by their tag, the language code, not by their position in the
        // list.
        filter(main) { f -> f.findViewById<RecyclerView>(R.id.language_recycler_view).findViewWithTag<View>("sv").performClick() }
        assertEquals(listOf("Mind and Memory"), titles(grid))

        search(main, "no such title")
        // With no hits, the screen shows the empty_result toast, and the assertion below checks
        // that the grid card is gone.
        waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.empty_result) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.gridCard).visibility)
    }

    @Test
    fun languageCountsFollowTheTypeTickedAndClearUnticksAll() {
        val main = signIn().get()
        open(main, R.string.search)
        search(main, "lind")
        waitUntil { (main.findViewById<GridView>(R.id.search_book_grid).adapter?.count ?: 0) > 0 }
        // Here the filter screen is only inspected, never applied, so the main screen gets no
        // result.
        shadowOf(main).clickMenuItem(R.id.action_filter_search)
        val filter = Robolectric.buildActivity(FilterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val languages = filter.findViewById<RecyclerView>(R.id.language_recycler_view)
        // Idling the main looper lets the language list bind its rows before their views are
        // looked up by tag.
        idle()
        fun count(lang: String) = languages.findViewWithTag<TextView>(lang).text.toString()
        // With no type ticked, the three hits split into two English titles and one Swedish title.
        // Ticking audio leaves one English title and hides the Swedish row instead of showing a
        // count of zero.
        assertEquals("2" to "1", count("en") to count("sv"))
        filter.findViewById<CompoundButton>(R.id.audio_book_filter).performClick()
        idle()
        assertEquals("1", count("en"))
        assertEquals(View.GONE, languages.findContainingItemView(languages.findViewWithTag("sv"))!!.visibility)
        // Clear unticks the type, and the English count goes back to the figure for all types.
        filter.findViewById<View>(R.id.filter_clear).performClick()
        idle()
        assertEquals(false, filter.findViewById<CompoundButton>(R.id.audio_book_filter).isChecked)
        assertEquals("2", count("en"))
    }

    @Test
    fun leavingBeforeAnEmptyAnswer() {
        val main = signIn().get()
        answeredAfter(main, "no%20such") {
            open(main, R.string.search)
            search(main, "no such title")
            main.onBackPressed()
        }
    }

    private fun search(main: AppMainActivity, text: String) {
        val edit = main.findViewById<EditText>(R.id.search_book_edit)
        edit.setText(text)
        // The query is sent by the keyboard's search action, as when the user presses search.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /** Opens the filter screen from the menu, changes it, applies it and hands its answer back. */
    private fun filter(main: AppMainActivity, change: (FilterActivity) -> Unit) {
        // Each call opens a new filter screen. In the first test the second call still keeps the
        // e-book choice, so that choice is carried by the main screen.
        shadowOf(main).clickMenuItem(R.id.action_filter_search)
        val request = shadowOf(main).nextStartedActivity
        val filter = Robolectric.buildActivity(FilterActivity::class.java, request).setup().get()
        idle()
        change(filter)
        filter.findViewById<View>(R.id.filter_apply).performClick()
        // Apply must finish with RESULT_OK. That result intent is then given to the main screen,
        // which refilters the grid.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(filter).resultIntent)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each row view is taken straight from the adapter, so rows outside the visible part of the
     * grid are counted too.
     */
    private fun titles(grid: GridView) =
        (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.search_books_title).text.toString() }
}
