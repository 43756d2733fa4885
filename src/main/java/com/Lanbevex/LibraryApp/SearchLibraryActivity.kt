/*
 * Lets the user pick a library from a searchable list and returns the chosen LibraryItem to the
 * caller under "SELECTED_LIBRARY" with RESULT_OK. updateLibraryList loads the list either from the
 * Global.libaryList cache, if it has entries, or from the server through MessageHandler.
 * updateListWhenAddedLibrary then binds that list to the ListView and sets the click handler.
 * Typing in the search field swaps in a new LibraryAdapter over a filtered list and points
 * libraryListFiltered at it, so a clicked position indexes the list on screen. A failed fetch
 * closes the screen with RESULT_CANCELED.
 */
package com.Lanbevex.LibraryApp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.google.gson.Gson

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class SearchLibraryActivity : Activity() {
    /**
     * Full unfiltered list that search filters from; on the cache path it is the same object as
     * Global.libaryList, not a copy.
     */
    private var listLibraries = ArrayList<LibraryItem>()
    var libraryListFiltered = ArrayList<LibraryItem>()
    private lateinit var gson : Gson
    private lateinit var libraryAdapter: LibraryAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.window.setBackgroundDrawable(ColorDrawable(0))
            setContentView(R.layout.activity_search_library)
            gson = Gson()
            // This first adapter is never attached to the ListView; the list is only bound in
            // updateListWhenAddedLibrary or by the search watcher.
            libraryAdapter = LibraryAdapter(ArrayList())
            updateLibraryList()
            findViewById<EditText>(R.id.searchLibrary).setTextColor(Color.BLACK)

            findViewById<EditText>(R.id.searchLibrary).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int,
                    count: Int, after: Int
                ) {
                }

                // Both sides are lowercased and trimmed, so typing " Cen " keeps "Central Library"
                // and drops "Eastside", while a blank key restores the full list. A library with a
                // null Name makes !! throw here, and because this runs after onCreate returns, the
                // surrounding try does not catch it.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val key = s?.toString() ?: ""
                    // Case-insensitive substring match on the library name
                    libraryListFiltered =
                        if (key.isNotEmpty() && !key.isBlank() ) listLibraries.filter {
                            it.Name!!.lowercase(Locale.getDefault()).trim().contains(key.lowercase(Locale.getDefault())
                                .trim()) }  as ArrayList<LibraryItem>
                     else listLibraries
                    libraryAdapter = LibraryAdapter(libraryListFiltered)
                    findViewById<ListView>(R.id.lvLibraries).adapter = libraryAdapter
                }
            })
        }

        catch (e: Exception)
        {
            Timber.e(e.message.toString())
        }
}

    private fun updateLibraryList() {
        val libraryHandler = object : IMessage
        {
            override fun onError(msg: String?) {
                if (msg != null) {  Timber.e(msg)
                }
                // The cached list is only assigned before the activity closes; the caller still
                // gets RESULT_CANCELED with "result" set to "error".
                if (Global.libaryList.size > 0) {libraryListFiltered = Global.libaryList
                    findViewById<ProgressBar>(R.id.loading_libraries_status).visibility = View.GONE
                }
                val ret_intent = Intent()
                ret_intent.putExtra("result", "error")
                setResult(Activity.RESULT_CANCELED, ret_intent);
                finish();
            }

            override fun onResponse(data: JSONArray?) {
                // Each array element is parsed into a LibraryItem with Gson; a null array leaves
                // the list empty and nothing is bound to the ListView.
                listLibraries.clear()
                if (data != null) {
                    for (i in 0 until data.length()) {
                        listLibraries.add(gson.fromJson(data.getJSONObject(i).toString(), LibraryItem::class.java))
                    }
                    updateListWhenAddedLibrary()
                }
                libraryListFiltered = listLibraries
                // Storing the list as the global cache lets later openings skip the server call;
                // an empty result leaves the cache empty, so the next opening fetches again.
                Global.libaryList = listLibraries
                findViewById<ProgressBar>(R.id.loading_libraries_status).visibility = View.GONE
            }

            override fun onResponse(data: String?) {
            }

            override fun onResponse(data: JSONObject?) {
            }
        }
        val messageHandler = MessageHandler(libraryHandler, applicationContext)
        // Only fetch from the server when no cached library list exists
        if (Global.libaryList.size < 1) {
            findViewById<ProgressBar>(R.id.loading_libraries_status).visibility = View.VISIBLE
            messageHandler.getLibraries()
        }
        else {
            findViewById<ProgressBar>(R.id.loading_libraries_status).visibility = View.GONE
            libraryListFiltered = Global.libaryList
            listLibraries = Global.libaryList
            updateListWhenAddedLibrary()
        }
    }
    private fun updateListWhenAddedLibrary() {
        libraryAdapter = LibraryAdapter(listLibraries)
        findViewById<ListView>(R.id.lvLibraries).adapter = libraryAdapter
        libraryAdapter.notifyDataSetChanged()
        // The listener stays on the ListView when the search watcher swaps adapters, so it reads
        // libraryListFiltered at click time to match whatever list is shown; the result goes into
        // the incoming intent.
        findViewById<ListView>(R.id.lvLibraries).setOnItemClickListener { parent, view, position, id ->
            val retIntent = intent
            retIntent.putExtra("SELECTED_LIBRARY", libraryListFiltered[position])
            setResult(RESULT_OK, retIntent);
            finish();
        }
    }
    private class ViewHolder(view: View?) {
        val tvTitle: TextView

        init {
            // Keeps the row's title view so recycled rows skip the lookup; a null view makes !!
            // throw.
            tvTitle = view!!.findViewById(R.id.tvLibraryName)
        }
    }
    inner class LibraryAdapter(private var libraryList: ArrayList<LibraryItem>) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ViewHolder

            // A null convertView inflates a new row and stores its holder in the tag; a recycled
            // row reads the holder back from that tag.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.library, parent, false)
                holder = ViewHolder(view)
                view.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                view = convertView
            }
            holder.tvTitle.text = libraryList[position].Name

            return view
        }

        override fun getItem(position: Int): Any {
            return libraryList[position]
        }

        override fun getCount(): Int {
            return libraryList.size
        }

        /**
         * The id is just the position, so the same library gets a different id whenever the filter
         * changes the list.
         */
        override fun getItemId(id: Int): Long {
            return id.toLong()
        }
    }
}
