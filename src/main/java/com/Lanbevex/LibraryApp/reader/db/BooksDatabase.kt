package com.Lanbevex.LibraryApp.reader.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.readium.r2.shared.Publication
import java.io.File

/** A publication stored on this device. [href] holds the publication's identifier. */
class Book(
    var id: Long? = null,
    val filePath: String,
    val title: String,
    val author: String?,
    val href: String,
    val cover: ByteArray?,
    val progression: String?,
    val extension: Publication.EXTENSION
) {
    val fileName: String get() = File(filePath).name
    /** Where the publication's file is on this device. */
    val url: String? get() = filePath
}

class BooksDatabase(context: Context) : SQLiteOpenHelper(context, "books_database", null, 1) {

    val books = BooksTable()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT NOT NULL, title TEXT NOT NULL, " +
                "author TEXT, href TEXT NOT NULL, cover BLOB, progression TEXT, extension TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    inner class BooksTable {

        private fun query(selection: String?, args: Array<String>?): MutableList<Book> =
            readableDatabase.query("books", null, selection, args, null, null, "id DESC").use { c ->
                generateSequence { if (c.moveToNext()) book(c) else null }.toMutableList()
            }

        private fun book(c: Cursor) = Book(
            c.getLong(c.getColumnIndexOrThrow("id")), c.getString(c.getColumnIndexOrThrow("filePath")),
            c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("author")),
            c.getString(c.getColumnIndexOrThrow("href")), c.getBlob(c.getColumnIndexOrThrow("cover")),
            c.getString(c.getColumnIndexOrThrow("progression")),
            Publication.EXTENSION.valueOf(c.getString(c.getColumnIndexOrThrow("extension"))))

        /** Newest first. */
        fun list(): MutableList<Book> = query(null, null)

        /** The books whose publication identifier is [href]. */
        fun has(href: String): List<Book> = query("href = ?", arrayOf(href))

        /** Stores [book] and gives its id; null when [allowDuplicates] is false and its publication is stored already. */
        fun insert(book: Book, allowDuplicates: Boolean): Long? {
            if (!allowDuplicates && has(book.href).isNotEmpty()) return null
            val values = ContentValues().apply {
                put("filePath", book.filePath); put("title", book.title); put("author", book.author); put("href", book.href)
                put("cover", book.cover); put("progression", book.progression); put("extension", book.extension.name)
            }
            return writableDatabase.insert("books", null, values).takeIf { it != -1L }
        }

        fun delete(book: Book) {
            writableDatabase.delete("books", "id = ?", arrayOf(book.id.toString()))
        }
    }
}
