// Stand-in for the library platform's server, the ILS of library 2726 and the sign-in service of library 2145: answers from stubs/server/data.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID

object Api {
    private const val API = "/api_mobile/v1.1/"
    private const val DAY = 24 * 3600 * 1000L
    private const val MAX_LOANS = 5
    private const val LOAN_DAYS = 14
    private const val MEDIA = "https://media.example"

    private val dataDir = File(System.getProperty("stub.www", "stubs/server/www")).absoluteFile.parentFile.resolve("data")
    private fun load(name: String) = JsonParser.parseString(dataDir.resolve(name).readText()).asJsonArray.map { it.asJsonObject }

    private val libraries = load("libraries.json")
    private val patrons = load("patrons.json")
    private val products = load("products.json")
    private val categories = load("categories.json")
    private val groups = load("productgroups.json")
    /** The one client registered with the sign-in service: client id to secret. */
    private val clients = mapOf("CLIENT_ID" to "CLIENT_SECRET")

    private class Loan(val patron: JsonObject, val ref: Int, val productId: Int, val created: Date, val expiry: Date, val orderType: String)
    private class Grant(val patron: JsonObject, val redirectUri: String, val challenge: String?)

    private val loans = mutableListOf<Loan>()
    private val bookmarks = mutableListOf<Pair<JsonObject, JsonObject>>()
    private val ilsTokens = mutableSetOf<String>()
    private val grants = mutableMapOf<String, Grant>()
    private val accessTokens = mutableMapOf<String, JsonObject>()
    /** Metrics the app sent, newest last. */
    val metrics = mutableListOf<JsonObject>()
    private var nextId = 9000

    init {
        reset()
    }

    /** Loans and bookmarks back to the data files, metrics emptied. */
    @Synchronized
    fun reset() {
        loans.clear(); bookmarks.clear(); metrics.clear()
        val now = System.currentTimeMillis()
        for (l in load("loans.json")) {
            val patron = patron(l.str("LibraryReference"), l.str("CardNumber"))!!
            loans.add(Loan(patron, l.get("LoanReference").asInt, l.get("ProductID").asInt, Date(now - DAY),
                Date(now + l.get("DaysLeft").asInt * DAY), l.str("OrderType")))
        }
    }

    @Synchronized
    fun route(session: IHTTPSession, body: String?): Response? {
        val uri = session.uri
        return when {
            uri.startsWith(API) -> api(session, uri.removePrefix(API).trim('/').split('/'), body)
            uri.startsWith("/iii/sierra-api/v5/") -> ils(session, uri.substringAfter("/v5/"), body)
            uri.startsWith("/connect/") -> idp(session, uri.substringAfter("/connect/"), body)
            else -> null
        }
    }

