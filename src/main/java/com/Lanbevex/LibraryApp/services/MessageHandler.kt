package com.Lanbevex.LibraryApp.services

import android.content.Context
import android.os.Build
import com.Lanbevex.LibraryApp.Helpers.Metrics
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.Identity
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.RequestType
import com.Lanbevex.LibraryApp.utils.Constants
import com.Lanbevex.LibraryApp.utils.MetricsType
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sends the app's requests with Volley and hands each answer to the listener as a JSONArray,
 * JSONObject or String, as the request asks; a failed request reaches onError.
 */
class MessageHandler(private val listener: IMessage?, context: Context) {

    private val queue = VolleyRequestQueue.getInstance(context)

    fun getLibraries() = send(Request.Method.GET, "libraries", RequestType.Array)

    fun getLibrary(identity: Identity) =
        send(Request.Method.GET, "libraries/${identity.libraryReference}", RequestType.String)

    fun authenticateBorrower(card: String, pin: String, libraryReference: String) =
        send(Request.Method.POST, "authenticate", RequestType.Object, null,
            JSONObject().put("LibraryReference", libraryReference).put("CardNumber", card).put("Pin", pin))

    fun getHelmetToken() =
        send(Request.Method.POST, Constants.sierraAuthAccessTokenUrl, RequestType.String,
            body = "grant_type=client_credentials", contentType = "application/x-www-form-urlencoded")

    /** The token is sent without the JSON quotes its caller may keep around it. */
    fun authHelmetUser(token: String, card: String, pin: String) =
        send(Request.Method.POST, Constants.NewSierraAuthAuthorizeUrl, RequestType.String,
            body = JSONObject().put("barcode", card).put("pin", pin).toString(),
            headers = mapOf("Authorization" to "Bearer " + token.trim('"')))

    fun getPatronId(token: String, userInfoUrl: String) =
        send(Request.Method.GET, userInfoUrl, RequestType.String, headers = mapOf("Authorization" to "Bearer $token"))

    fun sendMetrics(metrics: Metrics, type: MetricsType) =
        send(Request.Method.POST, "metrics", RequestType.String, null, JSONObject()
            .put("MetricsType", type.metricsType)
            .put("UniqueInstallId", metrics.uniqueInstallId)
            .put("LibraryReference", metrics.libraryReference)
            .put("Card", metrics.card)
            .put("ScreenWidth", metrics.screenRes?.width)
            .put("ScreenHeight", metrics.screenRes?.height)
            .put("Platform", "Android " + Build.VERSION.RELEASE))

    fun getNewProductGroups(identity: Identity, count: Int, format: Int) =
        send(Request.Method.GET, "productgroups?count=$count&format=$format", RequestType.Array, identity)

    fun getAllProductCategories(identity: Identity) =
        send(Request.Method.GET, "categories", RequestType.Array, identity)

    fun getCategoryTypeProducts(identity: Identity, category: Int, count: Int, format: Int) =
        send(Request.Method.GET, "categories/$category/products?count=$count&format=$format", RequestType.Array, identity)

    /** The callers encode the spaces of the text already. */
    fun searchForBooksNew(identity: Identity, text: String) =
        send(Request.Method.GET, "search?text=$text", RequestType.Array, identity)

    fun searchOnAuthor(identity: Identity, author: String) =
        send(Request.Method.GET, "search/author?author=$author", RequestType.Array, identity)

    fun getLoans(identity: Identity, activeOnly: Boolean) =
        send(Request.Method.GET, "loans?activeOnly=$activeOnly", RequestType.Array, identity)

    fun getProduct(identity: Identity, productId: String) =
        send(Request.Method.GET, "products/$productId", RequestType.Object, identity)

    /** A refused loan reaches onError as the server's numeric error code. */
    fun createLoan(identity: Identity, productId: String, productItem: ProductItem?) =
        send(Request.Method.POST, "loans", RequestType.Object, identity,
            JSONObject().put("ProductID", productId), errorCode = true)

    fun cancelLoan(identity: Identity, loanId: Int) =
        send(Request.Method.DELETE, "loans/$loanId", RequestType.String, identity)

    fun createBookmark(identity: Identity, productId: String, type: Int, name: String, start: String) =
        send(Request.Method.POST, "products/$productId/bookmarks", RequestType.Object, identity,
            JSONObject().put("BookmarkType", type.toString()).put("Name", name).put("Start", start))

    fun getBookmarks(identity: Identity, productId: String) =
        send(Request.Method.GET, "products/$productId/bookmarks", RequestType.Array, identity)

    fun deleteBookmark(identity: Identity, productId: String, bookmarkId: Int) =
        send(Request.Method.DELETE, "products/$productId/bookmarks/$bookmarkId", RequestType.String, identity)

    /**
     * A path is taken relative to Global.baseUrl, a full URL as it is. The identity goes along as
     * headers.
     */
    private fun send(
        method: Int, path: String, type: RequestType, identity: Identity? = null, json: JSONObject? = null,
        body: String? = json?.toString(), contentType: String = "application/json; charset=utf-8",
        headers: Map<String, String> = emptyMap(), errorCode: Boolean = false
    ) {
        val url = if (path.startsWith("https://")) path else Global.baseUrl + path
        val allHeaders = HashMap(headers)
        if (identity != null) {
            allHeaders["LibraryReference"] = identity.libraryReference
            allHeaders["CardNumber"] = identity.cardId
            allHeaders["Pin"] = identity.Pin
        }
        val request = object : StringRequest(method, url, { answer -> deliver(type, answer) }, { error -> fail(error, errorCode) }) {
            override fun getHeaders(): MutableMap<String, String> = allHeaders
            override fun getBodyContentType() = contentType
            override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8)
        }
        // A loan or bookmark must not be sent twice, and answers change between calls.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, 1f)
        request.setShouldCache(false)
        queue.addToRequestQueue(request)
    }

    private fun deliver(type: RequestType, answer: String) {
        val listener = listener ?: return
        val parsed: Any = try {
            when (type) {
                RequestType.Array -> JSONArray(answer)
                RequestType.Object -> JSONObject(answer)
                RequestType.String -> answer
            }
        } catch (e: JSONException) {
            listener.onError(e.toString())
            return
        }
        when (parsed) {
            is JSONArray -> listener.onResponse(parsed)
            is JSONObject -> listener.onResponse(parsed)
            else -> listener.onResponse(parsed as String)
        }
    }

    private fun fail(error: VolleyError, errorCode: Boolean) {
        val text = error.networkResponse?.data?.let { String(it, Charsets.UTF_8) }
        val code = if (errorCode && text != null) runCatching { JSONObject(text).getInt("ErrorCode").toString() }.getOrNull() else null
        listener?.onError(code ?: text ?: error.toString())
    }
}
