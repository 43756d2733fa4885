/*
 * Keeps one mutable Identity in a companion object, readable and replaceable from anywhere without
 * an instance.
 */
package com.Lanbevex.LibraryApp.entities

class User {
    companion object {
        var identity = Identity("", "", "")
    }
}