    private fun api(s: IHTTPSession, p: List<String>, body: String?): Response {
        val get = s.method == Method.GET
        val format = s.q("format") ?: "0"
        val count = s.q("count")?.toInt() ?: Int.MAX_VALUE
        if (get && p == listOf("libraries")) return json(array(libraries))
        if (get && p.size == 2 && p[0] == "libraries")
            return libraries.find { it.str("LibraryReference") == p[1] }?.let { json(it) } ?: fail(Status.NOT_FOUND, "Unknown library")
        if (s.method == Method.POST && p == listOf("authenticate")) {
            val b = obj(body)
            val patron = patron(b.str("LibraryReference"), b.str("CardNumber"))
            val ok = patron != null && patron.str("Pin").isNotEmpty() && patron.str("Pin") == b.str("Pin")
            return json(JsonObject().apply { addProperty("Authenticated", ok) })
        }
        if (s.method == Method.POST && p == listOf("metrics")) {
            metrics.add(obj(body))
            return json(JsonObject().apply { addProperty("Received", true) })
        }
        if (get && p == listOf("productgroups")) {
            val list = groups.map { g ->
                val items = g.getAsJsonArray("Products").map { id -> product(id.asInt)!! }.filter { ofFormat(it, format) }.take(count)
                JsonObject().apply {
                    addProperty("GroupType", g.str("GroupType")); addProperty("SubType", g.str("SubType"))
                    add("Products", array(items.map(::abstract)))
                }
            }.filter { it.getAsJsonArray("Products").size() > 0 }
            return json(array(list))
        }
        if (get && p == listOf("categories")) return json(array(categories))
        if (get && p.size == 3 && p[0] == "categories" && p[2] == "products") {
            // Category 0 is the library's top list: every title.
            val id = p[1].toInt()
            val list = products.filter { id == 0 || it.getAsJsonArray("Categories").any { c -> c.asInt == id } }
            return json(array(list.filter { ofFormat(it, format) }.take(count).map(::abstract)))
        }
        if (get && p[0] == "search") {
            val author = p.getOrNull(1) == "author"
            val text = (if (author) s.q("author") else s.q("text")).orEmpty().trim().lowercase()
            val hits = if (text.isEmpty()) emptyList() else products.filter {
                author(it).lowercase().contains(text) || (!author && it.str("Title").lowercase().contains(text))
            }
            return json(array(hits.map(::searchItem)))
        }
        if (get && p.size == 2 && p[0] == "products")
            return p[1].toIntOrNull()?.let(::product)?.let { json(details(it)) } ?: fail(Status.NOT_FOUND, "Unknown product")

        val patron = patron(s.headers["libraryreference"], s.headers["cardnumber"])
            ?.takeIf { it.str("Pin").isEmpty() || it.str("Pin") == s.headers["pin"] }
            ?: return fail(Status.UNAUTHORIZED, "Unknown patron")
        val now = Date()
        val mine = loans.filter { it.patron === patron }
        if (get && p == listOf("loans"))
            return json(array(mine.filter { s.q("activeOnly") != "true" || it.expiry.after(now) }.map(::loanJson)))
        if (s.method == Method.POST && p == listOf("loans")) {
            val product = obj(body).str("ProductID").toIntOrNull()?.let(::product)
                ?: return fail(Status.NOT_FOUND, "The title is not available", 300)
            val active = mine.filter { it.expiry.after(now) }
            if (active.any { it.productId == product.get("ProductID").asInt })
                return fail(Status.CONFLICT, "The title is already on loan", 400)
            if (active.size >= MAX_LOANS) return fail(Status.FORBIDDEN, "Loan limit reached", 210)
            val loan = Loan(patron, nextId++, product.get("ProductID").asInt, now, Date(now.time + LOAN_DAYS * DAY), "License")
            loans.add(loan)
            return json(loanJson(loan))
        }
        if (s.method == Method.DELETE && p.size == 2 && p[0] == "loans") {
            val loan = mine.find { it.ref.toString() == p[1] } ?: return fail(Status.NOT_FOUND, "No such loan")
            loans.remove(loan)
            return text("true")
        }
        if (p.size >= 3 && p[0] == "products" && p[2] == "bookmarks") {
            val productId = p[1]
            val marks = bookmarks.filter { it.first === patron && it.second.str("ProductID") == productId }
            if (get) return json(array(marks.map { it.second.deepCopy().apply { remove("ProductID") } }))
            if (s.method == Method.POST) {
                val b = obj(body)
                // A product keeps one automatic bookmark: the newest position.
                if (b.str("BookmarkType") == "3") bookmarks.removeAll(marks.filter { it.second.str("BookmarkType") == "3" })
                val item = JsonObject().apply {
                    addProperty("BookmarkID", nextId++); addProperty("Start", b.str("Start").toDouble().toLong())
                    addProperty("Name", b.str("Name")); addProperty("BookmarkType", b.str("BookmarkType"))
                }
                bookmarks.add(patron to item.deepCopy().apply { addProperty("ProductID", productId) })
                return json(item)
            }
            if (s.method == Method.DELETE && p.size == 4) {
                val mark = marks.find { it.second.str("BookmarkID") == p[3] } ?: return fail(Status.NOT_FOUND, "No such bookmark")
                bookmarks.remove(mark)
                return text("true")
            }
        }
        return fail(Status.NOT_FOUND, "No such resource")
    }

