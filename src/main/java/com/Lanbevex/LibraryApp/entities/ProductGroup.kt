/*
 * Bundles product summaries with a group type, subtype, category number and optional title,
 * serializable as one object.
 */
package com.Lanbevex.LibraryApp.entities

import java.io.Serializable

class ProductGroup(
    Products: ArrayList<ProductAbstract>,
    GroupType: String,
    SubType: String,
    var categoryType: Int
) : Serializable {

    var Grouptitle: String? = null

    var products: ArrayList<ProductAbstract>? = Products

    var groupType: String? = GroupType

    var subType: String? = SubType

}
