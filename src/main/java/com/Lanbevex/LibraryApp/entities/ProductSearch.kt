/*
 * Holds one search result; getBookType turns the numeric DocumentType into a BookType.
 */
package com.Lanbevex.LibraryApp.entities

import com.Lanbevex.LibraryApp.utils.BookType
import java.io.Serializable

class ProductSearch : Serializable {
    var ProductIdentifier: Int? = null
    var Title: String? = null
    var Author: String? = null
    var Publisher: String? = null
    var Cover: String? = null
    var DocumentType: Int? = null
    var Language: String = ""

    /**
     * DocumentType 1 gives EBOOK; any other value, including null, gives AUDIO.
     */
    fun getBookType(): BookType {
        return if (this.DocumentType == 1) BookType.EBOOK else BookType.AUDIO
    }
}
