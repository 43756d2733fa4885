package com.Lanbevex.LibraryApp

import com.Lanbevex.LibraryApp.Helpers.AesDecryptor
import com.Lanbevex.LibraryApp.Helpers.FileDownloadTask
import com.Lanbevex.LibraryApp.services.CachePlaylistFetcher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.File
import java.net.URI
import java.nio.file.Files

/** The HLS helpers: the served master playlist is parsed (segments, durations, AES key), a segment downloaded (a failed download keeps it) and decrypted. */
@RunWith(RobolectricTestRunner::class)
class AudioHelpersTest {
    @Test
    fun encryptedHlsSegmentIsParsedFetchedAndDecrypted() {
        StubServer.start()
        val master = "https://media.example/media/audio1/master.m3u8"
        val playlist = CachePlaylistFetcher().getPlayList(2001, URI(master), master)!!
        assertEquals(listOf("http://media.example/media/audio1/audio0.ts"), playlist._items.map { it.url.toString() })
        assertEquals(75064, playlist._items[0].duration)
        val www = File(System.getProperty("stub.www"), "media/audio1")
        assertArrayEquals(File(www, "key.pl").readBytes(), playlist.SecretKey)

        val dir = Files.createTempDirectory("hls").toFile()
        File(dir, "key.pl").writeBytes(playlist.SecretKey)
        var finished = -1
        FileDownloadTask(0, "$dir/0.ts", playlist._items[0].url.toString()).apply {
            setDownloaderCallback(object : FileDownloadTask.DownloaderCallback {
                override fun onError(message: String, index: Int) {}
                override fun onFinish(index: Int) { finished = index }
            })
        }.run()
        assertEquals(0, finished)
        // A download that fails keeps the file it would have replaced.
        FileDownloadTask(0, "$dir/0.ts", "http://media.example/media/audio1/none.ts").run()
        assertEquals(File(www, "audio0.ts").length(), File(dir, "0.ts").length())

        // AES-128-CBC with the playlist's key: the clear segment is MPEG-TS, a sync byte every 188 bytes.
        val ts = AesDecryptor().decrypt("$dir/0.ts", "$dir/")
        assertEquals(listOf(0x47, 0x47, 0x47), listOf(ts[0], ts[188], ts[376]).map { it.toInt() })
    }
}
