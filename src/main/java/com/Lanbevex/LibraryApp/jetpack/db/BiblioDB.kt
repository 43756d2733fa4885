/*
 * Opens one Room database file holding the product table and keeps a single lazily built instance,
 * so later getInstance calls ignore their application argument; callers reach rows through
 * productDao.
 */
package com.Lanbevex.LibraryApp.jetpack.db

import android.app.Application

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.Lanbevex.LibraryApp.jetpack.entities.ProductItem

@Database(entities = [ProductItem::class], version = 1, exportSchema = false) abstract class BiblioDB : RoomDatabase() {
    abstract fun productDao(): ProductItemDao
    companion object {
        private const val DB_NAME = "BiblioApp.db"
        private var INSTANCE: BiblioDB? = null
        private val lock = Any()
        fun getInstance(application: Application): BiblioDB {
            // Holding the lock stops two first callers from each building a database.
            synchronized(lock) {
                if (INSTANCE == null) {
                    // Room otherwise rejects queries run on the main thread.
                    INSTANCE = Room.databaseBuilder(application, BiblioDB::class.java, DB_NAME).allowMainThreadQueries().build()
                }
                return INSTANCE!!
            }
        }
    }
}
