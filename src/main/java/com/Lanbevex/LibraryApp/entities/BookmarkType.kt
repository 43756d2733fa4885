/*
 * Lists four bookmark kinds, each carrying a fixed integer value from 1 to 4.
 */
package com.Lanbevex.LibraryApp.entities

enum class BookmarkType constructor(public val value: Int) {
    TocChapter(1),
    TocOther(2),
    Automatic(3),
    Manual(4)
}
