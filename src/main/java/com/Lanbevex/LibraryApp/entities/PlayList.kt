/*
 * Gathers a product's playlist entries under one URL with a 16-byte key buffer. The count field is
 * kept apart from the size of _items.
 */
package com.Lanbevex.LibraryApp.entities

import java.net.URI

class PlayList
    (productId: Int, url: URI) {

    // Product ID
    var ProductID: Int = 0

    // Url
    var Url: URI?

    // Secret Key
    var SecretKey = ByteArray(16)

    // Playlist Items
    val _items: MutableList<PlayListItem> = ArrayList()

    var count: Int = 0

    init {
        this.ProductID = productId
        this.Url = url
    }
}
