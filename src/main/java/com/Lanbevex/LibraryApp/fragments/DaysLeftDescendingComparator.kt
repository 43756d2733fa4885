/*
 * Orders products by days left, largest first, because the arguments to compareValues are swapped.
 */
package com.Lanbevex.LibraryApp.fragments

import com.Lanbevex.LibraryApp.entities.ProductItem

class DaysLeftDescendingComparator : Comparator<ProductItem> {
    override fun compare(a: ProductItem, b: ProductItem): Int = compareValues(b.daysLeft, a.daysLeft)
}
