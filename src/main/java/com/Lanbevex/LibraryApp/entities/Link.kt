/*
 * Pairs a format reference with its URL, serializable so link lists travel inside a loan.
 */
package com.Lanbevex.LibraryApp.entities

import java.io.Serializable

class Link @JvmOverloads constructor(formatReference: String, url: String) : Serializable {


    var FormatReference: String?

    var Url: String?

    init {
        this.FormatReference = formatReference
        this.Url = url
    }


}
