/*
 * Uses the given comparator first and breaks ties by title, e.g. equal days left sort
 * alphabetically.
 */
package com.Lanbevex.LibraryApp.fragments

import com.Lanbevex.LibraryApp.entities.ProductItem

class ThenByTitleComparator(private val thenBy: Comparator<ProductItem>) : Comparator<ProductItem> {
    override fun compare(a: ProductItem, b: ProductItem): Int {
        val result = thenBy.compare(a, b)
        return if (result == 0) compareValues(a.title, b.title) else result
    }
}