    /** The ILS: a client token, then a patron's barcode and PIN checked with it. */
    private fun ils(s: IHTTPSession, path: String, body: String?): Response {
        if (s.method == Method.POST && path == "token") {
            // Any caller gets a token here, because no client id or secret is checked. OAuth's
            // client_credentials grant requires the client to authenticate first.
            if (form(body)["grant_type"] != "client_credentials") return fail(Status.BAD_REQUEST, "unsupported grant type")
            val token = UUID.randomUUID().toString().replace("-", "")
            // Tokens stay valid for as long as the process runs, even though expires_in says 3600
            // seconds. An OAuth server would refuse them after that time.
            ilsTokens.add(token)
            return json(JsonObject().apply {
                addProperty("access_token", token); addProperty("token_type", "bearer"); addProperty("expires_in", 3600)
            })
        }
        if (s.method == Method.POST && path == "patrons/validate") {
            if (bearer(s) !in ilsTokens) return fail(Status.UNAUTHORIZED, "Invalid or expired token", 123)
            val b = obj(body)
            val patron = patron("2726", b.str("barcode"))
            if (patron == null || patron.str("Pin") != b.str("pin")) return fail(Status.BAD_REQUEST, "Invalid barcode or PIN", 108)
            return NanoHTTPD.newFixedLengthResponse(Status.NO_CONTENT, null, "")
        }
        return fail(Status.NOT_FOUND, "No such resource")
    }

    /**
     * The sign-in service of library 2145. It has no sign-in page: authorize signs the library's
     * first patron in and redirects to the client with a code, which token exchanges (client
     * secret and PKCE checked) for the access token that userinfo reads.
     */
    private fun idp(s: IHTTPSession, path: String, body: String?): Response {
        if (s.method == Method.GET && path == "authorize") {
            val redirect = s.q("redirect_uri")
            // Any redirect_uri is accepted and redirected to. An OpenID Connect provider accepts
            // only a redirect URI registered for the client.
            if (s.q("response_type") != "code" || redirect == null || s.q("client_id") !in clients)
                return fail(Status.BAD_REQUEST, "invalid_request")
            val code = UUID.randomUUID().toString().replace("-", "")
            grants[code] = Grant(patrons.first { it.str("LibraryReference") == "2145" }, redirect, s.q("code_challenge"))
            val state = s.q("state")?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
            return NanoHTTPD.newFixedLengthResponse(Status.FOUND, "text/plain", "").apply {
                addHeader("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=" + code + state)
            }
        }
        if (s.method == Method.POST && path == "token") {
            val f = form(body)
            val grant = f["code"]?.let { grants.remove(it) }
            val verifier = f["code_verifier"]
            // The challenge is always checked as S256, and code_challenge_method is ignored. Under
            // PKCE, a request that omits that method means plain, where the verifier itself must
            // equal the challenge.
            val pkceOk = grant?.challenge == null || (verifier != null && Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == grant.challenge)
            if (f["grant_type"] != "authorization_code" || clients[f["client_id"]] == null || clients[f["client_id"]] != f["client_secret"])
                return json(JsonObject().apply { addProperty("error", "invalid_client") }, Status.UNAUTHORIZED)
            if (grant == null || grant.redirectUri != f["redirect_uri"] || !pkceOk)
                return json(JsonObject().apply { addProperty("error", "invalid_grant") }, Status.BAD_REQUEST)
            val token = UUID.randomUUID().toString().replace("-", "")
            // Access tokens handed out here never expire, whatever expires_in says.
            accessTokens[token] = grant.patron
            return json(JsonObject().apply {
                addProperty("access_token", token); addProperty("token_type", "Bearer"); addProperty("expires_in", 3600)
            })
        }
        if (s.method == Method.GET && path == "userinfo") {
            val patron = accessTokens[bearer(s)] ?: return json(JsonObject().apply { addProperty("error", "invalid_token") }, Status.UNAUTHORIZED)
            return json(JsonObject().apply {
                addProperty("sub", patron.str("CardNumber")); addProperty("name", patron.str("Name"))
                addProperty("Saml2PatronId", patron.str("CardNumber"))
            })
        }
        return fail(Status.NOT_FOUND, "No such resource")
    }

