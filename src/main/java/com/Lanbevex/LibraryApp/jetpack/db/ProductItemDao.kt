/*
 * Offers blocking Room queries on the product table: read or delete by id or in full, plus insert.
 */
package com.Lanbevex.LibraryApp.jetpack.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.Lanbevex.LibraryApp.jetpack.entities.ProductItem

@Dao
interface ProductItemDao {
    @Query("SELECT * FROM product") fun getAll(): List<ProductItem>
    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM product WHERE id = :id") fun find(id: Int): ProductItem?
    @Query("DELETE from product WHERE id = :id") fun delete(id: Int)
    @Query("DELETE from product") fun deleteAll()
    /**
     * With default conflict handling, an existing id aborts the insert, while id 0 gets a
     * generated key.
     */
    @Insert fun insert(productItem: ProductItem)
}
