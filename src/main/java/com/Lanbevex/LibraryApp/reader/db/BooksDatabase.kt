/*
 * Keeps the device's publications in one SQLite table and maps its rows to Book objects and back.
 * BooksTable reads through one query helper that sorts by descending id, so lists come newest
 * first, and writes with insert and delete. The extension enum is stored by name and read back
 * with valueOf.
 */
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
    /**
     * The last path segment of filePath; for example, /books/a.epub gives a.epub.
     */
    val fileName: String
        get() = File(filePath).name

    /** Where the publication's file is on this device. */
    val url: String?
        get() = filePath
}

class BooksDatabase(context: Context) : SQLiteOpenHelper(context, "books_database", null, 1) {

    /**
     * A single table object per helper; its methods open the helper's readable or writable
     * database on each call.
     */
    val books = BooksTable()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT NOT NULL, " +
                "title TEXT NOT NULL, author TEXT, href TEXT NOT NULL, cover BLOB, progression TEXT, " +
                "extension TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    inner class BooksTable {

        private fun query(selection: String?, args: Array<String>?): MutableList<Book> {
            val books = ArrayList<Book>()
            // A null selection and null args read every row; use closes the cursor even if mapping
            // a row throws.
            val cursor = readableDatabase.query("books", null, selection, args, null, null, "id DESC")
            cursor.use {
                while (cursor.moveToNext()) {
                    books.add(book(cursor))
                }
            }
            return books
        }

        private fun book(c: Cursor): Book {
            // valueOf throws for a name that is no EXTENSION constant; insert stores
            // extension.name, so its own rows read back.
            val extension = c.getString(c.getColumnIndexOrThrow("extension"))
            return Book(
                c.getLong(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("filePath")),
                c.getString(c.getColumnIndexOrThrow("title")),
                c.getString(c.getColumnIndexOrThrow("author")),
                c.getString(c.getColumnIndexOrThrow("href")),
                c.getBlob(c.getColumnIndexOrThrow("cover")),
                c.getString(c.getColumnIndexOrThrow("progression")),
                Publication.EXTENSION.valueOf(extension)
            )
        }

        /** Newest first. */
        fun list(): MutableList<Book> {
            return query(null, null)
        }

        /** The books whose publication identifier is [href]. */
        fun has(href: String): List<Book> {
            return query("href = ?", arrayOf(href))
        }

        /**
         * Stores [book] and gives its id; null when [allowDuplicates] is false and its publication
         * is stored already.
         */
        fun insert(book: Book, allowDuplicates: Boolean): Long? {
            // The duplicate check matches on href, the publication identifier, not on file path.
            if (!allowDuplicates && has(book.href).isNotEmpty()) {
                return null
            }
            val values = ContentValues()
            values.put("filePath", book.filePath)
            values.put("title", book.title)
            values.put("author", book.author)
            values.put("href", book.href)
            values.put("cover", book.cover)
            values.put("progression", book.progression)
            values.put("extension", book.extension.name)
            val id = writableDatabase.insert("books", null, values)
            // SQLite's insert returns -1 on failure, which becomes null just like a refused
            // duplicate.
            return if (id == -1L) null else id
        }

        fun delete(book: Book) {
            // Rows are matched by id; a Book with a null id passes the text "null", which matches
            // no row.
            writableDatabase.delete("books", "id = ?", arrayOf(book.id.toString()))
        }
    }
}
