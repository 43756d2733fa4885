// Stand-in for Readium r2-streamer's EpubParser: reads container.xml, the OPF, the nav document or NCX and encryption.xml of a real EPUB.
package org.readium.r2.streamer.parser.epub

import org.readium.r2.shared.Contributor
import org.readium.r2.shared.Encryption
import org.readium.r2.shared.Link
import org.readium.r2.shared.Publication
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.parser.xml.Node
import org.readium.r2.shared.parser.xml.XmlParser
import org.readium.r2.streamer.container.Container
import org.readium.r2.streamer.container.EpubContainer
import org.readium.r2.streamer.parser.PubBox
import java.net.URI

class EpubParser {

    /** Returns null when the file is not a readable EPUB. */
    fun parse(fileAtPath: String): PubBox? = try {
        val container = EpubContainer(fileAtPath)
        val opfPath = root(container, "META-INF/container.xml")?.getFirst("rootfiles")?.getFirst("rootfile")?.attributes?.get("full-path")
        opfPath?.let { parseOpf(container, it) }?.let { publication ->
            if (container.exists("META-INF/license.lcpl")) container.drm = DRM(DRM.Brand.lcp)
            PubBox(publication, container)
        }
    } catch (e: Exception) {
        null
    }

    private fun root(container: Container, path: String): Node? {
        val parser = XmlParser()
        parser.parseXml(container.data(path).inputStream(), true)
        return parser.rootElement()
    }

    /** Resolves [href] against the file at [base], both inside the container; the result starts with "/". */
    private fun resolve(base: String, href: String): String = URI("/" + base.removePrefix("/")).resolve(href).toString()

    private fun parseOpf(container: Container, opfPath: String): Publication? {
        val pkg = root(container, opfPath) ?: return null
        val publication = Publication()
        // Only the identifier, title and creators are read from the metadata here, while Readium's
        // OPF parser also reads languages, publishers, subjects, description, dates and rendition
        // properties.
        val metadata = pkg.getFirst("metadata")
        val uid = pkg.attributes["unique-identifier"]
        val identifiers = metadata?.get("identifier").orEmpty()
        publication.metadata.identifier = (identifiers.firstOrNull { it.attributes["id"] == uid } ?: identifiers.firstOrNull())?.text?.trim()
        publication.metadata.title = metadata?.getFirst("title")?.text?.trim().orEmpty()
        metadata?.get("creator")?.forEach { publication.metadata.authors.add(Contributor(it.text.trim())) }
        val coverId = metadata?.get("meta")?.firstOrNull { it.attributes["name"] == "cover" }?.attributes?.get("content")

        // Media overlays (SMIL) named in the manifest are not parsed here, unlike in Readium's
        // EPUB parser.
        val items = pkg.getFirst("manifest")?.get("item").orEmpty()
        val links = items.associate { item ->
            item.attributes["id"] to Link(resolve(opfPath, item.attributes["href"].orEmpty()), item.attributes["media-type"])
        }
        val spine = pkg.getFirst("spine")
        spine?.get("itemref")?.forEach { ref -> links[ref.attributes["idref"]]?.let { publication.readingOrder.add(it) } }
        publication.resources.addAll(links.values.filter { it !in publication.readingOrder })

        var navItem: Node? = null
        for (item in items) {
            val properties = item.attributes["properties"].orEmpty().split(" ")
            if ("cover-image" in properties || item.attributes["id"] == coverId) publication.coverLink = links[item.attributes["id"]]
            if ("nav" in properties) navItem = item
        }
        val navHref = navItem?.let { links[it.attributes["id"]]?.href }
        val ncxHref = links[spine?.attributes?.get("toc")]?.href
        if (navHref != null) {
            val body = root(container, navHref.removePrefix("/"))
            // Only "toc" and "page-list" navs are kept here, while Readium's navigation document
            // parser also fills landmarks and the lists of illustrations, tables, audio and video.
            body?.findAll("nav")?.forEach { nav ->
                val target = when (nav.attributes["type"]) {
                    "toc" -> publication.tableOfContents
                    "page-list" -> publication.pageList
                    else -> null
                }
                nav.getFirst("ol")?.let { target?.addAll(navList(it, navHref)) }
            }
        } else if (ncxHref != null) {
            val ncx = root(container, ncxHref.removePrefix("/"))
            ncx?.getFirst("navMap")?.let { publication.tableOfContents.addAll(navPoints(it, "navPoint", ncxHref)) }
            ncx?.getFirst("pageList")?.let { publication.pageList.addAll(navPoints(it, "pageTarget", ncxHref)) }
        }
        return publication
    }

    private fun navList(ol: Node, base: String): List<Link> = ol.get("li").orEmpty().map { li ->
        val a = li.getFirst("a") ?: li.getFirst("span")
        Link(a?.attributes?.get("href")?.let { resolve(base, it) }, title = a?.fullText()?.trim()).apply {
            li.getFirst("ol")?.let { children.addAll(navList(it, base)) }
        }
    }

    private fun navPoints(parent: Node, name: String, base: String): List<Link> = parent.get(name).orEmpty().map { point ->
        Link(point.getFirst("content")?.attributes?.get("src")?.let { resolve(base, it) },
            title = point.getFirst("navLabel")?.getFirst("text")?.text?.trim()).apply {
            children.addAll(navPoints(point, name, base))
        }
    }

    /** Reads META-INF/encryption.xml onto the publication's resources and gives the container [drm]. */
    fun fillEncryption(container: Container, publication: Publication, drm: DRM?): Pair<Container, Publication> {
        container.drm = drm
        val data = try {
            container.data("META-INF/encryption.xml")
        } catch (e: Exception) {
            return Pair(container, publication)
        }
        val parser = XmlParser()
        parser.parseXml(data.inputStream(), true)
        val encryptionParser = EncryptionParser()
        parser.getFirst("encryption")?.get("EncryptedData")?.forEach { node ->
            val encryption = Encryption()
            val retrieval = node.getFirst("KeyInfo")?.getFirst("RetrievalMethod")?.attributes?.get("URI")
            if (retrieval == "license.lcpl#/encryption/content_key" && drm?.brand == DRM.Brand.lcp) encryption.scheme = DRM.Scheme.lcp
            encryption.algorithm = node.getFirst("EncryptionMethod")?.attributes?.get("Algorithm")
            encryptionParser.parseEncryptionProperties(node, encryption)
            encryptionParser.add(encryption, publication, node)
        }
        return Pair(container, publication)
    }
}
