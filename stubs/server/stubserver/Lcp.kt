// Stand-in for the LCP licence server (lcp.example) and the certificate revocation list host: licences, status documents, device registration and the CRL.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone

/**
 * The licences are those the products in stubs/server/data name ("Licence"); each lends the EPUB
 * under www/ that the product names beside it ("Epub"). A licence is "ready" until a device
 * registers, then "active"; tests may set another status (for example "revoked") in [status].
 */
object Lcp {
    private const val HOST = "https://lcp.example"
    private const val DAY = 24 * 3600 * 1000L
    private val www = File(System.getProperty("stub.www", "stubs/server/www")).absoluteFile
    /** Licence id to the path under www/ of the EPUB it lends (the product's "Epub"). */
    private val epubs = JsonParser.parseString(www.parentFile.resolve("data/products.json").readText()).asJsonArray
        .map { it.asJsonObject }.filter { it.has("Licence") }.associate { it.get("Licence").asString to it.get("Epub").asString }

    /** Licence id to its status; absent means "ready". */
    val status = mutableMapOf<String, String>()
    /** Licence ids whose licence body comes a second after its headers, as on a slow network. */
    val slow = mutableSetOf<String>()
    private val devices = mutableMapOf<String, MutableSet<String>>()

    private fun date(time: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))

    @Synchronized
    fun route(session: IHTTPSession, body: String?): Response? {
        val uri = session.uri
        if (uri == "/rl/EDRLab_CA.crl") return file(www.resolve("ebooks/EDRLab_CA.crl"), "application/pkix-crl")
        val match = Regex("/licenses/([^/]+?)(\\.lcpl|/status|/register)").matchEntire(uri) ?: return null
        val (id, what) = match.destructured
        if (id !in epubs) return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "No such licence")
        return when {
            what == ".lcpl" && id in slow -> slowJson(licence(id))
            what == ".lcpl" -> json(licence(id))
            what == "/status" -> json(statusDocument(id))
            session.method == Method.POST -> {
                val device = session.parameters["id"]?.firstOrNull()
                    ?: return NanoHTTPD.newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "No device id")
                if (status[id] == null) status[id] = "active"
                devices.getOrPut(id) { mutableSetOf() }.add(device)
                json(statusDocument(id))
            }
            else -> NanoHTTPD.newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", "POST only")
        }
    }

    /**
     * A real LCP licence also carries a signature, a content_key in its encryption object and a
     * key_check in user_key. This one has none of them.
     */
    private fun licence(id: String) = JsonObject().apply {
        val epub = www.resolve(epubs.getValue(id))
        val now = System.currentTimeMillis()
        addProperty("id", id)
        addProperty("issued", date(now))
        addProperty("provider", HOST)
        add("encryption", JsonObject().apply {
            addProperty("profile", "http://readium.org/lcp/profile-1.0")
            add("user_key", JsonObject().apply {
                addProperty("algorithm", "http://www.w3.org/2001/04/xmlenc#sha256")
                addProperty("text_hint", "Your library card's PIN")
            })
        })
        add("links", JsonArray().apply {
            add(link("status", "$HOST/licenses/$id/status", "application/vnd.readium.license.status.v1.0+json"))
            add(link("publication", "$HOST/${epubs.getValue(id)}", "application/epub+zip").apply {
                addProperty("length", epub.length())
                addProperty("hash", Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(epub.readBytes())))
            })
        })
        add("rights", JsonObject().apply {
            addProperty("start", date(now - DAY))
            addProperty("end", date(now + 14 * DAY))
        })
    }

    /**
     * The License Status Document specification also requires an updated object with the licence
     * and status times, which this document does not have.
     */
    private fun statusDocument(id: String) = JsonObject().apply {
        val state = status[id] ?: "ready"
        addProperty("id", id)
        addProperty("status", state)
        addProperty("message", "The licence is $state")
        add("links", JsonArray().apply {
            add(link("license", "$HOST/licenses/$id.lcpl", "application/vnd.readium.lcp.license.v1.0+json"))
            add(link("register", "$HOST/licenses/$id/register{?id,name}", "application/vnd.readium.license.status.v1.0+json")
                .apply { addProperty("templated", true) })
        })
        addProperty("devices", devices[id]?.size ?: 0)
    }

    private fun link(rel: String, href: String, type: String) = JsonObject().apply {
        addProperty("rel", rel); addProperty("href", href); addProperty("type", type)
    }

    private fun json(o: JsonObject) = NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", o.toString())

    private fun slowJson(o: JsonObject): Response {
        val bytes = o.toString().toByteArray()
        val body = object : FilterInputStream(ByteArrayInputStream(bytes)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                Thread.sleep(1000)
                return super.read(b, off, len)
            }
        }
        return NanoHTTPD.newFixedLengthResponse(Status.OK, "application/json", body, bytes.size.toLong())
    }

    private fun file(f: File, type: String) = NanoHTTPD.newFixedLengthResponse(Status.OK, type, f.inputStream(), f.length())
}
