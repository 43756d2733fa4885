// Stand-in for Readium r2-shared's Injectable: the kinds of resource the Server stand-in serves and injects into pages.
package org.readium.r2.shared

enum class Injectable(val rawValue: String) {
    Script("scripts"), Style("styles"), Font("fonts")
}
