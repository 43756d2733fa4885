// Stand-in for Readium r2-streamer's Server: serves added publications' resources over HTTP with NanoHTTPD, injecting the loaded scripts and styles into their pages.
package org.readium.r2.streamer.server

import android.content.Context
import android.content.res.AssetManager
import fi.iki.elonen.NanoHTTPD
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.Publication
import org.readium.r2.streamer.container.Container
import java.io.File
import java.io.InputStream

class Server(port: Int) : NanoHTTPD("127.0.0.1", port) {

    private val publications = mutableMapOf<String, Pair<Publication, Container>>()
    private val resources = mutableMapOf<String, ByteArray>()
    private val headStart = StringBuilder()
    private val headEnd = StringBuilder()
    private var userPropertiesPath: String? = null

    /** Serves [publication]'s resources under [fileName] (which starts with "/"). */
    fun addEpub(publication: Publication, container: Container, fileName: String, userPropertiesPath: String?) {
        publications[fileName] = Pair(publication, container)
        this.userPropertiesPath = userPropertiesPath
    }

    /** Serves the resource at /<kind>/[name]; scripts and styles are linked from every served page. */
    fun loadCustomResource(inputStream: InputStream, name: String, injectable: Injectable) {
        val path = "/${injectable.rawValue}/$name"
        resources[path] = inputStream.use { it.readBytes() }
        when (injectable) {
            Injectable.Script -> headEnd.append("<script type=\"text/javascript\" src=\"$path\"></script>\n")
            Injectable.Style -> (if (name.contains("-before")) headStart else headEnd).append("<link rel=\"stylesheet\" type=\"text/css\" href=\"$path\"/>\n")
            Injectable.Font -> {}
        }
    }

    private fun loadAssets(assets: AssetManager, folder: String, injectable: Injectable) {
        assets.list(folder)?.sorted()?.forEach { loadCustomResource(assets.open("$folder/$it"), it, injectable) }
    }

    fun loadReadiumCSSResources(assets: AssetManager) = loadAssets(assets, "readium/readium-css", Injectable.Style)
    fun loadR2ScriptResources(assets: AssetManager) = loadAssets(assets, "readium/scripts", Injectable.Script)
    fun loadR2FontResources(assets: AssetManager, context: Context) = loadAssets(assets, "readium/fonts", Injectable.Font)

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        resources[uri]?.let { return bytes(it, getMimeTypeForFile(uri)) }
        if (uri == "/${Injectable.Style.rawValue}/UserProperties.json") {
            userPropertiesPath?.let { File(it) }?.takeIf { it.exists() }?.let { return bytes(it.readBytes(), "application/json") }
        }
        // Only resource paths are answered under a publication's name here, while the Readium
        // server also serves the publication's manifest.json there.
        val entry = publications.entries.firstOrNull { uri.startsWith(it.key + "/") }
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        val (publication, container) = entry.value
        val href = uri.removePrefix(entry.key)
        val link = publication.linkWithHref(href)
        // An encrypted resource needs a licence that opened, which the LCP stand-in never gives.
        if (link?.properties?.encryption?.scheme != null && container.drm?.license == null) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Encrypted resource")
        }
        // Once a licence is set, an encrypted resource is sent as stored in the zip, whereas the
        // Readium server decrypts it through that licence.
        val data = try {
            container.data(href.removePrefix("/"))
        } catch (e: Exception) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
        val mime = link?.typeLink ?: getMimeTypeForFile(href)
        if (!mime.contains("html")) return bytes(data, mime)
        val page = String(data, Charsets.UTF_8)
            .replaceFirst(Regex("<head[^>]*>"), "$0\n" + Regex.escapeReplacement(headStart.toString()))
            .replaceFirst("</head>", "$headEnd</head>")
        return bytes(page.toByteArray(Charsets.UTF_8), mime)
    }

    private fun bytes(data: ByteArray, mime: String): Response =
        newFixedLengthResponse(Response.Status.OK, mime, data.inputStream(), data.size.toLong())
}
