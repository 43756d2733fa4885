/*
 * Exercises the e-book path against the stub server's LCP endpoints. open builds
 * EBookLoaderActivity with a licence URL and product id, then pumps the main looper until the
 * activity finishes, recording the longest single idle. Tests then check the toast, the licence
 * file under dataDir/ebooks, the BooksDatabase rows and the downloaded book's zip. Lcp.slow and
 * Lcp.status are shared stub state: each test sets them for itself and clears them in finally, so
 * other tests see the default licences.
 */
package com.Lanbevex.LibraryApp

import android.app.Application
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.ExploreSupport.signIn
import com.Lanbevex.LibraryApp.ExploreSupport.waitUntil
import com.Lanbevex.LibraryApp.fragments.MyLoansFragment
import org.robolectric.RuntimeEnvironment
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.r2.reader.EBookLoaderActivity
import com.Lanbevex.LibraryApp.r2.reader.LcpLicense
import com.Lanbevex.LibraryApp.reader.db.BooksDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.zeroturnaround.zip.ZipUtil
import stubserver.Lcp
import stubserver.StubServer
import java.io.File
import java.net.URL

/** Opening an ebook loan (EBookLoaderActivity), up to the LCP check, which refuses. */
@RunWith(RobolectricTestRunner::class)
class EbookTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StubServer.start()
        // The tests look for ebooks/3001.lcpl below this same root.
        OfflineVars.offlineFilesRootPath = app.applicationInfo.dataDir // as AppMainActivity sets it
    }

    /** The longest the UI thread was busy at once while [open] waited. */
    private var longestBusy = 0L

    /** Opens the loan as MyLoansFragment.openEbook does and waits until the loader finishes. */
    private fun open(licence: String, productId: String): EBookLoaderActivity {
        val intent = Intent(app, EBookLoaderActivity::class.java)
            .putExtra("fulfillmentUrl", "https://lcp.example/licenses/$licence.lcpl").putExtra("productId", productId)
        val activity = Robolectric.buildActivity(EBookLoaderActivity::class.java, intent).setup().get()
        // Up to 300 rounds, each with a 100 ms sleep, so about 30 s plus idle time. The sleep
        // gives the loader's background work real time to progress, which idling the looper alone
        // does not.
        repeat(300) {
            val start = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idle()
            // One idle runs every due main-looper task, so its duration measures how long the UI
            // thread stayed busy in one go.
            longestBusy = maxOf(longestBusy, System.currentTimeMillis() - start)
            if (activity.isFinishing) return activity
            Thread.sleep(100)
        }
        // Returns the activity even when it never finished, leaving the assertions to fail.
        return activity
    }

    @Test
    fun openingAnEbookLoanFetchesTheLicenceAndBookAndEndsAtTheRefusingCheck() {
        val activity = open("lic3001", "3001")

        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.Please_try_again), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity) // the reader stays closed
        assertTrue(File(app.applicationInfo.dataDir, "ebooks/3001.lcpl").exists())
        val book = BooksDatabase(app).books.list().single()
        assertEquals("The Lighthouse Keeper", book.title)
        // The stored book is a zip that carries the licence at META-INF/license.lcpl.
        assertTrue(ZipUtil.containsEntry(File(book.url!!), "META-INF/license.lcpl"))
        assertTrue(longestBusy < 1500) // parsing, the database and the check keep off the UI thread
        // Stops the loader's local server so that its thread and port do not outlive the test.
        activity.server.stop()
    }

    @Test
    fun aLicenceThatComesSlowlyIsReadWhole() {
        // Marks this licence as slow in the shared stub. The test passes only if the whole licence
        // is read, shown by the same refusal toast and exactly one stored book.
        Lcp.slow.add("lic3002")
        try {
            open("lic3002", "3002")
            assertEquals(app.getString(R.string.Please_try_again), ShadowToast.getTextOfLatestToast())
            assertEquals(1, BooksDatabase(app).books.list().size)
        } finally {
            Lcp.slow.remove("lic3002")
        }
    }

    @Test
    fun aLoanWithoutALicenceLinkFinishesAtOnce() {
        // An intent without fulfillmentUrl makes the loader finish during setup, with no waiting
        // needed.
        val activity = Robolectric.buildActivity(EBookLoaderActivity::class.java, Intent(app, EBookLoaderActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.no_valid_ebook), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRevokedLicenceFetchesNoBook() {
        Lcp.status["lic3002"] = "revoked"
        try {
            // Fetches the licence bytes directly and evaluates them without the loader; a revoked
            // status gives null, and no epub is written.
            val lcpl = URL("https://lcp.example/licenses/lic3002.lcpl").readBytes()
            assertNull(LcpLicense(lcpl, app).evaluate(lcpl))
            assertFalse(File(app.getExternalFilesDir(null), "lic3002.epub").exists())
        } finally {
            Lcp.status.remove("lic3002")
        }
    }

    /** The loan row titled [title] in my loans, bound as the recycler binds it. */
    private fun row(f: MyLoansFragment, title: String): View {
        val list = f.requireView().findViewById<RecyclerView>(R.id.my_loans_recycler)
        @Suppress("UNCHECKED_CAST") val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Makes a fresh holder for each position and binds it, instead of reading the recycler's
        // children. The first row whose title matches is returned; an absent title throws
        // NoSuchElementException.
        return (0 until adapter.itemCount).map { i -> adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, i) }.itemView }
            .first { it.findViewById<TextView>(R.id.myloans_item_title).text.toString() == title }
    }

    @Test
    fun anOfflineEbookIsDeletedFromMyLoans() {
        val main = signIn("1111", "1234").get()
        // MyLoansFragment lives in the nav host fragment's child fragment manager, not in the
        // activity's own manager.
        val f = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
            .first { it is MyLoansFragment } as MyLoansFragment
        // Rows are read only after all three stub loans are in the adapter.
        waitUntil { f.view?.findViewById<RecyclerView>(R.id.my_loans_recycler)?.adapter?.itemCount == 3 }

        // Opening the ebook loan leaves it on the device, though the check refuses to open it.
        row(f, "Northern Lights Murder").findViewById<View>(R.id.myloans_item_title).performClick()
        // The title click records an intent for the loader, and the loader is built from that
        // intent by hand.
        val loader = Robolectric.buildActivity(EBookLoaderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitUntil { loader.isFinishing }
        loader.server.stop()
        // single() also asserts that exactly one book was stored.
        val book = BooksDatabase(main).books.list().single()

        val switch = row(f, "Northern Lights Murder").findViewById<Switch>(R.id.myloans_avail_offline)
        assertTrue(switch.visibility == View.VISIBLE && switch.isChecked)
        switch.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(main.getString(R.string.book_deleted), ShadowToast.getTextOfLatestToast())
        // Deletion clears all three stores: the licence file, the book file and the database row.
        assertFalse(File(app.applicationInfo.dataDir, "ebooks/3001.lcpl").exists())
        assertFalse(File(book.url!!).exists())
        assertTrue(BooksDatabase(main).books.list().isEmpty())
    }
}
