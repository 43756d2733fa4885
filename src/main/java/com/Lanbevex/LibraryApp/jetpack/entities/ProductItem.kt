/*
 * Defines the row type of the product table: apart from the integer key, each property is a
 * mutable text column stored under a name fixed by ColumnInfo rather than the property name, so
 * renaming a property leaves the schema unchanged.
 */
package com.Lanbevex.LibraryApp.jetpack.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 makes Room assign a new key on insert, and the defaults let callers build an instance
 * with no arguments.
 */
@Entity(tableName = "product") data class ProductItem(
        @PrimaryKey(autoGenerate = true) var id: Int = 0,
        @ColumnInfo(name = "cdn_title") var title: String = "",
        @ColumnInfo(name = "cdn_description") var description: String = "",
        @ColumnInfo(name = "cdn_author") var author: String = "",
        @ColumnInfo(name = "cdn_publisher") var publisher: String = "",
        @ColumnInfo(name = "cdn_language") var language: String = "",
        @ColumnInfo(name = "cdn_imageUrl") var coverImageCDN: String = "",
        @ColumnInfo(name = "cdn_imageUrl_small") var coverImageSmallUrl: String = "",
        @ColumnInfo(name = "hls_stream") var hlsStream: String = "",
        @ColumnInfo(name = "cdn_published_date") var publishedDate: String = "",
        @ColumnInfo(name = "cdn_content_type") var bookType: String = "",
        @ColumnInfo(name = "cdn_isbn") var isbn: String = "",
        @ColumnInfo(name = "cdn_length") var length: String = "",
        @ColumnInfo(name = "cdn_narrator") var narrator: String = "",
        @ColumnInfo(name = "cdn_expiryDate") var expiryDate: String = ""
)
