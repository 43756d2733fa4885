/*
 * Fetches an HLS playlist in two steps. It reads the master playlist text from hlsStream and
 * follows the URL on its fourth line. It then hands that playlist's lines to PlayListParser, along
 * with productId and uri.
 */
package com.Lanbevex.LibraryApp.services

import com.Lanbevex.LibraryApp.Helpers.PlayListParser
import com.Lanbevex.LibraryApp.entities.PlayList

import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import timber.log.Timber

class CachePlaylistFetcher {
    private val parser: PlayListParser = PlayListParser()

    @Throws(IOException::class)
    fun getPlayList(productId: Int, uri: URI, hlsStream: String?): PlayList? {
        // The stream URL is taken from the fourth line of the master playlist
        val streamURL = URL(hlsStream).readText().lines()[3]

        var connection: HttpURLConnection? = null
        // Only this second step is guarded: its failures are logged and give null. Errors while
        // reading the master playlist propagate to the caller, as does a master playlist with
        // fewer than four lines.
        return try {
            connection = URL(streamURL).openConnection() as HttpURLConnection
            val reader = InputStreamReader(connection.inputStream)
            val text = reader.readLines()
            val playList = parser.Parse(productId, uri, text, true)
            Timber.d("Done parsing playlist")
            reader.close()
            playList
        } catch (e: Exception) {
            Timber.e(e.localizedMessage)
            null
        } finally {
            connection?.disconnect()
        }
    }
}
