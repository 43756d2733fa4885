/*
 * Models one catalogue product, built either from a product JSON response alone or from that
 * response together with a LoanItem. Both secondary constructors call the primary one with all
 * nulls and then fill in the fields. Contributors supply the author and narrator. The format with
 * FormatID "4004" supplies a size in megabytes, and BookLength becomes either a page count or a
 * formatted duration. The loan constructor also takes the id, title, cover, expiry and stream URLs
 * from the loan. hoursLeft and daysLeft work out the time left before expiryDate, and compareTo
 * sorts items by daysLeft and then by title.
 */
package com.Lanbevex.LibraryApp.entities

import com.Lanbevex.LibraryApp.Helpers.PlayerHelper
import com.Lanbevex.LibraryApp.utils.BookType
import com.Lanbevex.LibraryApp.utils.Constants
import java.io.Serializable
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

data class ProductItem(
    var id: Int?,
    var title: String?,
    var description: String?,
    var author: String?,
    var publisher: String?,
    var language: String?,
    var coverImageCDN: String?,
    var hlsStream: String?,
    private var publishedDate: String?,
    var bookType: String?,
    private var isbn: String?,
    var length: String?,
    var narrator: String?,
    private var expiryDate: String?,
    var dashStream: String?,
    var singleMp3: String?
) : Serializable, Comparable<ProductItem> {
    /**
     * Both secondary constructors set this to the same URL as coverImageCDN.
     */
    var coverImageSmallUrl: String? = null
    /**
     * Whole megabytes: integer division truncates, so a size below one Constants.MEGABYTE gives 0.
     * The value stays 0 when no format matches or the size is not positive.
     */
    var bookLengthInMb: Long = 0
    /**
     * loanId and orderType are set only by the loan constructor and stay null otherwise.
     */
    var loanId: Int? = null
    var orderType: String? = null

    /**
     * The response must be non-null, because the !! throws NullPointerException on null. The
     * org.json getters throw JSONException when a required key is missing.
     */
    constructor(response: JSONObject?) : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    ) {
        val helper = PlayerHelper()
        val contributorArray: JSONArray = response!!.getJSONArray("Contributors")
        var bookLength: JSONObject? = null


        // The text form of BookLength is compared with "null", so a null BookLength leaves length
        // empty instead of reaching getJSONObject.
        if (response.getString("BookLength") != "null")
            bookLength = response.getJSONObject("BookLength")

        var narrator = ""
        var author = ""
        var length = ""
        var bookLengthInMb: Long = 0

        // Later contributors overwrite earlier ones, so the last Author and the last Narrator win.
        // Other roles are ignored, and each name is first and last name joined by a space.
        for (i in 0 until contributorArray.length()) {
            val contributor = contributorArray.getJSONObject(i)
            if (contributor.getString("Role") == "Author")
                author = contributor.getString("FirstName") + " " + contributor.getString("LastName")
            if (contributor.getString("Role") == "Narrator")
                narrator = contributor.getString("FirstName") + " " + contributor.getString("LastName")
        }

        val formatArray: JSONArray = response.getJSONArray("Formats")
        for (j in 0 until formatArray.length()) {
            val format = formatArray.getJSONObject(j)
            // Only entries whose FormatID is "4004" count, and if several match, the last one
            // wins.
            if (format.getString("FormatID") == "4004") {
                val sizeInBytes = format.getLong("SizeInBytes")
                bookLengthInMb = if (sizeInBytes > 0) sizeInBytes / Constants.MEGABYTE else 0
            }
        }

        if (bookLength != null) {
            val bookLengthType = bookLength.getString("Type")
            val bookLengthValue = bookLength.getString("Value")
            // For "Pages", Value is kept as text. Any other type treats Value as seconds, so
            // "3600" becomes 3600000 ms before convertToTime. A non-numeric Value throws
            // NumberFormatException from toLong.
            length = if (bookLengthType == "Pages") {
                bookLengthValue
            } else {
                helper.convertToTime(bookLengthValue.toLong() * 1000, true)
            }
        }

        this.id = response.getInt("ProductID")
        this.title = response.getString("Title")
        this.description = response.getString("Description")
        this.author = author
        this.publisher = response.getString("Publisher")
        this.language = response.getString("Language")
        this.coverImageCDN = response.getString("CoverImageURL")
        this.coverImageSmallUrl = response.getString("CoverImageURL")
        // Stream URLs stay null here; only the loan constructor fills them.
        this.hlsStream = null
        this.dashStream = null
        this.singleMp3 = null
        // expiryDate is never set in this constructor, so hoursLeft and daysLeft return 0, and
        // sorting falls back to title.
        this.publishedDate = response.getString("PublishedDate")
        this.bookType = response.getString("BookType")
        this.isbn = response.getString("ISBN")
        this.narrator = narrator
        this.length = length
        this.bookLengthInMb = bookLengthInMb
    }

    /**
     * Parses the response the same way as the constructor above, but takes id, title, cover,
     * expiry, loan reference and order type from the loan.
     */
    constructor(response: JSONObject?, loan: LoanItem) : this(
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null
    ) {

        val helper = PlayerHelper()
        val contributorArray: JSONArray = response!!.getJSONArray("Contributors")
        var bookLength: JSONObject? = null


        if (response.getString("BookLength") != "null")
            bookLength = response.getJSONObject("BookLength")

        var length = ""
        var bookLengthInMb: Long = 0
        var narrator = ""
        var author = ""

        for (i in 0 until contributorArray.length()) {
            val contributor = contributorArray.getJSONObject(i)
            if (contributor.getString("Role") == "Author")
                author = contributor.getString("FirstName") + " " + contributor.getString("LastName")
            if (contributor.getString("Role") == "Narrator")
                narrator = contributor.getString("FirstName") + " " + contributor.getString("LastName")
        }

        val formatArray: JSONArray = response.getJSONArray("Formats")
        for (j in 0 until formatArray.length()) {
            val format = formatArray.getJSONObject(j)
            if (format.getString("FormatID") == "4004") {
                val sizeInBytes = format.getLong("SizeInBytes")
                bookLengthInMb = if (sizeInBytes > 0) sizeInBytes / Constants.MEGABYTE else 0
            }
        }


        if (bookLength != null) {
            val bookLengthType = bookLength.getString("Type")
            val bookLengthValue = bookLength.getString("Value")
            length = if (bookLengthType == "Pages") {
                bookLengthValue
            } else {
                helper.convertToTime(bookLengthValue.toLong() * 1000, true)
            }
        }

        this.expiryDate = loan.ExpiryDate
        // The id comes from loan.ProductReference, not from the response's ProductID.
        this.id = loan.ProductReference
        this.title = loan.Title
        this.description = response.getString("Description")
        this.author = author
        this.publisher = response.getString("Publisher")
        this.language = response.getString("Language")
        this.coverImageCDN = loan.CoverImage
        this.loanId = loan.LoanReference
        this.orderType = loan.OrderType
        this.coverImageSmallUrl = loan.CoverImage
        this.bookLengthInMb = bookLengthInMb
        // A single link is always stored as hlsStream, leaving dashStream and singleMp3 null. With
        // more links, each of HLS, Dash and SingleMp3 takes its first matching link, or null when
        // none matches.
        val links = loan.Links!!

        if (links.size == 1) {
            this.hlsStream =
                links.first().Url
        } else {
            // filter plus firstOrNull keeps the first link whose FormatReference contains the
            // case-sensitive substring. A null FormatReference throws through the !!.
            this.hlsStream =
                links.filter { it.FormatReference!!.contains("HLSStream") }.firstOrNull()?.Url

            this.dashStream =
                links.filter { it.FormatReference!!.contains("Dash") }.firstOrNull()?.Url

            this.singleMp3 =
                links.filter { it.FormatReference!!.contains("SingleMp3") }.firstOrNull()?.Url
        }
        this.publishedDate = response.getString("PublishedDate")
        this.bookType = response.getString("BookType")
        this.isbn = response.getString("ISBN")
        this.narrator = narrator
        this.length = length
    }

    /**
     * Returns null when bookType is null. "e-book" in any letter case gives EBOOK, and any other
     * text gives AUDIO.
     */
    val bookTypeEnum: BookType? get() {
        return bookType?.let { if (it.lowercase(Locale.getDefault()) == "e-book") BookType.EBOOK else BookType.AUDIO }
    }

    /**
     * Sorts ascending by daysLeft, then by title, with a null title ordered first. An item without
     * an expiry has 0 days, the same as a loan that expires today.
     */
    override fun compareTo(other: ProductItem) = compareValuesBy(
        this,
        other,
        { it.daysLeft }, { it.title })

    /**
     * Parses the expiry and the current date string with convertHourFromString and converts the
     * millisecond difference to hours. TimeUnit truncates toward zero, so a 90-minute gap gives 1,
     * and a past expiry gives a negative value. A parse returning null throws through the !!.
     */
    val hoursLeft: Int get() {
        if (this.expiryDate.isNullOrBlank())
            return 0

        val expiryDate: Date = PlayerHelper().convertHourFromString(this.expiryDate!!)!!
        val currentDate: Date =
            PlayerHelper().convertHourFromString(PlayerHelper().getDateAsString())!!

        return TimeUnit.HOURS.convert(expiryDate.time - currentDate.time, TimeUnit.MILLISECONDS)
            .toInt()
    }

    /**
     * Works like hoursLeft but uses convertDateFromString and days, so a 36-hour gap gives 1.
     */
    val daysLeft: Int get() {
        if (this.expiryDate.isNullOrBlank())
            return 0

        val expiryDate: Date = PlayerHelper().convertDateFromString(this.expiryDate!!)!!
        val currentDate: Date =
            PlayerHelper().convertDateFromString(PlayerHelper().getDateAsString())!!

        return TimeUnit.DAYS.convert(expiryDate.time - currentDate.time, TimeUnit.MILLISECONDS)
            .toInt()
    }
}
