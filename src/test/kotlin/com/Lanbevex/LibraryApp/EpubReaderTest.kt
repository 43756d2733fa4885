/*
 * Tests the EPUB reader without the licence step. openReader copies a sample book from the stub's
 * www folder and parses it with Readium's EpubParser. It serves the book on a free local port and
 * records that port in Readium's settings under the publication's identifier, then starts
 * EpubActivity with the publication. Page text is checked by fetching the WebView's last loaded
 * URL from that server. tearDown stops the server and clears the landmark flag, which one test
 * sets on the shared Global.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.reader.EpubActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.streamer.parser.epub.EpubParser
import org.readium.r2.streamer.server.Server
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.URL

/** The reader behind the LCP check, on a parsed EPUB served locally as EBookLoaderActivity does once a licence opens. */
@RunWith(RobolectricTestRunner::class)
class EpubReaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: Server

    private fun openReader(): EpubActivity {
        val path = File(app.getExternalFilesDir(null), "lighthouse.epub")
        // copyTo throws if the target already exists, so each test needs a files dir without
        // lighthouse.epub.
        File(System.getProperty("stub.www"), "ebooks/lighthouse.epub").copyTo(path)
        val pubBox = EpubParser().parse(path.path)!!
        // ServerSocket(0) takes a free port from the system and closes at once, leaving that port
        // for the Server to bind.
        server = Server(ServerSocket(0).use { it.localPort }).apply { start() }
        server.addEpub(pubBox.publication, pubBox.container, "/lighthouse.epub", null)
        // The port is stored under the publication identifier followed by -publicationPort, in the
        // org.readium.r2.settings preferences.
        app.getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE).edit()
            .putString("${pubBox.publication.metadata.identifier}-publicationPort", server.listeningPort.toString()).apply()
        val intent = Intent(app, EpubActivity::class.java).putExtra("publicationPath", path.path)
            .putExtra("publicationFileName", "lighthouse.epub").putExtra("publication", pubBox.publication).putExtra("bookId", 1L)
        return Robolectric.buildActivity(EpubActivity::class.java, intent).setup().get()
    }

    @After
    fun tearDown() {
        Global.showLandmark = false
        server.stop()
    }

    private fun Activity.chapterTitle() = findViewById<TextView>(R.id.epub_chapter_title).text.toString()
    /**
     * Fetches over HTTP the URL the WebView was last asked to load, so the check sees the chapter
     * HTML actually served.
     */
    private fun Activity.page() = URL(shadowOf(findViewById<WebView>(R.id.epub_webview)).lastLoadedUrl).readText()
    private fun Activity.click(id: Int) = findViewById<Button>(id).performClick()
    /**
     * Depth-first search for the first Button in the tree; returns null when there is none.
     */
    private fun button(v: View): Button? = v as? Button ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { button(g.getChildAt(it)) } }

    /** Names the bookmark in SaveEbookBookmarkActivity, started from [reader]; gives that activity. */
    private fun nameBookmark(reader: EpubActivity, name: String): SaveEbookBookmarkActivity {
        val started = shadowOf(reader).nextStartedActivityForResult
        val dialog = Robolectric.buildActivity(SaveEbookBookmarkActivity::class.java, started.intent).setup().get()
        dialog.findViewById<EditText>(R.id.tbNameOfEbookBookmark).setText(name)
        button(dialog.window.decorView)!!.performClick()
        // Only a finished dialog hands its result to the reader; a refused name leaves it open and
        // sends nothing back.
        if (dialog.isFinishing) shadowOf(reader).receiveResult(started.intent, shadowOf(dialog).resultCode, shadowOf(dialog).resultIntent)
        return dialog
    }

    @Test
    fun showsChaptersMovesBetweenThemAndSavesABookmarkByName() {
        Global.showLandmark = true
        val reader = openReader()
        assertEquals("The Storm", reader.chapterTitle())
        assertTrue(reader.page().contains("Chapter 1: The Storm"))

        reader.click(R.id.epub_next)
        reader.click(R.id.epub_next) // a second tap within 2.5 s is ignored
        assertEquals("The Light", reader.chapterTitle())
        assertTrue(reader.page().contains("Chapter 2: The Light"))

        reader.click(R.id.epub_bookmark)
        nameBookmark(reader, "Lamp room")
        assertEquals(app.getString(R.string.reader_bookmark_saved), ShadowToast.getTextOfLatestToast())

        reader.click(R.id.epub_previous)
        assertEquals("The Storm", reader.chapterTitle())

        // Contents (shown with the landmark setting only) lists the chapters, then the bookmark, which leads back.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = reader.findViewById<Toolbar>(R.id.epub_toolbar).menu
        assertEquals(listOf("Contents"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // With the landmark flag on, the only menu item is Contents. It lists three chapters
        // followed by the bookmark, so index 3 is Lamp room, which leads back to The Light.
        reader.onOptionsItemSelected(menu.getItem(0))
        val contents = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("The Storm", "The Light", "The Morning", "Lamp room"), contents.items.map { it.toString() })
        contents.clickOnItem(3)
        assertEquals("The Light", reader.chapterTitle())
    }

    @Test
    fun aBlankBookmarkNameIsRefused() {
        val reader = openReader()
        reader.click(R.id.epub_bookmark)
        // Two spaces count as a blank name: the dialog stays open and warns.
        val dialog = nameBookmark(reader, "  ")
        assertFalse(dialog.isFinishing)
        assertEquals(app.getString(R.string.warning_no_bookmark_name), ShadowToast.getTextOfLatestToast())
    }
}
