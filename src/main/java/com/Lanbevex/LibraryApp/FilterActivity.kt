/*
 * Lets the user choose book-type and language filters for a product search and hands the choices
 * back to the caller. onCreate reads four extras (type flags, counts, language flags and the full
 * product list), sets up the two type switches and attaches a language list. Toggling a type
 * switch recounts the products per language from the product list and refreshes the list, which
 * collapses languages with a zero count. Apply writes the edited type and language maps into the
 * launching intent and returns RESULT_OK, while clear resets every flag in place.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.Lanbevex.LibraryApp.Helpers.LocalizationHelper
import com.Lanbevex.LibraryApp.entities.ProductSearch
import com.Lanbevex.LibraryApp.utils.BookType
import com.mcxiaoke.koi.ext.onCheckedChanged
import com.mcxiaoke.koi.ext.onClick

class FilterActivity : Activity() {

    /**
     * Must hold the keys "audio" and "ebook", because initUI and the check listener read them with
     * !!.
     */
    private lateinit var filterBy: HashMap<String, Boolean>
    /**
     * Holds the switch labels under "audio" and "ebook" and a row count under each language key;
     * binding a row uses !!, so every key in languageFilter needs an entry here.
     */
    private lateinit var filterNumbers: HashMap<String, Int>
    lateinit var languageFilter: HashMap<String, Boolean>
    private lateinit var allProductSearch: ArrayList<ProductSearch>
    private lateinit var languageRecycler: RecyclerView
    // Height of a filter row, used to restore rows that were hidden
    private var cardheight: Int? = null
    private val filter_apply get() = findViewById<View>(R.id.filter_apply)!!
    private val filter_clear get() = findViewById<View>(R.id.filter_clear)!!
    private val audio_book_filter get() = findViewById<CompoundButton>(R.id.audio_book_filter)!!
    private val ebook_Filter get() = findViewById<CompoundButton>(R.id.ebook_Filter)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        languageRecycler = findViewById(R.id.language_recycler_view)
        languageRecycler.layoutManager = LinearLayoutManager(this)

        // The casts are unchecked and each extra is dereferenced with !!, so a missing extra
        // throws during creation.
        filterBy = intent.extras!!.get("filterConditions") as HashMap<String, Boolean>
        filterNumbers= intent.extras!!.get("filterNumbers") as HashMap<String, Int>


        languageFilter = intent.extras!!.get("languageFilter") as HashMap<String, Boolean>
        allProductSearch = intent.extras!!.get("allProductSearch") as ArrayList<ProductSearch>

        initUI()

        filter_apply.onClick {

            // The launching intent is sent back, so it still carries filterNumbers and
            // allProductSearch from the caller; only these two keys are replaced.
            intent.putExtra("filterConditions", filterBy)
            intent.putExtra("languageFilter", languageFilter)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

            filter_clear.onClick {
                clearFilters()
            }

        // Clearing and the switch listener both call adapter!!, which works because they can only
        // run after this assignment.
        languageRecycler.adapter = FilterAdapter()
    }

    private fun initUI() {
        audio_book_filter.isChecked = filterBy["audio"]!!

        audio_book_filter.text = filterNumbers["audio"]!!.toString()
        ebook_Filter.isChecked = filterBy["ebook"]!!
        ebook_Filter.text = filterNumbers["ebook"]!!.toString()

        // The listeners are attached after the initial isChecked values, so setting up the
        // switches does not trigger a recount; until the first toggle the rows show the caller's
        // counts.
        audio_book_filter.setOnCheckedChangeListener(onCheckedChange)
        ebook_Filter.setOnCheckedChangeListener(onCheckedChange)
    }

    private fun clearFilters() {

        // Unchecking a switch that was on fires onCheckedChange, which recounts with both flags
        // false and so counts every type per language.
        audio_book_filter.isChecked = false
        ebook_Filter.isChecked = false
        // Only values of existing keys are overwritten, so the map's structure does not change
        // while it is iterated.
        for (element in languageFilter){
            languageFilter[element.key] =false
        }
        languageRecycler.adapter!!.notifyDataSetChanged()


    }


    // Stores the book type selection and recounts matching products per language
    private val onCheckedChange =
        CompoundButton.OnCheckedChangeListener { compoundButton, isChecked ->

            if (compoundButton == null) return@OnCheckedChangeListener

            when (compoundButton.id) {
                R.id.ebook_Filter -> {

                    filterBy["ebook"] = isChecked

                }
                R.id.audio_book_filter -> {

                    filterBy["audio"] = isChecked

                }

            }

            // Both on and both off count every product of a language. For example, a language with
            // 3 ebooks and 2 audio books gets 5 with both on, 3 with ebook only, 2 with audio only
            // and 5 with neither.
            if (filterBy["ebook"]!! && filterBy["audio"]!!) {
                    for ((key, value) in languageFilter) {
                        val productSearch = ArrayList<ProductSearch>()
                        for (each in allProductSearch) {
                            if (each.Language== key)
                                productSearch.add(each)
                        }
                        // Only language keys are recounted; the "audio" and "ebook" label counts
                        // keep their initial values.
                        filterNumbers[key] = productSearch.size
                    }

            }
            else if (  filterBy["ebook"]!!) {
                for ((key, value) in languageFilter) {
                    val productSearch = ArrayList<ProductSearch>()
                    for (each in allProductSearch) {
                        if (each.Language == key&&each.getBookType()== BookType.EBOOK)
                            productSearch.add(each)
                    }
                    filterNumbers[key] = productSearch.size
                }

            }
            else if (filterBy["audio"]!!) {

                for ((key, value) in languageFilter) {
                    val productSearch = ArrayList<ProductSearch>()
                    for (each in allProductSearch) {
                        if (each.Language == key&&each.getBookType()== BookType.AUDIO)
                            productSearch.add(each)
                    }
                    filterNumbers[key] = productSearch.size
                }

            }
            else{
                for ((key, value) in languageFilter) {
                    val productSearch = ArrayList<ProductSearch>()
                    for (each in allProductSearch) {
                        if (each.Language == key)
                            productSearch.add(each)
                    }
                    filterNumbers[key] = productSearch.size
                }
            }

            // The refresh hides rows whose count fell to zero and shows the new counts on the
            // rest.
            languageRecycler.adapter!!.notifyDataSetChanged()

        }

    inner class FilterAdapter : RecyclerView.Adapter<FilterAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.filter_item, parent, false)
            if (cardheight == null) {
                // Taken from the first inflated row, before any row has been collapsed to height
                // 0.
                cardheight = itemView.layoutParams.height
            }
            return ViewHolder(itemView)
        }


        override fun getItemCount(): Int {
            return languageFilter.size

        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pos = holder.adapterPosition
            // Position maps to a key through HashMap iteration order, which stays fixed because
            // the code only overwrites values and never adds or removes keys.
            val key = languageFilter.keys.elementAt(pos)
            // Zero-count languages are hidden rather than removed, so the item count and positions
            // keep matching the key order.
            if (filterNumbers[key]!! > 0) {
                val   localizationHelper = LocalizationHelper()


                holder.filter_name.text =  localizationHelper.getLanguage(key,this@FilterActivity)
                // A reused holder still has the listener of the language it showed before
                holder.checkBox.setOnCheckedChangeListener(null)
                holder.checkBox.isChecked = languageFilter[key]!!
                holder.checkBox.text = filterNumbers[key]!!.toString()
                holder.checkBox.tag = key
                // Attached after isChecked is set, so binding does not write back into the map;
                // the lambda captures this bind's key.
                holder.checkBox.onCheckedChanged { compoundButton, b ->
                    languageFilter[key] = b
                }

                holder.itemView.visibility = View.VISIBLE
                holder.itemView.layoutParams.height = cardheight!!
            } else {

                holder.itemView.visibility = View.GONE
                // GONE alone would leave the row's fixed layout height in place, so the height is
                // also set to 0 to make the row take no space.
                holder.itemView.layoutParams.height = 0
            }
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val filter_name: TextView = itemView.findViewById(R.id.filter_name)
            val checkBox: CheckBox = itemView.findViewById(R.id.filter_check_box)


        }
    }
}
