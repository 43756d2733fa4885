/*
 * Shows a publication chapter by chapter in a WebView, loading each reading-order resource from a
 * local HTTP server whose port EBookLoaderActivity saved in shared preferences. Only show changes
 * the current chapter, and the buttons, restored state, contents dialog and bookmarks all go
 * through show or showHref. Bookmarks are a Gson-serialized EBookMark array kept in shared
 * preferences per bookId. Search and highlight only run JavaScript in the loaded page.
 */
package com.Lanbevex.LibraryApp.reader

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.SaveEbookBookmarkActivity
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.EBookMark
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.reader.db.Book
import com.Lanbevex.LibraryApp.reader.utils.singleClick
import com.google.gson.Gson
import org.json.JSONObject
import org.readium.r2.shared.Link
import org.readium.r2.shared.Publication

/** The books stored on this device, newest first (filled by EBookLoaderActivity). */
var books: MutableList<Book> = mutableListOf()

/**
 * Reads a publication that EBookLoaderActivity has opened and serves on its local port: one
 * chapter of the reading order at a time, with previous/next, ebook bookmarks, and search,
 * highlight and contents when their beta settings are on.
 */
class EpubActivity : AppCompatActivity() {

    private lateinit var publication: Publication
    private lateinit var baseUrl: String
    private lateinit var webView: WebView
    private var bookId = -1L
    private var chapter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epub)
        setSupportActionBar(findViewById<Toolbar>(R.id.epub_toolbar))

        @Suppress("DEPRECATION")
        publication = intent.getSerializableExtra("publication") as Publication
        bookId = intent.getLongExtra("bookId", -1L)
        // EBookLoaderActivity stores the port it serves the publication on under its identifier.
        val port = getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE)
            .getString("${publication.metadata.identifier}-publicationPort", "")
        baseUrl = "http://127.0.0.1:$port/${intent.getStringExtra("publicationFileName")}"
        supportActionBar?.title = publication.metadata.title

        webView = findViewById(R.id.epub_webview)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        findViewById<Button>(R.id.epub_previous).singleClick { show(chapter - 1) }
        findViewById<Button>(R.id.epub_next).singleClick { show(chapter + 1) }
        findViewById<Button>(R.id.epub_bookmark).singleClick {
            val bookmarkIntent = Intent(this, SaveEbookBookmarkActivity::class.java)
            bookmarkIntent.putExtra("current_bookmark_label", chapterTitle(publication.readingOrder[chapter]))
            startActivityForResult(bookmarkIntent, REQUEST_BOOKMARK)
        }
        // After recreation this reopens the chapter saved in onSaveInstanceState; a fresh start
        // opens the first chapter.
        show(savedInstanceState?.getInt("chapter") ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("chapter", chapter)
    }

    private fun contents(): List<Link> {
        // When the publication has no table of contents, the list of tables is used instead, so
        // titles and the dialog still have entries.
        return publication.tableOfContents.ifEmpty { publication.listOfTables }
    }

    private fun chapterTitle(link: Link): String {
        // Table-of-contents hrefs may carry a #fragment, so only the part before it is compared
        // with the reading-order href. The first match wins, then the link's own title, then its
        // href, then an empty string.
        val entry = contents().firstOrNull { it.href?.substringBefore('#') == link.href }
        return entry?.title ?: link.title ?: link.href.orEmpty()
    }

    private fun show(index: Int) {
        val readingOrder = publication.readingOrder
        // Out-of-range indexes do nothing. This keeps previous on the first chapter and next on
        // the last one, and makes an unmatched showHref (index -1) a no-op.
        if (index !in readingOrder.indices) {
            return
        }
        chapter = index
        webView.loadUrl(baseUrl + readingOrder[index].href)
        findViewById<TextView>(R.id.epub_chapter_title).text = chapterTitle(readingOrder[index])
        // The buttons are disabled at either end; with 5 chapters, index 0 disables previous and
        // index 4 disables next.
        findViewById<Button>(R.id.epub_previous).isEnabled = index > 0
        findViewById<Button>(R.id.epub_next).isEnabled = index < readingOrder.size - 1
    }

    private fun showHref(href: String?) {
        // Fragments are dropped before matching, so a contents entry or bookmark opens at the
        // start of its chapter.
        show(publication.readingOrder.indexOfFirst { it.href == href?.substringBefore('#') })
    }

    private fun bookmarks(): MutableList<EBookMark> {
        val json = getSharedPreferences("ebook_bookmarks", Context.MODE_PRIVATE).getString("bookmarks$bookId", null)
        // With no stored key, json is null and Gson returns null, so the result is an empty list.
        val marks = Gson().fromJson(json, Array<EBookMark>::class.java)
        return marks?.toMutableList() ?: mutableListOf()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val name = data?.getStringExtra("bookmarkName")
        if (requestCode == REQUEST_BOOKMARK && resultCode == RESULT_OK && name != null) {
            val marks = bookmarks()
            val mark = EBookMark()
            // A new id is one past the largest stored id; ids 1 and 3 give 4, and an empty list
            // gives 1.
            mark.BookmarkID = (marks.maxOfOrNull { it.BookmarkID } ?: 0) + 1
            mark.Name = name
            // The bookmark records the href of the chapter on screen, which the contents dialog
            // later passes to showHref.
            mark.Start = publication.readingOrder[chapter].href.orEmpty()
            mark.BookmarkType = BookmarkType.Manual.value.toString()
            marks.add(mark)
            val preferences = getSharedPreferences("ebook_bookmarks", Context.MODE_PRIVATE)
            preferences.edit().putString("bookmarks$bookId", Gson().toJson(marks)).apply()
            Toast.makeText(this, getString(R.string.reader_bookmark_saved), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (Global.showSearch) {
            menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.reader_search)
        }
        if (Global.showHighlight) {
            menu.add(Menu.NONE, MENU_HIGHLIGHT, Menu.NONE, R.string.reader_highlight)
        }
        if (Global.showLandmark) {
            menu.add(Menu.NONE, MENU_CONTENTS, Menu.NONE, R.string.reader_contents)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SEARCH -> {
                val input = EditText(this)
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.reader_search)
                builder.setView(input)
                // JSONObject.quote turns the typed text into a quoted, escaped string literal, so
                // it reaches the page's search function as one string argument.
                builder.setPositiveButton(android.R.string.ok) { _, _ ->
                    webView.evaluateJavascript("search(${JSONObject.quote(input.text.toString())})", null)
                }
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
            }
            MENU_HIGHLIGHT -> webView.evaluateJavascript("highlightSelection()", null)
            MENU_CONTENTS -> {
                // The table of contents, then the saved bookmarks.
                val links = contents()
                val marks = bookmarks()
                // Contents titles come first and bookmark names follow, so an entry's position
                // tells which list it came from.
                val names = links.map { it.title.orEmpty() } + marks.map { it.Name }
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.reader_contents)
                // For example, with 3 contents entries and 2 bookmarks, which = 4 is past the
                // contents and opens marks[4 - 3], the second bookmark.
                builder.setItems(names.toTypedArray()) { _, which ->
                    if (which < links.size) {
                        showHref(links[which].href)
                    } else {
                        showHref(marks[which - links.size].Start)
                    }
                }
                builder.show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val REQUEST_BOOKMARK = 1
        private const val MENU_SEARCH = Menu.FIRST
        private const val MENU_HIGHLIGHT = Menu.FIRST + 1
        private const val MENU_CONTENTS = Menu.FIRST + 2
    }
}
