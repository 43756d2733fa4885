/*
 * Serializable category record whose id, type id and name all start null.
 */
package com.Lanbevex.LibraryApp.entities

import java.io.Serializable

class CategoryModel  : Serializable {
    var CategoryId: Int? = null
    var CategoryTypeId: Int? = null
    var Name: String? = null
}
