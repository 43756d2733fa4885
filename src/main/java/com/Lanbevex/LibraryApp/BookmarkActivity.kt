/*
 * Shows a title-less bookmark list for one product and returns the chosen bookmark's start
 * position to the activity that launched it. The caller must pass the current_pos and product_item
 * extras. When online, the list comes from MessageHandler.getBookmarks. When offline, it is built
 * from the automatic position and the other bookmarks that SessionUtil has stored. Bookmarks made
 * in SaveBookmarkActivity come back through onActivityResult and are saved to the session and
 * appended. BookmarkAdapter renders the shared listBookmark, hides delete buttons when noInternet
 * is set, and each rebuild of the list hides the progress bar.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.Lanbevex.LibraryApp.Helpers.PlayerHelper
import com.Lanbevex.LibraryApp.entities.BookmarkItem
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

class BookmarkActivity : Activity() {
    /**
     * Playback position from the launching intent, kept as a string and passed unchanged to
     * SaveBookmarkActivity.
     */
    private var currentPos = "0"
    private var productId = "0"
    /**
     * Shared by the adapter and the click handlers, so a row's position is also its index in this
     * list.
     */
    var listBookmark = ArrayList<BookmarkItem>()
    lateinit var product:ProductItem

    private lateinit var sessionUtil: SessionUtil
    /**
     * When true, the adapter hides each row's delete button; only the offline branches of onCreate
     * set it.
     */
    private var noInternet = false
    private lateinit var gson: Gson

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        gson = Gson()
        setContentView(R.layout.activity_bookmark)
        findViewById<ProgressBar>(R.id.bookmark_progressbar).visibility = View.VISIBLE
        // Both extras are required: a missing current_pos throws at the not-null assertion, and a
        // product_item that is not a ProductItem fails the cast.
        currentPos = intent.getStringExtra("current_pos")!!
        product = intent.getSerializableExtra("product_item") as ProductItem
        sessionUtil = SessionUtil(this)
        val btnOpenSaveBookmarkDlg = findViewById<Button>(R.id.btnOpen_Save_Bookmark_dlg)
        btnOpenSaveBookmarkDlg.setOnClickListener { openSaveBookmarkDlg() }
        if (ConnectionUtil(this).isNetworkConnected) {
            updateBookmarkList()
        } else {
            // A stored value of "0" counts as no saved position; any other value, for example
            // "95000", becomes a bookmark named Automatic with Start 95000.
            val positionAtCurrentTrack =sessionUtil.getBookmark(product.id!!.toString())
            if (positionAtCurrentTrack != "0") {
                val item = BookmarkItem()
                item.Start = positionAtCurrentTrack.toLong()
                item.Name = "Automatic"
                listBookmark.add(item)
            }
            // Each key of the stored object holds one serialized BookmarkItem, added in the
            // object's key order after any automatic entry.
            val jsonObject = sessionUtil.getOtherBookmarks(product.id!!.toString() )
            if (jsonObject.length() > 0) {
                noInternet = true
                val keys = jsonObject.keys()
                while ( keys.hasNext() ) {
                    val key = keys.next()
                    listBookmark.add(Gson().fromJson(jsonObject.get(key).toString(),BookmarkItem::class.java))
                }
                updateListWhenAddedBookmark()
            } else if (listBookmark.size > 0) {
                Toast.makeText(this, getString(R.string.lost_data_connection_message), Toast.LENGTH_SHORT).show()
            } else {
                noInternet = true
                updateListWhenAddedBookmark()
            }
        }
    }

    private fun updateBookmarkList() {
        val message: IMessage = object : IMessage {
            override fun onError(msg: String) {
                Timber.e(msg)
                // The spinner stops and the user is told, as no list will come.
                findViewById<ProgressBar>(R.id.bookmark_progressbar).visibility = View.GONE
                Toast.makeText(this@BookmarkActivity, getString(R.string.please_try_again), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(response: String) {
                Timber.d(response)
            }

            override fun onResponse(response: JSONObject?) {

            }

            // Clearing first means a reload replaces the list instead of adding to it; only a
            // non-null array rebinds the view.
            override fun onResponse(response: JSONArray?) {
                listBookmark.clear()
                if (response != null) {
                    for (i in 0 until response.length()) {
                        listBookmark.add(gson.fromJson(response.getJSONObject(i).toString(), BookmarkItem::class.java))
                    }
                    updateListWhenAddedBookmark()
                }
            }
        }
        // The request is keyed by the user's identity and the product id; the result arrives in
        // one of the callbacks above.
        MessageHandler(message, this ).getBookmarks(User.identity,product.id.toString())
    }

    /**
     * Saving needs a network connection; the new bookmark returns through onActivityResult under
     * REQUEST_CODE_SAVE_BOOKMARK.
     */
    private fun openSaveBookmarkDlg() {
        if (ConnectionUtil(this).isNetworkConnected) {
            val intent = Intent(this, SaveBookmarkActivity::class.java)
            intent.putExtra("current_pos", currentPos)
            intent.putExtra("current_productId", product.id.toString() )
            startActivityForResult(intent, REQUEST_CODE_SAVE_BOOKMARK)
        } else {
            Toast.makeText(this, getString(R.string.lost_data_connection_message), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_SAVE_BOOKMARK && resultCode == RESULT_OK) {
            // The bookmark extra holds a BookmarkItem as JSON; it is also saved in the session
            // under the product id so that the offline path can list it later.
            val bookmarkItem = gson.fromJson<BookmarkItem>(data?.getStringExtra("bookmark"), BookmarkItem::class.java)
            listBookmark.add(bookmarkItem)
            val sessionUtil = SessionUtil(this)
            sessionUtil.saveOtherBookmarks(bookmarkItem, product.id.toString() )
            updateListWhenAddedBookmark()
        }
    }

    /**
     * The ListView keeps the item click listener set in updateListWhenAddedBookmark, because that
     * listener belongs to the view and not to the adapter.
     */
    fun updateListWhenDeletedBookmark() {
        val adapter = BookmarkAdapter(listBookmark)
        val bookmarks: ListView = findViewById(R.id.lvBookmarks)
        bookmarks.adapter = adapter
    }

    private fun updateListWhenAddedBookmark() {
        val adapter = BookmarkAdapter(listBookmark)
        val bookmarks: ListView = findViewById(R.id.lvBookmarks)
        bookmarks.adapter = adapter
        // Return the chosen bookmark's start position to the caller
        bookmarks.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val returnIntent = intent
            // The launching intent is reused as the result, and its data carries Start as text, so
            // Start 95000 is returned as "95000".
            returnIntent.data = Uri.parse(listBookmark[position].Start.toString())
            setResult(RESULT_OK, returnIntent)
            finish()
        }
        findViewById<ProgressBar>(R.id.bookmark_progressbar).visibility = View.GONE
    }

    override fun onBackPressed() {
        // Back also finishes with RESULT_OK, so the result code alone does not separate a chosen
        // bookmark from a back press.
        val returnIntent = intent
        returnIntent.data = Uri.parse("")
        setResult(RESULT_OK, returnIntent)
        finish()
    }

    /**
     * The bookmark is deleted on the server first; only a string response removes it from the
     * session store and from the list, and then the list is rebound.
     */
    fun deleteBookmark(bookmark: BookmarkItem) {
        val message: IMessage = object : IMessage {
            override fun onError(msg: String) {
                Timber.e(msg)
            }

            override fun onResponse(response: String) {
                // The type is compared as the string form of the enum value; automatic bookmarks
                // clear the single saved position, and others are removed by BookmarkID.
                val isAutomaticBookmark = bookmark.BookmarkType == BookmarkType.Automatic.value.toString()
                if (isAutomaticBookmark) {
                    val sessionUtil = SessionUtil(this@BookmarkActivity)
                    sessionUtil.deleteBookmark(product.id!!.toString())
                } else {
                    val sessionUtil = SessionUtil(this@BookmarkActivity)
                    sessionUtil.deleteOtherBookmark(product.id!!.toString(), bookmark.BookmarkID.toString())
                }
                listBookmark.remove(bookmark)
                updateListWhenDeletedBookmark()
            }

            override fun onResponse(response: JSONObject?) {
                Timber.d(response.toString())
            }

            override fun onResponse(response: JSONArray?) {
                Timber.d(response.toString())
            }
        }
        val messageHandler = MessageHandler(message, getApplicationContext())
        messageHandler.deleteBookmark(User.identity, product.id.toString(), bookmark.BookmarkID)
    }

    /**
     * Holds a row's view lookups so that a recycled row, found again through its tag, skips
     * findViewById.
     */
    private class ViewHolder(view: View) {
        /**
         * The row layout must contain these three views, or building the holder throws.
         */
        val tvTitle: TextView = view.findViewById(R.id.tvBookmarkName)
        val tvPos: TextView = view.findViewById(R.id.tvBookmarkPosition)
        val deleteImageView: ImageButton = view.findViewById(R.id.btnDeleteBookmark)
    }

    /**
     * Keeps a reference to the list it is given; the activity passes listBookmark itself, so
     * changes to it show after the next rebind. As an inner class it uses the activity's inflater,
     * strings, noInternet and deleteBookmark.
     */
    inner class BookmarkAdapter : BaseAdapter {
        private var bookmarkList: ArrayList<BookmarkItem>

        internal constructor(bookmarkList: ArrayList<BookmarkItem>) {
            this.bookmarkList = bookmarkList
        }

        override fun getCount(): Int {
            return bookmarkList.size
        }

        override fun getItem(position: Int): Any {
            return bookmarkList[position]
        }

        /**
         * Row ids are simply positions, so they change when items before a row are removed.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var view = convertView
            var bookmarkViewHolder: ViewHolder
            // A new row is inflated only when there is no recycled view; otherwise its holder
            // comes from the tag set here.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.bookmark, parent, false)
                bookmarkViewHolder = ViewHolder(view)
                bookmarkViewHolder.deleteImageView.contentDescription = getString(R.string.delete_bookmark)
                view.tag = bookmarkViewHolder
            } else {
                bookmarkViewHolder = convertView.tag as ViewHolder
            }
            // The listener is set again on every bind and captures the current position, so a
            // recycled row deletes the item it now shows.
            if (!noInternet) {
                val deleteImageView = bookmarkViewHolder.deleteImageView
                deleteImageView.setOnClickListener {
                    deleteBookmark(listBookmark[position])
                    updateListWhenAddedBookmark()
                }
            } else {
                bookmarkViewHolder.deleteImageView.visibility = View.INVISIBLE
            }
            val playerHelper = PlayerHelper()
            bookmarkViewHolder.tvTitle.text = bookmarkList[position].Name
            bookmarkViewHolder.tvPos.text = playerHelper.convertToTime(bookmarkList[position].Start,true)
            // Binding the last row hides the progress bar, which covers lists that are bound
            // without going through updateListWhenAddedBookmark.
            if (position == bookmarkList.size - 1) findViewById<ProgressBar>(R.id.bookmark_progressbar).visibility = View.GONE
            return view!!
        }

    }

    companion object {
        /**
         * Matched in onActivityResult to accept only results from SaveBookmarkActivity.
         */
        const val REQUEST_CODE_SAVE_BOOKMARK = 2
    }
}
