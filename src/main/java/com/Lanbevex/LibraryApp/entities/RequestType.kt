/*
 * Names three request kinds, each carrying a fixed integer from 1 to 3.
 */
package com.Lanbevex.LibraryApp.entities

enum class RequestType(val value:Int) {
    Array(1),
    Object(2),
    String(3)
}
