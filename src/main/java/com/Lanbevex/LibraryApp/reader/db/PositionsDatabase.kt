package com.Lanbevex.LibraryApp.reader.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The synthetic page positions computed for each stored book. */
class PositionsDatabase(context: Context) : SQLiteOpenHelper(context, "positions_database", null, 1) {

    val positions = PositionsTable()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE positions (bookId INTEGER PRIMARY KEY, identifier TEXT NOT NULL, positions TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    inner class PositionsTable {

        fun isInitialized(bookId: Long): Boolean =
            readableDatabase.query("positions", arrayOf("bookId"), "bookId = ?", arrayOf(bookId.toString()), null, null, null).use { it.count > 0 }

        fun init(bookId: Long, identifier: String, positions: String) {
            writableDatabase.insertWithOnConflict("positions", null, ContentValues().apply {
                put("bookId", bookId); put("identifier", identifier); put("positions", positions)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }
}
