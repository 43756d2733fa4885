// Stand-in for Readium r2-shared's Publication model: the members the app reads, filled by the EpubParser stand-in.
package org.readium.r2.shared

import java.io.Serializable

class Contributor(val name: String) : Serializable

class Metadata : Serializable {
    var identifier: String? = null
    var title: String = ""
    val authors = mutableListOf<Contributor>()
}

class Properties : Serializable {
    var encryption: Encryption? = null
}

class Link(var href: String? = null, var typeLink: String? = null, var title: String? = null) : Serializable {
    val properties = Properties()
    val children = mutableListOf<Link>()
}

class Publication : Serializable {
    enum class TYPE { EPUB, WEBPUB }
    enum class EXTENSION(val value: String) { EPUB(".epub") }

    var type = TYPE.EPUB
    val metadata = Metadata()
    val readingOrder = mutableListOf<Link>()
    val resources = mutableListOf<Link>()
    val tableOfContents = mutableListOf<Link>()
    val listOfTables = mutableListOf<Link>()
    val pageList = mutableListOf<Link>()
    var coverLink: Link? = null
    val images: List<Link>
        get() = (readingOrder + resources).filter { it.typeLink?.startsWith("image/") == true }

    fun linkWithHref(href: String): Link? = (readingOrder + resources).firstOrNull { it.href == href }
}
