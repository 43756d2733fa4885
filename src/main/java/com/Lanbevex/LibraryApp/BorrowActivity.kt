/*
 * Shows one library title's details and lets the user borrow it, or read or play it once it is on
 * loan. Startup reads a ProductSearch extra and fetches the user's loans. The loan-list callback
 * decides whether the title is already borrowed and, on first load, fetches the product so
 * setBorrowPage can fill the page. setBorrowPage always ends in bookBorrowed, which binds the main
 * button either to createNewLoan or to the reader or player. A created loan reloads the loan list
 * without refetching the product, so only the button is redrawn; processing and doneProcessing
 * toggle a shared busy flag and progress bar around the network calls.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.Lanbevex.LibraryApp.Helpers.LocalizationHelper
import com.Lanbevex.LibraryApp.Helpers.Metrics
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.LoanItem
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.ProductSearch
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.r2.reader.EBookLoaderActivity
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.BookType
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.MetricsType
import com.Lanbevex.LibraryApp.utils.Utils
import com.google.gson.Gson
import com.microsoft.appcenter.analytics.Analytics
import com.squareup.picasso.Picasso
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import kotlin.math.roundToInt

/**
 * Loans, product metadata and the button state all live in the fields below and are filled by
 * network callbacks, so their values depend on which callback has already run.
 */
class BorrowActivity : Activity() {
    /**
     * Comes from the launching intent and only picks the header icon; the button logic uses
     * productItem's own type instead.
     */
    private lateinit var bookType: BookType
    private lateinit var myContext: Context
    /**
     * True between processing and doneProcessing; createNewLoan refuses to start a second request
     * while it is set.
     */
    private var isProcessing = false
    /**
     * Time of the last accepted borrow request on the elapsedRealtime clock, used to ignore
     * repeated taps within one second.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set only when the loan list holds this title; getProduct then builds productItem with it.
     */
    private var loanItem: LoanItem? = null
    /**
     * Null until getProduct's callback runs, so every read before that gets null through the safe
     * calls.
     */
    private var productItem: ProductItem? = null

    /**
     * Disables the page first, then starts the load chain: loans, then product, then page fill;
     * offline, it only shows a toast and the page stays disabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_borrow)

        //set icon in action bar
        actionBar?.setIcon(R.drawable.ebook)

        myContext = this
        // Keeps the controls inactive until setBorrowPage re-enables them after the metadata
        // arrives.
        showHide(false)

        // This throws if the extra is missing or holds another type.
        val productSearch = intent.getSerializableExtra("product_item") as ProductSearch
        bookType = productSearch.getBookType()

        // Any type other than EBOOK gets the music icon.
        if (bookType == BookType.EBOOK) {
            findViewById<ImageView>(R.id.borrow_book_type).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ebook))
        } else {
            findViewById<ImageView>(R.id.borrow_book_type).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.music))
        }

        if (ConnectionUtil(myContext).isNetworkConnected) {
            //load loans to see if borrowed, this will then fetch the product item and populate the page with book metadata
            loadMyLoans(productSearch.ProductIdentifier, true)
        } else {
            Utils.showToast(myContext, resources.getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
        }
    }

    /**
     * Sets the enabled state of every direct child of the main layout except the progress bar,
     * which is always left as it is.
     */
    private fun showHide(toggle: Boolean) {
        for (i in 0 until findViewById<ConstraintLayout>(R.id.borrow_main_layout).childCount) {
            val child = findViewById<ConstraintLayout>(R.id.borrow_main_layout).getChildAt(i)

            if (child.id != R.id.borrow_progress) {
                child.isEnabled = toggle
            }
        }
    }

    /**
     * Requests the product's metadata and builds productItem from it, attaching loanItem when
     * loadMyLoans found a matching loan, then fills the whole page; errors are only logged and the
     * page stays disabled.
     */
    private fun getProduct(productId: String, borrowed: Boolean) {
        val listener = object : IMessage {
            override fun onResponse(response: JSONArray) {
                //Not used
            }

            override fun onResponse(response: String) {
                //Not used
            }

            override fun onError(msg: String?) {
                doneProcessing()
                Timber.e(msg)
            }

            override fun onResponse(response: JSONObject) {
                doneProcessing()
                productItem = if (loanItem != null) {
                    ProductItem(response, loanItem!!)
                } else {
                    ProductItem(response)
                }

                // Passes on the borrowed flag worked out by loadMyLoans, with loadAll true so
                // every field is drawn.
                setBorrowPage(borrowed, true)
            }
        }

        processing()
        MessageHandler(listener, applicationContext).getProduct(User.identity, productId)
    }

