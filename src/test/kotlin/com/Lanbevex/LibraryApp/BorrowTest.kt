/*
 * Borrows a title from its product page and checks how the loan affects other pages of the same
 * title. Two BorrowActivity instances are built from one intent before the loan. After the first
 * one borrows, a third page opened afresh shows the loaned state. The second page, built before
 * the loan, gets the rejection dialog when it tries to borrow.
 */
package com.Lanbevex.LibraryApp

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.entities.ProductSearch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BorrowTest {

    @Test
    fun borrowFromTheProductPageThenTheSameTitleAgainShowsItsError() {
        val main = signIn().get()
        // Two product pages of the same title open side by side, both before it is borrowed.
        val item = ProductSearch().apply { ProductIdentifier = 3003; DocumentType = 1 }
        val intent = Intent(main, BorrowActivity::class.java).putExtra("product_item", item)
        val first = Robolectric.buildActivity(BorrowActivity::class.java, intent).setup().get()
        val second = Robolectric.buildActivity(BorrowActivity::class.java, intent).setup().get()
        waitUntil { listOf(first, second).all { it.findViewById<TextView>(R.id.borrow_title).text.isNotEmpty() } }
        assertEquals("Reise durch die Alpen", first.findViewById<TextView>(R.id.borrow_title).text.toString())
        assertEquals("Karl Berg", first.findViewById<TextView>(R.id.borrow_author).text.toString())
        val button = first.findViewById<Button>(R.id.borrow_loan_btn)
        assertEquals(first.getString(R.string.borrow), button.text.toString())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        button.performClick()
        // The button's label changing to the read string signals that the loan went through.
        waitUntil { button.text.toString() == first.getString(R.string.read) }
        // Opened again, the page is built with the loan: the e-book's length is still in pages.
        val third = Robolectric.buildActivity(BorrowActivity::class.java, intent).setup().get()
        waitUntil { third.findViewById<TextView>(R.id.borrow_length).text.isNotEmpty() }
        // The length text is the page count, a space, then the pages string: 280 followed by that
        // word.
        assertEquals("280 " + third.getString(R.string.pages), third.findViewById<TextView>(R.id.borrow_length).text.toString())

        second.findViewById<Button>(R.id.borrow_loan_btn).performClick()
        // The refusal arrives as a dialog, whose message must be the rejected_loan_msg_5 string.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(second.getString(R.string.rejected_loan_msg_5), message)
    }
}