    private fun patron(library: String?, card: String?) =
        patrons.find { it.str("LibraryReference") == library && it.str("CardNumber") == card }

    private fun product(id: Int) = products.find { it.get("ProductID").asInt == id }
    private fun isEbook(p: JsonObject) = p.str("BookType") == "E-book"
    private fun ofFormat(p: JsonObject, format: String) = format == "0" || format == (if (isEbook(p)) "1" else "2")
    private fun cover(p: JsonObject) = "$MEDIA/covers/${p.str("ProductID")}.png"
    private fun author(p: JsonObject) = p.getAsJsonArray("Contributors").map { it.asJsonObject }
        .find { it.str("Role") == "Author" }?.let { it.str("FirstName") + " " + it.str("LastName") } ?: ""

    private fun abstract(p: JsonObject) = JsonObject().apply {
        addProperty("ProductID", p.get("ProductID").asInt); addProperty("Title", p.str("Title"))
        addProperty("MainContributor", author(p)); addProperty("ProductImageURL", cover(p))
        addProperty("BookType_2", if (isEbook(p)) "1" else "2")
    }

    private fun searchItem(p: JsonObject) = JsonObject().apply {
        addProperty("ProductIdentifier", p.get("ProductID").asInt); addProperty("Title", p.str("Title"))
        addProperty("Author", author(p)); addProperty("Publisher", p.str("Publisher")); addProperty("Cover", cover(p))
        addProperty("DocumentType", if (isEbook(p)) 1 else 2); addProperty("Language", p.str("Language"))
    }

    private fun details(p: JsonObject) = p.deepCopy().apply {
        remove("Categories"); remove("Media"); remove("Licence")
        addProperty("CoverImageURL", cover(p))
    }

    private fun loanJson(l: Loan): JsonObject {
        val p = product(l.productId)!!
        val dates = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
        val links = if (isEbook(p)) listOf("LcpLic" to "https://lcp.example/licenses/${p.str("Licence")}.lcpl")
        else p.str("Media").let { listOf("HLSStream" to "$MEDIA/media/$it/master.m3u8", "Dash" to "$MEDIA/media/$it/manifest.mpd", "SingleMp3" to "$MEDIA/media/$it/book.mp3") }
        return JsonObject().apply {
            addProperty("LoanReference", l.ref); addProperty("ProductReference", l.productId)
            addProperty("Title", p.str("Title")); addProperty("CoverImage", cover(p)); addProperty("OrderType", l.orderType)
            addProperty("Active", l.expiry.after(Date()))
            addProperty("CreatedDate", dates.format(l.created)); addProperty("ExpiryDate", dates.format(l.expiry))
            add("Links", array(links.map { (format, url) -> JsonObject().apply { addProperty("FormatReference", format); addProperty("Url", url) } }))
        }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach(::add) }
    private fun obj(body: String?) = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
    private fun form(body: String?) = body.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun IHTTPSession.q(key: String) = parameters[key]?.firstOrNull()
    private fun bearer(s: IHTTPSession) = s.headers["authorization"]?.removePrefix("Bearer ")?.trim()

    private fun json(e: JsonElement, status: Status = Status.OK) =
        NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", e.toString())
    private fun text(t: String) = NanoHTTPD.newFixedLengthResponse(Status.OK, "text/plain; charset=utf-8", t)
    private fun fail(status: Status, message: String, code: Int? = null) = json(JsonObject().apply {
        addProperty("Message", message); code?.let { addProperty("ErrorCode", it) }
    }, status)
}