    /**
     * With loadAll true it draws all metadata and re-enables the page; with false it only rebinds
     * the button, which is how the page refreshes after a loan is created.
     */
    private fun setBorrowPage(borrowed: Boolean, loadAll: Boolean) {
        if (loadAll) {
            // Each optional row is shown only when its value is non-empty; otherwise the row keeps
            // its layout visibility, except length, which is hidden explicitly.
            if (!productItem?.author.isNullOrEmpty()) {
                findViewById<TableRow>(R.id.borrow_author_row).visibility = View.VISIBLE
                findViewById<TextView>(R.id.borrow_author).text = productItem?.author
                findViewById<TextView>(R.id.borrow_author).paintFlags = findViewById<TextView>(R.id.borrow_author).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // Tapping the author starts an author search in the main screen and closes this
                // page; it needs OfflineVars.mainContext to hold an AppMainActivity, or the cast
                // throws.
                findViewById<TextView>(R.id.borrow_author).setOnClickListener {
                    val author = productItem!!.author
                    if (author != null) {
                        (OfflineVars.mainContext as AppMainActivity).searchByAuthor(author)
                        setResult(RESULT_OK, Intent())
                        finish()
                        overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }
                }
            }

            // Sizes the search icon as 18 dp in pixels: at density 1.5 that is 27 px, at 3.0 it is
            // 54 px.
            val scale = resources.displayMetrics.density
            val searchImg = ContextCompat.getDrawable(applicationContext, android.R.drawable.ic_menu_search)
            val px = (18 * scale).roundToInt()
            searchImg?.setBounds(0, 0, px, px)
            findViewById<TextView>(R.id.borrow_author).setCompoundDrawables(null, null, searchImg, null)

            findViewById<TextView>(R.id.borrow_title).text = productItem?.title


            if (!productItem?.narrator.isNullOrEmpty()) {
                findViewById<TableRow>(R.id.borrow_narrator_row).visibility = View.VISIBLE
                findViewById<TextView>(R.id.borrow_narrator).text = productItem?.narrator
            }

            if (!productItem?.publisher.isNullOrEmpty()) {
                findViewById<TableRow>(R.id.borrow_publisher_row).visibility = View.VISIBLE
                findViewById<TextView>(R.id.borrow_publisher).text = productItem?.publisher
            }

            if (!productItem?.language.isNullOrEmpty()) {
                findViewById<TableRow>(R.id.borrow_language_row).visibility = View.VISIBLE
                val localization = LocalizationHelper()
                findViewById<TextView>(R.id.borrow_language).text = localization.getLanguage(productItem?.language, this)
            }

            if (!productItem?.length.isNullOrEmpty()) {
                findViewById<TableRow>(R.id.borrow_length_row).visibility = View.VISIBLE

                // Only the exact string "E-book" adds the pages label, so a length of "312" shows
                // as 312 followed by that label; audio lengths are shown as given.
                if (productItem?.bookType == "E-book") {
                    findViewById<TextView>(R.id.borrow_length).text = "${productItem?.length} ${resources.getString(R.string.pages)}"
                } else {
                    findViewById<TextView>(R.id.borrow_length).text = productItem?.length
                }
            } else {
                findViewById<TableRow>(R.id.borrow_length_row).visibility = View.GONE
            }

            // A null or empty description becomes an empty string, so the non-null assertion below
            // cannot fail.
            val bookDescription = if (productItem?.description.isNullOrEmpty()) {
                ""
            } else {
                productItem?.description
            }

            // Below Android N the compat parser is used; from N on the platform parser is called
            // directly with compact mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                findViewById<TextView>(R.id.borrow_book_desc).text = HtmlCompat.fromHtml(bookDescription!!, HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                findViewById<TextView>(R.id.borrow_book_desc).text = Html.fromHtml(bookDescription, Html.FROM_HTML_MODE_COMPACT)
            }

            findViewById<ImageView>(R.id.borrow_cover).contentDescription = productItem?.title
            Picasso.with(this).load(productItem?.coverImageCDN).into(findViewById<ImageView>(R.id.borrow_cover))

            showHide(true)
        }

