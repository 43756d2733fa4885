/*
 * Stores one JSON positions string per book in SQLite, keyed by the book's id. R2SyntheticPageList
 * writes it through init, and isInitialized tells whether a book already has a row.
 */
package com.Lanbevex.LibraryApp.reader.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The synthetic page positions computed for each stored book. */
class PositionsDatabase(context: Context) : SQLiteOpenHelper(context, "positions_database", null, 1) {

    val positions = PositionsTable()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE positions (bookId INTEGER PRIMARY KEY, identifier TEXT NOT NULL, " +
                "positions TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    inner class PositionsTable {

        fun isInitialized(bookId: Long): Boolean {
            val args = arrayOf(bookId.toString())
            val cursor = readableDatabase.query("positions", arrayOf("bookId"), "bookId = ?", args, null, null, null)
            cursor.use {
                // Only the presence of a row counts, not its content.
                return cursor.count > 0
            }
        }

        fun init(bookId: Long, identifier: String, positions: String) {
            val values = ContentValues()
            values.put("bookId", bookId)
            values.put("identifier", identifier)
            values.put("positions", positions)
            // bookId is the primary key, so CONFLICT_REPLACE replaces an earlier row for the book
            // instead of failing.
            writableDatabase.insertWithOnConflict("positions", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
