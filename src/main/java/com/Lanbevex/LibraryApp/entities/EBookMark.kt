/*
 * Bookmark record with string start and end; the id defaults to 0 and the strings to empty.
 */
package com.Lanbevex.LibraryApp.entities

class EBookMark() {
    var BookmarkID:Int = 0
    var Name:String = ""
    var Start:String = ""
    var BookmarkType:String = ""
    var End:String = ""
}
