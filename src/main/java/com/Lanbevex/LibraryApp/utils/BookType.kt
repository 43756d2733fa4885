/*
 * Pairs each book type with an integer code: AUDIO is 0 and EBOOK is 1.
 */
package com.Lanbevex.LibraryApp.utils

enum class BookType(val bookType: Int) {
    AUDIO(0),
    EBOOK(1)
}
