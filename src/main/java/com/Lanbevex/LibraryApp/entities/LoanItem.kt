/*
 * Describes one loan: its ids, title, cover, dates, active flag and download links. The book type
 * comes from the first link's format. The Parcel constructor reads two ints, a nullable Boolean,
 * four strings and then a serialized link list, in that order, so whatever wrote the parcel must
 * match it.
 */
package com.Lanbevex.LibraryApp.entities

import android.os.Parcel
import com.Lanbevex.LibraryApp.utils.BookType
import java.io.Serializable

class LoanItem() : Serializable {
    private var bookType: BookType? = null

    fun setBookType(bookType: BookType?) {
        this.bookType = bookType
    }

    // Derived from the format of the first link; the stored bookType is not used here
    fun getBookType(): BookType? {
        var type: BookType? = null

        // A null or empty link list gives null.
        if (Links != null && (Links!!.size > 0)) {

            // A first link with format "LcpLic" gives EBOOK, while "HLSStream", "Dash" or
            // "SingleMp3" give AUDIO. Any other format, or a null one, falls through and returns
            // null.
            if (Links!!.get(0).FormatReference.equals("LcpLic")) {
                type = BookType.EBOOK
            } else if (Links!!.get(0).FormatReference.equals("HLSStream") || Links!!.get(0).FormatReference.equals(
                    "Dash"
                ) || Links!!.get(0).FormatReference.equals("SingleMp3")
            ) {
                type = BookType.AUDIO
            }
            return type
        }
        return null
    }

    var OrderType: String = ""

    var CoverImage: String = ""

    var Active: Boolean? = null

    var ExpiryDate: String? = null

    var CreatedDate: String? = null

    var LoanReference: Int = 0

    var ProductReference: Int = 0

    var Title: String = ""

    var Links: ArrayList<Link>? = null

    constructor(parcel: Parcel) : this() {
        LoanReference = parcel.readInt()
        ProductReference = parcel.readInt()
        Active = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        // A null string becomes the text "null" here, not an empty string.
        Title = parcel.readString().toString()
        CoverImage = parcel.readString().toString()
        ExpiryDate = parcel.readString()
        CreatedDate = parcel.readString()
        Links = parcel.readSerializable() as ArrayList<Link>
    }


}
