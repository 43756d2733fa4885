/*
 * Extends BaseIdentity with a PIN, passing the card number on as cardId; the PIN defaults to
 * empty.
 */
package com.Lanbevex.LibraryApp.entities

class Identity(libraryReference: String, cardNumber: String, pin:String  = "")
    : BaseIdentity(libraryReference, cardNumber) {

    var Pin:String = pin
}
