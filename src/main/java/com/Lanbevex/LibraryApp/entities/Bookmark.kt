/*
 * Mutable bookmark record tied to an Identity, with an integer type, a string start and a synced
 * flag.
 */
package com.Lanbevex.LibraryApp.entities

class Bookmark (identity:Identity, productID:String, bookmarkType:Int,name:String,start:String,synced:Boolean) {

    public var identity = identity
    public var productID = productID
    public var bookmarkType = bookmarkType
    public var name:String = name
    public var start:String = start
    public var synced:Boolean = synced
}
