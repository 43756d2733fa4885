/*
 * Opens the item detail activity for product 2001, fetched straight from the stub server, and
 * checks its texts, then follows the author link back to the main screen's search results.
 */
package com.Lanbevex.LibraryApp

import android.content.Intent
import android.widget.GridView
import android.widget.TextView
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.ProductItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ItemDetailTest {

    @Test
    fun detailsShowAndTheAuthorLinkSearchesOnTheAuthor() {
        val start = signIn()
        val main = start.get()
        // The product JSON is read over HTTP from the stub server and turned into a ProductItem,
        // which is passed as the product_item extra the detail screen reads.
        val product = ProductItem(JSONObject(URL("https://api.example/api_mobile/v1.1/products/2001").readText()))
        val detail = Robolectric.buildActivity(ItemDetailActivity::class.java,
            Intent(main, ItemDetailActivity::class.java).putExtra("product_item", product)).setup().get()
        fun text(id: Int) = detail.findViewById<TextView>(id).text.toString()
        assertEquals("The Silent Harbour", text(R.id.tbTitle))
        assertEquals("Tom Berg", text(R.id.tbNarrator))
        assertEquals(main.getString(R.string.language_english), text(R.id.tbLanguage))
        assertEquals("A lighthouse keeper hears a ship that is not there.", text(R.id.tbDescription))

        // The author click finishes the detail activity; the search it sets up only shows in main
        // after main resumes, which pause().resume() on its controller provides.
        detail.findViewById<TextView>(R.id.tbAuthor).performClick()
        assertTrue(detail.isFinishing)
        start.pause().resume()
        waitUntil { (main.findViewById<GridView>(R.id.search_book_grid)?.adapter?.count ?: 0) > 0 }
        val grid = main.findViewById<GridView>(R.id.search_book_grid)
        // Both books expected from the author search, in the order the grid lists them.
        assertEquals(listOf("The Silent Harbour", "Northern Lights Murder"), (0 until grid.adapter.count).map {
            grid.adapter.getView(it, null, grid).findViewById<TextView>(R.id.search_books_title).text.toString() })
    }
}
