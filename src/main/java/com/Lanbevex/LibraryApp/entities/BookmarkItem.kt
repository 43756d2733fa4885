/*
 * Mutable bookmark record with a Long start offset and a string type.
 */
package com.Lanbevex.LibraryApp.entities

class BookmarkItem {

    var BookmarkID: Int = 0
    var Start: Long = 0
    var Name: String = ""
    var BookmarkType: String = ""
}
