// Stand-in for Readium r2-lcp's LCPService: the LCP licence check, which (the LCP library not being had) refuses every licence.
package org.readium.r2.lcp.`public`

import android.content.Context
import org.json.JSONObject

interface LCPService {
    /** Opens [license] with the user's passphrase hash: a DRMLicense when it opens, else the refusal as a String. */
    fun openLicense(license: ByteArray, passphraseHash: String, pemCrl: String): Any
}

fun R2MakeLCPService(context: Context): LCPService = object : LCPService {
    override fun openLicense(license: ByteArray, passphraseHash: String, pemCrl: String): Any {
        val profile = try {
            JSONObject(String(license)).getJSONObject("encryption").optString("profile")
        } catch (e: Exception) {
            return "The licence is not valid"
        }
        return "The licence could not be opened: its profile $profile needs the LCP library"
    }
}
