package com.Lanbevex.LibraryApp.r2.reader

import android.content.Context
import android.util.Base64
import nl.komponents.kovenant.Promise
import java.net.URL
import java.security.cert.CertificateFactory

class LcpHttpService(private val context: Context) {

    /**
     * The revocation list at [url] in PEM form, or null when it can't be fetched or is no CRL.
     * Callers are already on a Kovenant worker, so the fetch runs there and the promise is settled.
     */
    fun certificateRevocationList(url: String): Promise<String?, Exception> {
        var pem: String?
        try {
            val der = URL(url).readBytes()
            CertificateFactory.getInstance("X.509").generateCRL(der.inputStream())
            pem = "-----BEGIN X509 CRL-----\n" + Base64.encodeToString(der, Base64.DEFAULT) + "-----END X509 CRL-----"
        } catch (e: Exception) {
            pem = null
        }
        return Promise.of(pem)
    }
}
