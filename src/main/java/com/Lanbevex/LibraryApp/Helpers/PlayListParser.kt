package com.Lanbevex.LibraryApp.Helpers

import com.Lanbevex.LibraryApp.entities.PlayList
import com.Lanbevex.LibraryApp.entities.PlayListItem
import timber.log.Timber
import java.net.URI
import java.net.URL

class PlayListParser {

    fun Parse(productId: Int, m3u8Location: URI, m3u8: List<String>, isLive: Boolean): PlayList {

        val playlist = PlayList(productId, m3u8Location)

        var i = 0
        var item = PlayListItem()
        val keyRegex = Regex("#EXT-X-KEY:METHOD=AES-128,URI=\"(.*)\"")
        // The last line of the list is never examined.
        for (line in m3u8.dropLast(1)) {
            if (line.startsWith("#EXT-X-KEY:METHOD=AES-128") && line.contains(keyRegex)) {
                // strip the 31-character `#EXT-X-KEY:METHOD=AES-128,URI="` prefix; the key URL ends at
                // the closing quote, before any further attributes
                playlist.SecretKey = URL(line.removeRange(0, 31).substringBefore('"')).readBytes()

            } else if (line.startsWith("#EXTINF:") || line.startsWith("http://")) {
                if (line.startsWith("#EXTINF:")) {
                    // The value before the comma is in seconds and is turned into milliseconds, so
                    // "#EXTINF:9.5," gives 9500.
                    val num = line.removePrefix("#EXTINF:").substringBefore(',').toFloat()
                    item.duration = (num * 1000).toInt()
                }
                if (line.startsWith("http://")) {
                    item.url = URI(line)
                    // The index counts the items appended by this call, starting at 0.
                    item.index = i
                    playlist._items.add(item)
                    item = PlayListItem()
                    i++
                }
            }
        }
        Timber.d("Parsing playlist done!")
        return playlist
    }

}
