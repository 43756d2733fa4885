/*
 * Runs a book search, either from the keyboard's search action or at once for an author passed in
 * the fragment arguments. It turns the JSON array reply into ProductSearch items and shows them in
 * a grid. allProductsList keeps the latest full result, and filterBy and languageFilter keep the
 * current filter choices; all three are reset on each reply. The filter menu sends counts and
 * choices to FilterActivity, and its result (request 12) rebuilds a filtered list from
 * allProductsList. Tapping a card opens BorrowActivity for that item.
 */
package com.Lanbevex.LibraryApp.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.Lanbevex.LibraryApp.BorrowActivity
import com.Lanbevex.LibraryApp.FilterActivity
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.ProductSearch
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.BookType
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.Utils
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class SearchBookFragment : Fragment()  {
    /**
     * Created in onCreateView; searchBooks dereferences it with !!, so searches must not start
     * before the view exists.
     */
    private var connectionUtil: ConnectionUtil? = null
    /**
     * The full result of the latest search. Filter counts and filtered lists are always derived
     * from this, not from what the grid currently shows.
     */
    private var allProductsList: ArrayList<ProductSearch> = ArrayList()
    /**
     * onActivityResult reads both "audio" and "ebook" with !!, so both keys must always be
     * present; they are seeded here on view creation and on every reply, or replaced by the map
     * FilterActivity returns.
     */
    var filterBy = hashMapOf<String, Boolean>()
    private lateinit var progressBar: ProgressBar
    private lateinit var gridCardView: CardView
    /**
     * Maps each language to whether it is selected. Empty means it has not yet been built for the
     * current result; onOptionsItemSelected fills it lazily.
     */
    private var languageFilter = hashMapOf<String, Boolean>()
    private lateinit var gridView: GridView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_search_book, container, false)
        connectionUtil = ConnectionUtil(requireContext())
        progressBar = rootView.findViewById(R.id.search_books_progress)
        progressBar.visibility = View.INVISIBLE
        gridView = rootView.findViewById(R.id.search_book_grid)
        gridCardView = rootView.findViewById(R.id.gridCard)
        // Seed both type flags so the !! reads in onActivityResult never see a missing key.
        filterBy["ebook"] = false
        filterBy["audio"] = false
        rootView.findViewById<TextView>(R.id.search_book_edit).setOnEditorActionListener { view, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                val search: String = view.text.toString()
                // A query such as "   " counts as blank and gets the toast instead of a search.
                if (!search.isBlank() && search.isNotEmpty()) {
                    searchBooks(search, false)
                } else {
                    Utils.showToast(requireContext(), "Enter Something to search!", Toast.LENGTH_SHORT)
                }
                // The keyboard is hidden whether or not a search was started.
                val imm =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                // Returning true consumes the search action; any other editor action returns false
                // so default handling runs.
                return@setOnEditorActionListener true
            }
            false
        }
        // The filter menu stays hidden until a non-empty result arrives.
        setHasOptionsMenu(false)
        if (arguments!=null){
            val author = requireArguments().getString("search_author")
            // An author from the arguments goes straight to findBooks, skipping searchBooks'
            // network and Wi-Fi checks and the progress bar. A missing "search_author" key makes
            // getString return null and the !! throw.
            findBooks(author!!,true)
        }

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.filter_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun searchBooks(bookName: String, fromAuthor: Boolean) {
        val context: Context = context ?: return
        // A search only starts when a network is connected and it is Wi-Fi; otherwise a matching
        // toast explains why.
        if (connectionUtil!!.isNetworkConnected) {
            if (connectionUtil!!.checkWiFi()) {
                progressBar.visibility=View.VISIBLE
                findBooks(bookName, fromAuthor)
            } else {
                Utils.showToast(context, getString(R.string.not_wifi), Toast.LENGTH_SHORT)
            }
        } else {
            Utils.showToast(context, resources.getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
        }
    }

    private fun findBooks(text: String, fromAuthor: Boolean) {


        // Only the JSONArray callback carries results; the object and string callbacks ignore
        // their input.
        val uiHandler: IMessage = object : IMessage {
            override fun onResponse(responseObject: JSONObject?) {
            }
            override fun onResponse(response: JSONArray?) {
                // The user may have left the search before the answer arrived.
                context ?: return
                val productSearch = ArrayList<ProductSearch>()
                // A new reply discards earlier results and filter choices, so a language map built
                // for a previous search is never reused.
                allProductsList = ArrayList()
                languageFilter= hashMapOf()
                filterBy["ebook"] = false
                filterBy["audio"] = false
                if (response != null && response.length() > 0) {
                    for (i in 0 until response.length()) {
                        val obj: JSONObject = response.getJSONObject(i)
                        val book = Gson().fromJson(obj.toString(), ProductSearch::class.java)
                        allProductsList.add(book)
                        // Both lists get the same items but are separate lists, so the adapter's
                        // list is not the one filters read from.
                        productSearch.add(book)
                    }
                    setHasOptionsMenu(true)
                    gridCardView.visibility=View.VISIBLE
                    updateListWhenAddedProduct(productSearch)
                } else {
                    setHasOptionsMenu(false)
                    gridCardView.visibility=View.GONE
                    Utils.showToast(context,  resources.getString(R.string.empty_result), Toast.LENGTH_LONG)
                }
                progressBar.visibility=View.INVISIBLE
            }

            override fun onError(error: String?) {
                Timber.e(error)
                // The error is logged even when the fragment is detached; the UI is only touched
                // while it is attached.
                context ?: return
                progressBar.visibility=View.INVISIBLE
                Utils.showToast(context, getString(R.string.Please_try_again), Toast.LENGTH_SHORT)
            }

            override fun onResponse(responseString: String?) {
                //just ignore
            }
        }
        // Without a context the method returns here and no request is sent.
        val handler = MessageHandler(uiHandler,context ?: return)
        if (fromAuthor){
            // Only spaces are encoded for the request, e.g. "war and peace" becomes
            // "war%20and%20peace"; other characters pass unchanged.
            handler.searchOnAuthor(User.identity,text.replace(" ","%20"))
        } else{
            handler.searchForBooksNew(User.identity,text.replace(" ","%20"))
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun updateListWhenAddedProduct(productSearch: ArrayList<ProductSearch>){
        val context: Context = context ?: return
        val animation = AnimationUtils.loadLayoutAnimation(context,
            R.anim.layout_animation_from_bottom
        )
        gridView.layoutAnimation = animation
        val adapter = MyGridViewAdapter(productSearch)
        gridView.adapter = adapter
        gridView.scheduleLayoutAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Counts are computed on every menu selection, before checking which item was chosen.
        val audioFilterNumber = allProductsList.filter { it.getBookType() == BookType.AUDIO }.size
        val eBookFilterNumber = allProductsList.filter { it.getBookType() == BookType.EBOOK }.size
        val filterNumbers = hashMapOf<String,Int>()
        filterNumbers["audio"] = audioFilterNumber
        filterNumbers["ebook"] = eBookFilterNumber
        val seenLanguages=HashSet<String>()
        // Keeps the first product of each language compared case-insensitively, so "English" and
        // "english" give one entry keyed by whichever spelling comes first.
        val setOfLanguages = allProductsList.filter { val isNew=seenLanguages.add(it.Language.lowercase())
            isNew
        }
        // The language map is built once per result, with every language unchecked and empty
        // language names skipped; later openings keep the user's choices and only refresh the
        // counts, which match spelling exactly.
        if (languageFilter.size==0){
            for (product in setOfLanguages){
                if (product.Language.isNotEmpty()) {
                    languageFilter[product.Language] = false
                    filterNumbers[product.Language] =
                        allProductsList.filter { it.Language == product.Language }.size
                }
            }
        }else{
            for (lang in languageFilter){
                filterNumbers[lang.key] = allProductsList.filter { it.Language == lang.key }.size
            }
        }

        if (item.itemId == R.id.action_filter_search) {
            val i = Intent(context, FilterActivity::class.java)
            // Sends current choices, counts and the full list; request code 12 must match the
            // check in onActivityResult.
            i.putExtra("filterConditions", filterBy)
            i.putExtra("filterNumbers", filterNumbers)
            i.putExtra("languageFilter", languageFilter)
            i.putExtra("allProductSearch",allProductsList)
            startActivityForResult(i,12)
        }
        return super.onOptionsItemSelected(item)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or data-less result leaves the grid as it is.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK && data!=null){
            // This starts as the same list object as allProductsList, so with no filters set the
            // grid shows the full result.
            var filteredList = allProductsList
            filterBy = data.extras!!.get("filterConditions") as HashMap<String, Boolean>
            languageFilter = data.extras!!.get("languageFilter") as HashMap<String, Boolean>
            // When neither type is checked, every type passes. Both checked gives audio items
            // first, then ebooks; e.g. 3 audio and 5 ebooks with only audio checked leaves 3.
            if (filterBy["audio"]!! || filterBy["ebook"]!!) {
                filteredList = ArrayList()
                if (filterBy["audio"]!!) {
                    val audioList = allProductsList.filter { it.getBookType() == BookType.AUDIO }
                    filteredList.addAll(audioList)
                }
                if (filterBy["ebook"]!!) {
                    val EBookList = allProductsList.filter { it.getBookType() == BookType.EBOOK }
                    filteredList.addAll(EBookList)
                }
            }
            // Languages narrow the type result further, and no checked language means no language
            // restriction. E.g. 3 audio items, 2 in a checked language, leaves 2, grouped in the
            // map's iteration order.
            if (languageFilter.values.any { it }){
                val inLanguages = ArrayList<ProductSearch>()
                for (language in languageFilter){
                    if (language.value){
                        val inLanguage = filteredList.filter { it.Language == language.key }
                        inLanguages.addAll(inLanguage)
                    }
                }
                filteredList = inLanguages
            }
            updateListWhenAddedProduct(filteredList)
        }

    }
    /**
     * Binds cards by position in productList; getItem returns the position itself, not the
     * product.
     */
    inner class MyGridViewAdapter(private var productList: ArrayList<ProductSearch>) : BaseAdapter() {
        override fun getCount(): Int {
            return productList.size
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            var convertView = view

            // A recycled card is reused when available; child views are still looked up on every
            // bind.
            convertView = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.search_book_card, parent, false)

            val title = convertView!!.findViewById<TextView>(R.id.search_books_title)
            val author = convertView.findViewById<TextView>(R.id.search_books_author)
            val image = convertView.findViewById<ImageView>(R.id.search_books_image)
            val type = convertView.findViewById<ImageView>(R.id.search_books_type)
            val bookType = convertView.findViewById<TextView>(R.id.bookType)
            // The listener is set on every bind so a recycled card opens the product now at this
            // position.
            convertView.setOnClickListener {
                val i = Intent(context, BorrowActivity::class.java)
                i.putExtra("product_item", productList[position])
                startActivity(i)
                activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
            title.text = productList[position].Title
            author.text = productList[position].Author
            // The query parameter "?width=400" is appended to the Cover string as it stands.
            Picasso.with(context).load(productList[position].Cover + "?width=400").into(image)

            // Any type other than EBOOK gets the audiobook icon and label.
            if (productList[position].getBookType() == BookType.EBOOK) {
                type.setImageResource(R.drawable.ebook)
                bookType.text=getString(R.string.ebook)
            } else {
                type.setImageResource(R.drawable.music)
                bookType.text=getString(R.string.audiobook)
            }

            return convertView
        }
    }

}
