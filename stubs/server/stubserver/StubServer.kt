// Stand-in for the library platform's servers (API, ILS, sign-in service, media, covers, licences): one local HTTP and HTTPS server.
package stubserver

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory

/**
 * Listens on 127.0.0.1:80 and :443; the hosts the app names resolve there (stubs/hosts). A request
 * goes to Api, then Lcp, then the static files under the folder in system property stub.www.
 */
object StubServer {
    private var servers: List<NanoHTTPD>? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (servers != null) return
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("stub.keystore")).use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val http = Server(80)
        val https = Server(443).apply {
            makeSecure(NanoHTTPD.makeSSLSocketFactory(keys, keyManagers), arrayOf("TLSv1.2", "TLSv1.3"))
        }
        servers = listOf(http, https).onEach {
            try {
                it.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            } catch (e: BindException) {
                System.err.println("stub server: port ${it.listeningPort} is taken (${e.message}); using the server already there")
            }
        }
    }

    /** Loans, bookmarks and metrics back to the server's data files. */
    @JvmStatic
    fun reset() = Api.reset()

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("stub server listening on 127.0.0.1:80 and :443")
        Thread.currentThread().join()
    }

    private class Server(port: Int) : NanoHTTPD("127.0.0.1", port) {
        override fun serve(session: IHTTPSession): Response = try {
            val length = session.headers["content-length"]?.toInt() ?: 0
            val body = if (length > 0) ByteArray(length).also { DataInputStream(session.inputStream).readFully(it) }.toString(Charsets.UTF_8) else null
            Api.route(session, body) ?: Lcp.route(session, body) ?: file(session)
        } catch (e: Exception) {
            e.printStackTrace()
            newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", e.toString())
        }

        private fun file(session: IHTTPSession): Response {
            val root = File(System.getProperty("stub.www", "stubs/server/www")).canonicalFile
            val file = File(root, session.uri).canonicalFile
            if (!file.isFile || !file.path.startsWith(root.path)) return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Not found")
            val type = when (file.extension) {
                "png" -> "image/png"; "jpg" -> "image/jpeg"; "json" -> "application/json"
                "m3u8" -> "application/vnd.apple.mpegurl"; "mpd" -> "application/dash+xml"; "mp3" -> "audio/mpeg"
                "ts" -> "video/mp2t"; "m4s", "mp4", "m4a" -> "audio/mp4"; "aac" -> "audio/aac"; "key" -> "application/octet-stream"
                "epub" -> "application/epub+zip"; "lcpl" -> "application/vnd.readium.lcp.license.v1.0+json"
                else -> "application/octet-stream"
            }
            // A single byte range ("bytes=a-b" or "bytes=a-") is served as 206, as players ask for.
            val range = Regex("bytes=(\\d+)-(\\d*)").find(session.headers["range"] ?: "")
            if (range != null) {
                val start = range.groupValues[1].toLong()
                val end = range.groupValues[2].toLongOrNull()?.coerceAtMost(file.length() - 1) ?: (file.length() - 1)
                if (start > end) return newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "")
                val input = FileInputStream(file).apply { skip(start) }
                return newFixedLengthResponse(Status.PARTIAL_CONTENT, type, input, end - start + 1).apply {
                    addHeader("Content-Range", "bytes $start-$end/${file.length()}")
                    addHeader("Accept-Ranges", "bytes")
                }
            }
            return newFixedLengthResponse(Status.OK, type, FileInputStream(file), file.length()).apply { addHeader("Accept-Ranges", "bytes") }
        }
    }
}
