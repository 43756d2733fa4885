/*
 * Summarises a product for listings as its contributor, image, ID, title and a book type kept as
 * raw text. getBookType returns that text unchanged, and getBookType_2 turns it into the enum.
 */
package com.Lanbevex.LibraryApp.entities

import com.Lanbevex.LibraryApp.utils.BookType
import java.io.Serializable

class ProductAbstract : Serializable {

    var MainContributor: String? = null

    var ProductImageURL: String? = null

    var ProductID: Int? = null

    var Title: String? = null

    private var BookType_2: String? = null

    private var bookType: BookType? = null

    fun getBookType(): String? {
        return BookType_2
    }

    fun setBookType(bookType_2: String?) {
        this.BookType_2 = bookType_2
    }

    fun setBookType(bookType: BookType?) {
        this.bookType = bookType
    }

    fun getBookType_2(): BookType {
        // Because && binds tighter than ||, only "Ebook" or "1" give EBOOK. Anything else, null
        // included, gives AUDIO.
        return if (BookType_2 != null && BookType_2 == "Ebook" || BookType_2 == "1")
            BookType.EBOOK
        else
            BookType.AUDIO
    }

}
