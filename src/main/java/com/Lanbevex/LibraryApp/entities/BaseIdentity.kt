/*
 * Holds a library reference and a card id, which defaults to empty.
 */
package com.Lanbevex.LibraryApp.entities

open class BaseIdentity (libararyReference:String, cardId: String = "") {

    var libraryReference:String  = libararyReference
    var cardId:String = cardId

}
