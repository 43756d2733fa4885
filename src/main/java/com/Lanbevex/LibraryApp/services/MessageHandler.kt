/*
 * Each public method builds a path and an optional body for one server call and passes them to
 * send, which adds headers, wraps everything in a Volley StringRequest and queues it. Answers come
 * back on the request's callbacks. deliver parses an answer into the RequestType the call asked
 * for and calls the matching IMessage overload, while fail reduces an error response to one
 * message string for onError. A null listener still sends requests but drops every answer.
 */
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

    /**
     * Requests from every method go onto this one queue from VolleyRequestQueue.
     */
    private val queue = VolleyRequestQueue.getInstance(context)

    fun getLibraries() {
        // Calls without an identity, like this one and the sign-in calls, send no
        // LibraryReference, CardNumber or Pin headers.
        send(Request.Method.GET, "libraries", RequestType.Array, null, null, null, null, false)
    }

    fun getLibrary(identity: Identity) {
        val path = "libraries/" + identity.libraryReference
        // The library lookup is delivered as the raw answer string, not parsed.
        send(Request.Method.GET, path, RequestType.String, null, null, null, null, false)
    }

    fun authenticateBorrower(card: String, pin: String, libraryReference: String) {
        val json = JSONObject()
        json.put("LibraryReference", libraryReference)
        json.put("CardNumber", card)
        json.put("Pin", pin)
        // Here the credentials travel in the JSON body rather than as identity headers.
        send(Request.Method.POST, "authenticate", RequestType.Object, null, json.toString(), null, null, false)
    }

    fun getHelmetToken() {
        val body = "grant_type=client_credentials"
        val contentType = "application/x-www-form-urlencoded"
        // The body is form-encoded, so its content type replaces send's JSON default.
        send(Request.Method.POST, Constants.sierraAuthAccessTokenUrl, RequestType.String, null, body, contentType, null,
            false)
    }

    /** The token is sent without the JSON quotes its caller may keep around it. */
    fun authHelmetUser(token: String, card: String, pin: String) {
        val json = JSONObject()
        json.put("barcode", card)
        json.put("pin", pin)
        val headers = HashMap<String, String>()
        // This header map is merged into the headers send builds.
        headers["Authorization"] = "Bearer " + token
        send(Request.Method.POST, Constants.NewSierraAuthAuthorizeUrl, RequestType.String, null, json.toString(), null,
            headers, false)
    }

    fun getPatronId(token: String, userInfoUrl: String) {
        val headers = HashMap<String, String>()
        headers["Authorization"] = "Bearer $token"
        send(Request.Method.GET, userInfoUrl, RequestType.String, null, null, null, headers, false)
    }

    fun sendMetrics(metrics: Metrics, type: MetricsType) {
        val json = JSONObject()
        json.put("MetricsType", type.metricsType)
        json.put("UniqueInstallId", metrics.uniqueInstallId)
        json.put("LibraryReference", metrics.libraryReference)
        json.put("Card", metrics.card)
        json.put("ScreenWidth", metrics.screenRes?.width)
        json.put("ScreenHeight", metrics.screenRes?.height)
        json.put("Platform", "Android " + Build.VERSION.RELEASE)
        // A null screen size leaves its key out, since JSONObject.put removes a key when given
        // null.
        send(Request.Method.POST, "metrics", RequestType.String, null, json.toString(), null, null, false)
    }

    fun getNewProductGroups(identity: Identity, count: Int, format: Int) {
        val path = "productgroups?count=$count&format=$format"
        send(Request.Method.GET, path, RequestType.Array, identity, null, null, null, false)
    }

    fun getAllProductCategories(identity: Identity) {
        send(Request.Method.GET, "categories", RequestType.Array, identity, null, null, null, false)
    }

    fun getCategoryTypeProducts(identity: Identity, category: Int, count: Int, format: Int) {
        val path = "categories/$category/products?count=$count&format=$format"
        send(Request.Method.GET, path, RequestType.Array, identity, null, null, null, false)
    }

    /** The callers encode the spaces of the text already. */
    fun searchForBooksNew(identity: Identity, text: String) {
        send(Request.Method.GET, "search?text=$text", RequestType.Array, identity, null, null, null, false)
    }

    fun searchOnAuthor(identity: Identity, author: String) {
        send(Request.Method.GET, "search/author?author=$author", RequestType.Array, identity, null, null, null, false)
    }

    fun getLoans(identity: Identity, activeOnly: Boolean) {
        // activeOnly is written into the query as true or false.
        send(Request.Method.GET, "loans?activeOnly=$activeOnly", RequestType.Array, identity, null, null, null, false)
    }

    fun getProduct(identity: Identity, productId: String) {
        send(Request.Method.GET, "products/$productId", RequestType.Object, identity, null, null, null, false)
    }

    /** A refused loan reaches onError as the server's numeric error code. */
    fun createLoan(identity: Identity, productId: String, productItem: ProductItem?) {
        val json = JSONObject()
        json.put("ProductID", productId)
        send(Request.Method.POST, "loans", RequestType.Object, identity, json.toString(), null, null, true)
    }

    fun cancelLoan(identity: Identity, loanId: Int) {
        // Deletions ask for String, so an empty answer body still reaches onResponse without
        // parsing.
        send(Request.Method.DELETE, "loans/$loanId", RequestType.String, identity, null, null, null, false)
    }

    fun createBookmark(identity: Identity, productId: String, type: Int, name: String, start: String) {
        val json = JSONObject()
        json.put("BookmarkType", type.toString())
        json.put("Name", name)
        json.put("Start", start)
        val path = "products/$productId/bookmarks"
        send(Request.Method.POST, path, RequestType.Object, identity, json.toString(), null, null, false)
    }

    fun getBookmarks(identity: Identity, productId: String) {
        val path = "products/$productId/bookmarks"
        send(Request.Method.GET, path, RequestType.Array, identity, null, null, null, false)
    }

    fun deleteBookmark(identity: Identity, productId: String, bookmarkId: Int) {
        val path = "products/$productId/bookmarks/$bookmarkId"
        send(Request.Method.DELETE, path, RequestType.String, identity, null, null, null, false)
    }

    /**
     * A path is taken relative to Global.baseUrl, a full URL as it is. The identity goes along as
     * headers. A null content type is JSON's; with [errorCode] a refusal reaches onError as the
     * server's ErrorCode.
     */
    private fun send(method: Int, path: String, type: RequestType, identity: Identity?, body: String?,
                     contentType: String?, headers: Map<String, String>?, errorCode: Boolean) {
        val url = if (path.startsWith("https://")) path else Global.baseUrl + path
        val allHeaders = HashMap<String, String>()
        if (headers != null) {
            allHeaders.putAll(headers)
        }
        // Identity headers are put after the caller's, so they override any caller header with the
        // same name.
        if (identity != null) {
            allHeaders["LibraryReference"] = identity.libraryReference
            allHeaders["CardNumber"] = identity.cardId
            allHeaders["Pin"] = identity.Pin
        }
        val bodyContentType = contentType ?: "application/json; charset=utf-8"
        val request = object : StringRequest(method, url, { answer -> deliver(type, answer) },
            { error -> fail(error, errorCode) }) {
            // Every call returns the same map built above, identity headers included.
            override fun getHeaders(): MutableMap<String, String> {
                return allHeaders
            }

            override fun getBodyContentType(): String {
                return bodyContentType
            }

            override fun getBody(): ByteArray? {
                // Every GET and DELETE call here passes a null body, so this returns null and no
                // body is sent.
                return body?.toByteArray(Charsets.UTF_8)
            }
        }
        // A loan or bookmark must not be sent twice, and answers change between calls.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, 1f)
        request.setShouldCache(false)
        queue.addToRequestQueue(request)
    }

    private fun deliver(type: RequestType, answer: String) {
        // With no listener, the answer is dropped before parsing.
        val listener = listener ?: return
        val parsed: Any
        try {
            // Only Array and Object parsing can throw; a String answer is passed on as it is.
            parsed = when (type) {
                RequestType.Array -> JSONArray(answer)
                RequestType.Object -> JSONObject(answer)
                RequestType.String -> answer
            }
        } catch (e: JSONException) {
            // A body that is not the JSON shape asked for, for example an object where an array
            // was expected, reaches onError with the exception text instead of onResponse.
            listener.onError(e.toString())
            return
        }
        // Dispatching on the parsed type picks the IMessage overload that matches what the call
        // asked for.
        when (parsed) {
            is JSONArray -> listener.onResponse(parsed)
            is JSONObject -> listener.onResponse(parsed)
            else -> listener.onResponse(parsed as String)
        }
    }

    private fun fail(error: VolleyError, errorCode: Boolean) {
        var text: String? = null
        // Timeouts and connection failures have no network response, so text stays null and the
        // message falls back to the error's own text.
        if (error.networkResponse?.data != null) {
            text = String(error.networkResponse.data, Charsets.UTF_8)
        }
        var code: String? = null
        if (errorCode && text != null) {
            try {
                // A body {"ErrorCode":12} gives "12"; a body that is not JSON or lacks an integer
                // ErrorCode falls back to the body text.
                code = JSONObject(text).getInt("ErrorCode").toString()
            } catch (e: JSONException) {
                code = null
            }
        }
        // The message is the ErrorCode if found, else the raw body, else VolleyError.toString().
        listener?.onError(code ?: text ?: error.toString())
    }
}
