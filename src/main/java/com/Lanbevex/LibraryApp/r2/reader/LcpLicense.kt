package com.Lanbevex.LibraryApp.r2.reader

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import org.json.JSONObject
import org.readium.r2.lcp.license.model.StatusDocument
import org.zeroturnaround.zip.ByteSource
import org.zeroturnaround.zip.ZipUtil
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

/**
 * Location of the LCP license document inside the publication container.
 */
const val lcplFilePath = "META-INF/license.lcpl"

/** The href of the license link with relation [rel], or null. */
internal fun licenseLink(license: JSONObject, rel: String): String? {
    val links = license.optJSONArray("links") ?: return null
    for (i in 0 until links.length()) {
        val link = links.getJSONObject(i)
        if (link.optString("rel") == rel) {
            return link.optString("href")
        }
    }
    return null
}

/** Fetches the license's status document with [method] GET or POST. */
internal fun statusDocument(url: String, method: String): StatusDocument {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.inputStream.use {
        return Gson().fromJson(it.reader(), StatusDocument::class.java)
    }
}

class LcpLicense(private val lcpl: ByteArray, private val context: Context) {

    /**
     * Checks the license's status, registers this device, fetches the publication into the app's
     * external files dir and puts the license into it. Returns the publication's path, or null
     * when the status document says the license can no longer be used.
     */
    fun evaluate(lcpl: ByteArray): String? {
        val license = JSONObject(String(lcpl))
        var status = statusDocument(licenseLink(license, "status")!!, "GET")
        if (status.status == "ready") {
            val preferences = context.getSharedPreferences("org.readium.r2.lcp", Context.MODE_PRIVATE)
            var deviceId = preferences.getString("deviceId", null)
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString()
                preferences.edit().putString("deviceId", deviceId).apply()
            }
            val register = status.link("register")
            if (register != null) {
                val name = Build.MODEL ?: "Android"
                val query = "?id=" + URLEncoder.encode(deviceId, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
                status = statusDocument(register.href.replace(Regex("\\{\\?.*}"), "") + query, "POST")
            }
        }
        if (status.status != "ready" && status.status != "active") {
            return null
        }

        val file = File(context.getExternalFilesDir(null), license.getString("id") + ".epub")
        URL(licenseLink(license, "publication")!!).openStream().use { input ->
            file.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        ZipUtil.addOrReplaceEntries(file, arrayOf(ByteSource(lcplFilePath, lcpl)))
        return file.path
    }
}
