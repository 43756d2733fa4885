// Stand-in for Readium r2-streamer's EncryptionParser: reads one EncryptedData of encryption.xml onto its resource.
package org.readium.r2.streamer.parser.epub

import org.readium.r2.shared.Encryption
import org.readium.r2.shared.Publication
import org.readium.r2.shared.parser.xml.Node

class EncryptionParser {

    fun parseEncryptionProperties(encryptedDataElement: Node, encryption: Encryption) {
        val properties = encryptedDataElement.getFirst("EncryptionProperties")?.get("EncryptionProperty") ?: return
        for (property in properties) {
            val compression = property.getFirst("Compression") ?: continue
            encryption.compression = compression.attributes["Method"]
            encryption.originalLength = compression.attributes["OriginalLength"]?.toLongOrNull()
        }
    }

    fun add(encryption: Encryption, publication: Publication, encryptedDataElement: Node) {
        val uri = encryptedDataElement.getFirst("CipherData")?.getFirst("CipherReference")?.attributes?.get("URI") ?: return
        publication.linkWithHref("/" + uri.removePrefix("/"))?.properties?.encryption = encryption
    }
}
