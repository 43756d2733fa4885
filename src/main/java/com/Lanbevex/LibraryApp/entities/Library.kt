/*
 * Serializable library description covering the reference, name, web and site addresses, info text
 * and support contacts, all nullable.
 */
package com.Lanbevex.LibraryApp.entities

import java.io.Serializable

class Library : Serializable {
    var InfoText: String? = null
    var LibraryReference: String? = null
    var LibraryWebAddress: String? = null
    var Name: String? = null
    var SiteURL: String? = null
    var SupportEmail: String? = null
    var SupportPhone: String? = null
}