        // Runs on both paths so the button always matches the current borrowed flag; a null
        // productItem gives the product id "null".
        bookBorrowed(borrowed, productItem?.id.toString())
        doneProcessing()
    }

    /**
     * Each call replaces the button's click listener, so the same button goes from Borrow to Read
     * or Play once a loan exists.
     */
    private fun bookBorrowed(borrowed: Boolean, productId: String) {

        if (borrowed) {
            // Built once when the button is bound, so it carries the stream URL and productItem as
            // they are at this moment.
            val intent: Intent?

            if (productItem?.bookTypeEnum == BookType.EBOOK) {
                findViewById<Button>(R.id.borrow_loan_btn).text = resources.getString(R.string.read)
                intent = Intent(this, EBookLoaderActivity::class.java)
                intent.putExtra("fulfillmentUrl", productItem?.hlsStream)
                intent.putExtra("productId", productItem?.id.toString())
                intent.putExtra("loan_item", productItem)
            } else {
                findViewById<Button>(R.id.borrow_loan_btn).text = resources.getString(R.string.play)
                intent = Intent(this, AudioPlayer2::class.java)
                intent.putExtra("loan_item", productItem)
            }

            findViewById<Button>(R.id.borrow_loan_btn).setBackgroundColor(Utils.getColorWrapper(this, R.color.green))

            findViewById<Button>(R.id.borrow_loan_btn).setOnClickListener {
                startActivity(intent)
                overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        } else {
            findViewById<Button>(R.id.borrow_loan_btn).setBackgroundColor(Utils.getColorWrapper(this, R.color.colorPrimary))
            findViewById<Button>(R.id.borrow_loan_btn).text = resources.getString(R.string.borrow)

            // Network state is checked when the button is tapped, not when the page loads.
            findViewById<Button>(R.id.borrow_loan_btn).setOnClickListener {
                if (ConnectionUtil(myContext).isNetworkConnected) {
                    createNewLoan(productId)
                } else {
                    Utils.showToast(myContext, resources.getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
                }
            }
        }
    }

    /**
     * Fetches the user's loans and looks for inputProductId; downloadProductItem true means this
     * is the first page load, false means it runs after a loan was created.
     */
    private fun loadMyLoans(inputProductId: Int?, downloadProductItem: Boolean) {
        // Stays false when the list is empty, null or has no match, so the page then offers
        // Borrow.
        var productBorrowed = false

        val listener = object : IMessage {
            override fun onResponse(response: JSONObject) {
                //Not used
            }

            override fun onResponse(response: String) {
                //Not used
            }

            override fun onError(msg: String?) {
                doneProcessing()
                Timber.e(msg)
            }

            override fun onResponse(response: JSONArray?) {
                if (response != null) {
                    doneProcessing()
                    val count = response.length()
                    for (i in 0 until count) {
                        // Each loan is parsed into a LoanItem with Gson, and the first loan whose
                        // ProductReference equals the id wins.
                        val loan = response.getJSONObject(i)
                        val loanDetails = Gson().fromJson(loan.toString(), LoanItem::class.java)
                        val productId = loanDetails.ProductReference

                        if (inputProductId != null && productId == inputProductId) {
                            // On first load productItem is still null, so stream links are copied
                            // only on the reload after a loan is created, and only into empty
                            // fields.
                            if (productItem != null && productItem?.hlsStream.isNullOrEmpty()) {
                                if (loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("LcpLic") }.any()) {
                                    productItem?.hlsStream = loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("LcpLic") }.first().Url
                                }

                                // Runs after the LcpLic check, so when a loan has both formats the
                                // HLSStream URL overwrites the LcpLic one.
                                if (loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("HLSStream") }.any()) {
                                    productItem?.hlsStream = loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("HLSStream") }.first().Url
                                }
                            }

                            if (productItem != null && productItem?.dashStream.isNullOrEmpty()) {
                                if (loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("Dash") }.any()) {
                                    productItem?.dashStream = loanDetails.Links!!.filter { link -> link.FormatReference!!.contains("Dash") }.first().Url
                                }
                            }

                            //set loan status
                            productBorrowed = true

                            //set loan item
                            loanItem = loanDetails

                            //Log analytics
                            // Sent only after creating a loan, not when a page opens on a title
                            // already on loan.
                            if (!downloadProductItem) {
                                // Reached only on the post-loan reload, so opening a title that is
                                // already on loan sends no metric.
                                val metrics = Metrics(myContext)
                                MessageHandler(null, applicationContext).sendMetrics(metrics, MetricsType.LOANCREATED)
                            }

                            break
                        }
                    }
                }

                // A null response skips the loop but still goes on, so the page is built as not
                // borrowed.
                if (downloadProductItem) {
                    //get product metadata
                    getProduct(inputProductId.toString(), productBorrowed)
                } else {
                    setBorrowPage(productBorrowed, false)
                }
            }
        }

        MessageHandler(listener, applicationContext).getLoans(User.identity, true)
    }

    //private method to create loans
    private fun createNewLoan(productId: String) {
        val listener = object : IMessage {
            override fun onResponse(response: JSONArray) {
                Timber.d("Unable to create loan")
            }

            override fun onResponse(response: String) {
                //Not used
            }

            override fun onResponse(response: JSONObject?) {
                doneProcessing()
                // The response is turned into a string and only checked for blank text before the
                // loan counts as created.
                val newLoan = response.toString()

                if (newLoan.isNotEmpty() && !newLoan.isBlank()) {
                    Timber.d(newLoan)

                        //track in analytics
                        val loanProperties: MutableMap<String, String> = LinkedHashMap()
                        // Joins library reference, product id and device model with semicolons,
                        // for example "L1;42;Pixel" for library L1 and product 42.
                        loanProperties["Android"] = "${User.identity.libraryReference};$productId;${Build.MODEL}"

                        // Types other than EBOOK and AUDIO send no analytics event.
                        if (productItem?.bookTypeEnum == BookType.EBOOK) {
                            Analytics.trackEvent("Created Android e-book loan", loanProperties)
                        } else if (productItem?.bookTypeEnum == BookType.AUDIO) {
                            Analytics.trackEvent("Created Android audiobook loan", loanProperties)
                        }

                    // Marks the loan list as stale for other screens, then reloads it here with
                    // downloadProductItem false so only the button is redrawn.
                    AppStatus.isMyLoansDirty = true
                    loadMyLoans(productId.toInt(), false)
                } else {
                    Utils.showToast(myContext, "Book not borrowed", Toast.LENGTH_LONG)
                }
            }

            // Default text is rejected_loan_msg_1; a message that is not a number, or a code not
            // listed, keeps it.
            override fun onError(msg: String?) {
                doneProcessing()

                //default error string
                var errorMsg = resources.getString(R.string.rejected_loan_msg_1)

                if (msg != null) {
                    val code = msg.toIntOrNull()

                    if (code != null) {
                        // Several codes share a string: 210 and 220 give msg_2, 110 and 200 give
                        // msg_3, 300 and 310 give msg_4, and 400 gives msg_5.
                        errorMsg = when (code) {
                            100 -> resources.getString(R.string.rejected_loan_msg_1)
                            200 -> resources.getString(R.string.rejected_loan_msg_3)
                            210 -> resources.getString(R.string.rejected_loan_msg_2)
                            230 -> resources.getString(R.string.rejected_loan_msg_1)
                            300 -> resources.getString(R.string.rejected_loan_msg_4)
                            240 -> resources.getString(R.string.rejected_loan_msg_1)
                            400 -> resources.getString(R.string.rejected_loan_msg_5)
                            110 -> resources.getString(R.string.rejected_loan_msg_3)
                            250 -> resources.getString(R.string.rejected_loan_msg_1)
                            220 -> resources.getString(R.string.rejected_loan_msg_2)
                            310 -> resources.getString(R.string.rejected_loan_msg_4)
                            410 -> resources.getString(R.string.rejected_loan_msg_1)
                            420 -> resources.getString(R.string.rejected_loan_msg_1)
                            else -> errorMsg
                        }
                    }
                }


                val activity: Activity = myContext as Activity
                // Showing a dialog on a finishing activity would fail, so the error is dropped in
                // that case.
                if (!activity.isFinishing) {
                    val messageAlert = AlertDialog.Builder(myContext)
                            .setMessage(errorMsg)
                            .setTitle(resources.getString(R.string.loan_error))
                            .setIcon(R.drawable.information)
                    messageAlert.show()
                }
            }
        }

        val messageHandler = MessageHandler(listener, applicationContext)

        // While a request is running the tap does nothing and the click time is not updated.
        if (isProcessing) {
            // a loan request is already running
        } else if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        } else {
            processing()
            // The time is recorded only when a request is actually sent, so ignored taps do not
            // extend the one-second window.
            mLastClickTime = SystemClock.elapsedRealtime()
            Timber.e("Creating loans")
            messageHandler.createLoan(User.identity, productId, productItem)
        }
    }

    /**
     * Closes with the reverse of the forward slide animation.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * Shows the progress bar and sets the flag that blocks new loan requests; doneProcessing must
     * follow in every callback or borrowing stays blocked.
     */
    private fun processing(){
        isProcessing = true
        findViewById<ProgressBar>(R.id.borrow_progress).visibility = View.VISIBLE
    }
    /**
     * Hides the bar with INVISIBLE, not GONE, so the layout does not shift.
     */
    private fun doneProcessing(){
        isProcessing = false
        findViewById<ProgressBar>(R.id.borrow_progress).visibility = View.INVISIBLE
    }
}
