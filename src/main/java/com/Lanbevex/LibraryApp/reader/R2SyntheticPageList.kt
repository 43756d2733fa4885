/*
 * Runs off the main thread and takes a Triple of base URL, file name and reading order as its only
 * parameter. Any failed fetch or database write is logged, and then nothing is stored for the
 * book.
 */
package com.Lanbevex.LibraryApp.reader

import android.os.AsyncTask
import com.Lanbevex.LibraryApp.reader.db.PositionsDatabase
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.Link
import timber.log.Timber
import java.net.URL

/**
 * Splits each resource of the reading order, fetched from the local server, into synthetic pages
 * of [PAGE_LENGTH] characters of text, and stores those positions for the book.
 */
class R2SyntheticPageList(
    private val positionsDB: PositionsDatabase,
    private val bookId: Long,
    private val identifier: String
) : AsyncTask<Triple<String, String, List<Link>>, Void, Unit>() {

    override fun doInBackground(vararg params: Triple<String, String, List<Link>>) {
        val (baseUrl, fileName, readingOrder) = params[0]
        val positions = JSONArray()
        try {
            for (link in readingOrder) {
                val text = URL(baseUrl + fileName + link.href).readText().replace(Regex("<[^>]*>"), "")
                // This is the ceiling of length over PAGE_LENGTH, at least 1. For example, 2500
                // characters give (2500 + 1023) / 1024 = 3 pages with progressions 0, 1/3 and 2/3,
                // and an empty resource still gets one page.
                val pages = maxOf(1, (text.length + PAGE_LENGTH - 1) / PAGE_LENGTH)
                for (page in 0 until pages) {
                    val position = JSONObject()
                    position.put("href", link.href)
                    // Page numbers run on across resources, counting from 1 for the whole book.
                    position.put("pageNumber", positions.length() + 1)
                    position.put("progression", page.toDouble() / pages)
                    positions.put(position)
                }
            }
            positionsDB.positions.init(bookId, identifier, positions.toString())
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object {
        private const val PAGE_LENGTH = 1024
    }
}
