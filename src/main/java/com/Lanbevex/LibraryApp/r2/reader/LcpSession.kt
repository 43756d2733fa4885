package com.Lanbevex.LibraryApp.r2.reader

import android.content.Context
import nl.komponents.kovenant.Promise
import org.json.JSONObject
import org.readium.r2.lcp.`public`.R2MakeLCPService
import org.zeroturnaround.zip.ZipUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The LCP check of the publication at [path]: a String result is a refusal, a DRMLicense an opened
 * licence. Callers are already on a Kovenant worker, so the check runs there and the promise is
 * settled; a check that fails to run is a refusal too.
 */
class LcpSession(private val path: String, private val context: Context) {

    /** Reads the publication's license and opens it unless [refusal] gives a reason not to. */
    private fun settled(passphraseHash: String, pemCrl: String,
                        refusal: (ByteArray) -> String?): Promise<Any, Exception> {
        var result: Any
        try {
            val lcpl = ZipUtil.unpackEntry(File(path), lcplFilePath)
            if (lcpl == null) {
                result = "No license in the publication"
            } else {
                result = refusal(lcpl) ?: R2MakeLCPService(context).openLicense(lcpl, passphraseHash, pemCrl)
            }
        } catch (e: Exception) {
            result = "The license could not be checked: ${e.message}"
        }
        return Promise.ofSuccess(result)
    }

    /** Checks the license online, with its status document, then opens it. */
    fun resolve(passphraseHash: String, pemCrl: String): Promise<Any, Exception> {
        return settled(passphraseHash, pemCrl) { lcpl ->
            val status = statusDocument(licenseLink(JSONObject(String(lcpl)), "status")!!, "GET").status
            if (status != "ready" && status != "active") {
                "The license is $status"
            } else {
                null
            }
        }
    }

    /** Checks the license's end date, then opens it. */
    fun offlineResolve(passphraseHash: String, pemCrl: String): Promise<Any, Exception> {
        return settled(passphraseHash, pemCrl) { lcpl ->
            val end = JSONObject(String(lcpl)).optJSONObject("rights")?.optString("end").orEmpty()
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
            if (end.isNotEmpty() && format.parse(end)!!.before(Date())) {
                "The license has expired"
            } else {
                null
            }
        }
    }
}
