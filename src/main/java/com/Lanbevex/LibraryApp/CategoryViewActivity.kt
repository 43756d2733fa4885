/*
 * Shows a grid of books for one category chosen on the previous screen, filtered by the user's
 * eBook and audiobook preferences. onCreate reads either a ProductGroup or a CategoryModel from
 * the launching intent, shows its title and passes it to showCategory. showCategory asks
 * MessageHandler for up to 100 products, but only over Wi-Fi. Its callback filters the JSON array
 * and hands the result to updateRecycler, which fills the grid and hides the progress bar. Tapping
 * a card opens BorrowActivity for result; an OK result from that screen closes this one as well.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.Lanbevex.LibraryApp.entities.CategoryModel
import com.Lanbevex.LibraryApp.entities.ProductAbstract
import com.Lanbevex.LibraryApp.entities.ProductGroup
import com.Lanbevex.LibraryApp.entities.ProductSearch
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.BookType
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.Lanbevex.LibraryApp.utils.Utils
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * The activity keeps the session preferences and the connection helper that showCategory creates,
 * so both can be used again in its callbacks.
 */
class CategoryViewActivity : Activity() {
    private lateinit var sessionUtil: SessionUtil
    private var connectionUtil: ConnectionUtil? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_view)

        sessionUtil = SessionUtil(this)
        // When offline, only a toast is shown: the progress bar stays in its layout state and no
        // request is made.
        if (ConnectionUtil(applicationContext).isNetworkConnected) {
            val categoryProgress = findViewById<ProgressBar>(R.id.category_view_progress)
            categoryProgress.visibility = View.VISIBLE
            // A ProductGroup extra wins over a CategoryModel extra when both are present; with
            // neither, the activity closes at once.
            if (intent.hasExtra("product_group_item")) {
                val productGroup = intent.getSerializableExtra("product_group_item") as ProductGroup
                val categoryTitle = findViewById<TextView>(R.id.category_view_title)
                categoryTitle.text = productGroup.subType
                showCategory(productGroup)
            } else if (intent.hasExtra("category_type_item")) {
                val categoryType =
                    intent.getSerializableExtra("category_type_item") as CategoryModel
                val categoryTitle = findViewById<TextView>(R.id.category_view_title)
                categoryTitle.text = categoryType.Name
                showCategory(categoryType)
            } else {
                finish()
            }
        } else {
            Utils.showToast(
                this,
                resources.getString(R.string.lost_data_connection_title),
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Takes Any because onCreate passes either a ProductGroup or a CategoryModel; any other type
     * sends no request, and the progress bar stays visible.
     */
    private fun showCategory(category: Any?) {
        val delegate: IMessage = object : IMessage {
            override fun onResponse(response: String?) {
                Timber.d(response)
            }

            override fun onError(msg: String?) {
                Timber.e(msg)
            }

            // Keeps a product when ebookOnly() is set and its type is "1", or when audioOnly() is
            // set and its type is "2". With both flags set, both types pass. With neither set, the
            // list stays empty and the grid shows nothing.
            override fun onResponse(response: JSONArray?) {
                val productList = ArrayList<ProductAbstract>()
                if (response != null && response.length() > 0) {
                    for (j in 0 until response.length()) {
                        val productJson = response.getJSONObject(j)
                        val prod =
                            Gson().fromJson(productJson.toString(), ProductAbstract::class.java)
                        if (sessionUtil.ebookOnly()) {
                            if (prod.getBookType() == "1")
                                productList.add(prod)
                        }
                        if (sessionUtil.audioOnly()) {
                            if (prod.getBookType() == "2")
                                productList.add(prod)
                        }
                    }
                }
                // Called even for a null or empty response, so the progress bar is hidden in every
                // case.
                updateRecycler(productList)
            }

            override fun onResponse(response: JSONObject?) {

            }
        }
        connectionUtil = ConnectionUtil(this)
        if (connectionUtil!!.isNetworkConnected) {
            if (connectionUtil!!.checkWiFi()) {
                val messageHandler: MessageHandler = MessageHandler(
                    delegate, applicationContext
                )
                // Format sent to the server follows the same flags: both set or neither set gives
                // 0, eBook only gives 1, audio only gives 2.
                var format = 0
                if (sessionUtil.ebookOnly() && sessionUtil.audioOnly()) {
                    format = 0
                } else if (sessionUtil.ebookOnly()) {
                    format = 1
                } else if (sessionUtil.audioOnly()) format = 2
                if (category is ProductGroup) {
                    messageHandler.getCategoryTypeProducts(
                        User.identity,
                        category.categoryType,
                        100,
                        format
                    )
                } else if (category is CategoryModel) {
                    messageHandler.getCategoryTypeProducts(
                        User.identity,
                        category.CategoryId!!,
                        100,
                        format
                    )
                }
                // Returns without hiding the progress bar; updateRecycler hides it when the
                // response arrives.
                return
            }
        }
        // Reached when there is no network or the network is not Wi-Fi; the spinner is hidden
        // because no request will finish it.
        val progress = findViewById<ProgressBar>(R.id.category_view_progress)
        progress.visibility = View.INVISIBLE

        // Show "wifi is not connected" toast
        if (connectionUtil!!.isNetworkConnected) {
            if (!connectionUtil!!.checkWiFi()) {
                Utils.showToast(
                    this, getString(R.string.not_wifi),
                    Toast.LENGTH_SHORT
                )
                return
            }
        }

        // Show the lost data connection toast
        Utils.showToast(
            this,
            getString(R.string.lost_data_connection_title),
            Toast.LENGTH_SHORT
        )
    }

    private fun updateRecycler(productList: ArrayList<ProductAbstract>) {
        val categoryGrid = findViewById<GridView>(R.id.category_view_grid)
        categoryGrid.setAdapter(MyGridViewAdapter(productList))
        val progressBar = findViewById<ProgressBar>(R.id.category_view_progress)
        progressBar.visibility = View.INVISIBLE
    }

    /**
     * An inner class, so getView can use the activity's resources, context and
     * startActivityForResult directly.
     */
    inner class MyGridViewAdapter(private val productList: ArrayList<ProductAbstract>) :
        BaseAdapter() {
        override fun getCount(): Int {
            return productList.size
        }

        /**
         * Returns the position itself, not the product; getView reads productList by position.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Views passed back in convertView are reused, so every field and the click listener are
         * set again each time. This keeps recycled cards from showing a different position's data.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var bookCardView = convertView
            val context = this@CategoryViewActivity
            if (bookCardView == null) {
                bookCardView = LayoutInflater.from(applicationContext)
                    .inflate(R.layout.catergory_book_card, parent, false)
            }
            bookCardView!!.setOnClickListener(View.OnClickListener {
                if (ConnectionUtil(applicationContext).isNetworkConnected) {
                    val borrowForm = Intent(applicationContext, BorrowActivity::class.java)
                    val item = ProductSearch()
                    item.ProductIdentifier = productList[position].ProductID
                    // The book type string is parsed to the numeric document type BorrowActivity
                    // expects; a null type throws here.
                    item.DocumentType = productList[position].getBookType()!!.toInt()
                    borrowForm.putExtra("product_item", item)
                    // Request code 86 is the one onActivityResult checks to close this screen
                    // after a successful borrow.
                    startActivityForResult(borrowForm, 86)
                    overridePendingTransition(
                        R.anim.right_in,
                        R.anim.left_out
                    )
                } else {
                    Utils.showToast(
                        applicationContext,
                        resources.getString(R.string.lost_data_connection_title),
                        Toast.LENGTH_SHORT
                    )
                }
            })

            /** CATEGORY BOOK CARD VIEW  */
            // Title
            val category_book_title =
                bookCardView.findViewById<TextView>(R.id.category_books_title)
            category_book_title.text = productList[position].Title

            // Author
            val category_book_author =
                bookCardView.findViewById<TextView>(R.id.category_books_author)
            category_book_author.text = productList[position].MainContributor

            //Book Image
            val category_book_img =
                bookCardView.findViewById<ImageView>(R.id.category_books_image)

            val picasso = Picasso.with(context)
            // Asks the server for a 400-pixel-wide image by adding a width query to the product
            // image URL.
            picasso.load(productList[position].ProductImageURL + "?width=400")
                .into(category_book_img)

            // Book Type (eBook or Audio Book)
            val bookTypeImage =
                bookCardView.findViewById<ImageView>(R.id.category_books_type)
            val bookTypeText = bookCardView.findViewById<TextView>(R.id.tvBookType)

            // Anything that is not BookType.EBOOK is shown as an audiobook.
            if (productList[position].getBookType_2() == BookType.EBOOK) {
                bookTypeImage.setImageResource(R.drawable.ebook)
                bookTypeImage.contentDescription = getString(R.string.ebook)
                bookTypeText.text = getString(R.string.ebook)
            } else {
                bookTypeImage.setImageResource(R.drawable.music)
                bookTypeImage.contentDescription = getString(R.string.audiobook)
                bookTypeText.text = getString(R.string.audiobook)
            }

            return bookCardView
        }
    }

    /**
     * Only an OK result for request 86 closes this screen; other results leave the grid open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 86) {
                finish()
                overridePendingTransition(
                    R.anim.left_in,
                    R.anim.right_out
                )
            }
        }
    }

    /**
     * Plays the reverse of the slide animation used when BorrowActivity opens.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }
}
