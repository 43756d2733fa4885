/*
 * Shows the details of one loaned or searched item passed in the intent as a ProductItem: its
 * cover, text fields, language and description. The cover comes from an offline copy in the
 * "myloansimg" folder if one exists; otherwise it is loaded over the network, or a placeholder is
 * shown. The cover view is made half the screen tall. The author name is underlined and carries a
 * search icon; tapping it starts an author search in the main activity and closes this screen.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.Lanbevex.LibraryApp.Helpers.LocalizationHelper
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.squareup.picasso.Picasso

import java.io.File

import kotlin.math.roundToInt

class ItemDetailActivity : Activity() {
    private lateinit var productItem: ProductItem
    lateinit var localizationHelper: LocalizationHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)
        localizationHelper=LocalizationHelper()
        // Throws if the intent has no "product_item" extra, since the result of the cast cannot be
        // null.
        productItem = intent.getSerializableExtra("product_item") as ProductItem
        // onCreate already runs on the UI thread, so this block runs at once, before the text
        // fields are filled.
        runOnUiThread {
            try {
                // The file name is the text after the last slash, e.g. ".../covers/abc.jpg" gives
                // "abc.jpg". A null URL throws here and falls through to the placeholder.
                val imgName = productItem.coverImageSmallUrl!!.substring(
                    productItem.coverImageSmallUrl!!.lastIndexOf("/")
                            + 1
                )
                val path = OfflineVars.offlineFilesRootPath + "/myloansimg"
                val file = File(path, imgName)
                if (file.exists()) {
                    findViewById<ImageView>(R.id.ivDetailCover).setImageBitmap(
                        BitmapFactory.decodeFile(
                            file.absolutePath
                        )
                    )
                } else if (ConnectionUtil(this).isNetworkConnected) {
                    val picasso: Picasso = Picasso.with(this)
                    picasso.load(productItem.coverImageSmallUrl)
                        .placeholder(R.drawable.noimage)
                        .into(findViewById<ImageView>(R.id.ivDetailCover))
                } else {
                    findViewById<ImageView>(R.id.ivDetailCover).setImageDrawable(
                        getDrawable(
                            R.drawable.noimage
                        )
                    )
                }
            } catch (ignored: Exception) {
                findViewById<ImageView>(R.id.ivDetailCover).setImageDrawable(
                    getDrawable(
                        R.drawable.noimage
                    )
                )
            }
        }
        // The height comes from calculateCoverHeight, half the display height; requestLayout
        // applies the new size.
        findViewById<ImageView>(R.id.ivDetailCover).layoutParams.height =
            calculateCoverHeight
        findViewById<ImageView>(R.id.ivDetailCover).requestLayout()
        findViewById<TextView>(R.id.tbTitle).text =
            productItem.title
        findViewById<TextView>(R.id.tbAuthor).text =
            productItem.author
        findViewById<TextView>(R.id.tbDescription).text =
            fromHtml(productItem.description)
        findViewById<TextView>(R.id.tbLength).text =
            productItem.length
        findViewById<TextView>(R.id.tbPublisher).text =
            productItem.publisher
        findViewById<TextView>(R.id.tbNarrator).text =
            productItem.narrator
        // The raw language value is turned into display text by LocalizationHelper, which uses
        // this activity as its context.
        findViewById<TextView>(R.id.tbLanguage).text = localizationHelper.getLanguage(productItem.language
            ,this)
        findViewById<TextView>(R.id.tbAuthor).paintFlags =
            findViewById<TextView>(R.id.tbAuthor).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Relies on OfflineVars.mainContext holding the AppMainActivity instance; the search runs
        // there before this screen closes.
        findViewById<TextView>(R.id.tbAuthor).setOnClickListener(View.OnClickListener {
            val author: String? = productItem.author
            if (author != null) {
                val context = OfflineVars.mainContext as AppMainActivity?
                context!!.searchByAuthor(author)
                finish()
                overridePendingTransition(
                    R.anim.right_in,
                    R.anim.left_out
                )
            }
        })
        val authorView = findViewById<TextView>(R.id.tbAuthor)
        val scale = resources.displayMetrics.density
        val searchIcon = getDrawable(android.R.drawable.ic_menu_search)
        // Sizes the search icon to 18 density-independent pixels, e.g. density 2.0 gives 36 px.
        // setCompoundDrawables needs these bounds to draw it.
        val size = (18 * scale).roundToInt()
        searchIcon?.setBounds(0, 0, size, size)
        authorView.setCompoundDrawables(null, null, searchIcon, null)
    }

    /**
     * Recomputed on each read from the current display metrics, e.g. 1920 px tall gives 960.
     */
    private val calculateCoverHeight: Int // Half the screen height
        private get() {
            val displayMetrics: DisplayMetrics = DisplayMetrics()
            this.getWindowManager().defaultDisplay.getMetrics(displayMetrics)

            return displayMetrics.heightPixels / 2
        }

    /**
     * Consumes every menu item, but only the home button acts, going back like the back key.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed()
        }

        return true
    }

    override fun onBackPressed() {
        finish()
        this.overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * Null or empty input becomes an empty Spanned. The framework call is used from API 24 (N),
     * where the flag parameter exists; HtmlCompat is used below that.
     */
    private fun fromHtml(html: String?): Spanned {
        val strHtml: String = if (html.isNullOrEmpty()) {
            ""
        } else {
            html
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(strHtml, Html.FROM_HTML_MODE_LEGACY)
        } else {
            HtmlCompat.fromHtml(strHtml,HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }
}
