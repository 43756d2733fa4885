// Stand-in for Readium r2-lcp's StatusDocument: an LCP licence status document as served (read with Gson).
package org.readium.r2.lcp.license.model

class StatusDocument(val id: String = "", val status: String = "", val message: String? = null, val links: List<Link> = emptyList()) {
    class Link(val rel: String = "", val href: String = "", val templated: Boolean = false)

    fun link(rel: String): Link? = links.firstOrNull { it.rel == rel }
}
