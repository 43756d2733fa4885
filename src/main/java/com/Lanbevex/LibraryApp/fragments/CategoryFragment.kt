/*
 * Shows a screen of book rows fetched from the server, each row a horizontal strip of book views,
 * plus a menu action that opens a dialog of every category. onCreateView starts loadProductGroups
 * only when the network is connected over Wi-Fi. The listener then fills productGroupList and
 * calls setCategories, which builds CategoryMainAdapter over that list, so the list must be filled
 * before the adapter is created. The menu action calls loadAllProductCategory once, and caches the
 * sorted allCatagoryList and its dialog for later taps. Tapping a row opens CategoryViewActivity,
 * and tapping a book opens BorrowActivity.
 */
package com.Lanbevex.LibraryApp.fragments

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.Lanbevex.LibraryApp.BorrowActivity
import com.Lanbevex.LibraryApp.CategoryViewActivity
import com.Lanbevex.LibraryApp.R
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
 * The views, the progress bar and sessionUtil are lateinit fields set in onCreateView, and every
 * loader and callback reads them, so none of them may run before that method.
 */
class CategoryFragment : Fragment() {

    private lateinit var connectionUtil: ConnectionUtil
    /**
     * Starts empty in onCreateView and is replaced by a new list on each non-empty group response;
     * CategoryMainAdapter reads whatever list this field holds when the adapter is built.
     */
    private var productGroupList: MutableList<ProductGroup>? = null
    /**
     * Empty means the categories have not been loaded yet; onOptionsItemSelected uses that to
     * choose between requesting them and reusing categtoryDialog.
     */
    private var allCatagoryList : ArrayList<CategoryModel> = arrayListOf()
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var sessionUtil : SessionUtil
    /**
     * Built once from allCatagoryList after the category response arrives, then shown again on
     * later menu taps without a new request.
     */
    private var categtoryDialog  : AlertDialog? = null
    private lateinit var progressBar  : ProgressBar

    /**
     * The groups are requested only when the network is connected and it is Wi-Fi; otherwise the
     * progress bar is hidden, a toast explains why, and the recycler gets no adapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_category, container, false)

        connectionUtil = ConnectionUtil(requireContext())
        productGroupList = ArrayList()
        recyclerView = view.findViewById(R.id.category_recycler)

        layoutManager = LinearLayoutManager(requireContext())

        recyclerView.layoutManager = layoutManager
        sessionUtil = SessionUtil(requireActivity())
        progressBar = view.findViewById(R.id.category_progress_bar)


        if(connectionUtil.isNetworkConnected && connectionUtil.checkWiFi()) {
            progressBar.visibility = View.VISIBLE
            loadProductGroups()
            setHasOptionsMenu(true)  // This line is and must added in the Fragment to make sure that options menu is added inside the fragment
            return view
        }

        progressBar.visibility = View.INVISIBLE
        // True means connected but not on Wi-Fi, which gets the not_wifi message; any other
        // failure of the check above means no connection.
        when (connectionUtil.isNetworkConnected && !connectionUtil.checkWiFi()) {
            true -> Utils.showToast(requireContext(), getString(R.string.not_wifi), Toast.LENGTH_SHORT)
            else -> Utils.showToast(requireContext(), getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
        }

        setHasOptionsMenu(true)  // This line is and must added in the Fragment to make sure that options menu is added inside the fragment
        return view
    }

    /**
     * The inflated menu holds the action_show_all_category item that onOptionsItemSelected
     * handles.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Get the product group
     */
    private fun loadProductGroups() {
        // Inside this object `context` is the fragment's property, read when the callback runs,
        // not the local declared further down.
        val listener = object : IMessage {
            override fun onResponse(response: JSONArray?) {

                // The user may have left the fragment before the answer arrived.
                context ?: return

                // A null or empty response skips parsing but still calls setCategories, so the
                // progress bar is hidden and an adapter over the current, possibly empty, list is
                // set.
                if (response != null && response.length() > 0) {

                    // A fresh list per response keeps groups from an earlier response out of the
                    // rows.
                    productGroupList = ArrayList()

                    for (i in 0 until response.length()) {
                        val jsonObject = response.getJSONObject(i)

                        // org.json throws if a group has no "Products" array, or below, no
                        // "GroupType" or "SubType" string.
                        val jsonArrProducts = jsonObject.getJSONArray("Products")

                        val fullProductList = ArrayList<ProductAbstract>()
                        for (j in 0 until jsonArrProducts.length()) {
                            val productJsonObj = jsonArrProducts.getJSONObject(j)
                            val product = Gson().fromJson(productJsonObj.toString(), ProductAbstract::class.java)
                            // Type "1" passes only with the ebookOnly flag and type "2" only with
                            // audioOnly, so with both flags set both types pass, and with neither
                            // set no product passes.
                            if (sessionUtil.ebookOnly() && product.getBookType() == "1") {
                                fullProductList.add(product)
                            }
                            if (sessionUtil.audioOnly() && product.getBookType() == "2") {
                                fullProductList.add(product)
                            }
                        }

                        // Groups whose products were all filtered out are dropped, so there can be
                        // fewer rows than groups in the response.
                        if (fullProductList.isNotEmpty()) {
                            val groupType = jsonObject.getString("GroupType")
                            val subType = jsonObject.getString("SubType")
                            // For "Novels", the title is the category_2 string and the id is 2;
                            // for "LibraryTopListAudio", the title joins the top-list and
                            // audiobooks strings and the id is 0.
                            val subTypeNiceName = translateTopTenCategories(subType)
                            val categoryId = getTopTenCategoryId(subType)

                            val productGroup = ProductGroup(fullProductList, groupType, subTypeNiceName, categoryId)
                            productGroupList!!.add(productGroup)
                        }
                    }
                }
                setCategories()
            }

            // The string and object forms of the response are not used by this request: a string
            // is only logged and an object is ignored.
            override fun onResponse(response: String) {
                Timber.d(response)
            }

            override fun onResponse(response: JSONObject?) {}

            // setCategories is not called on error, so the progress bar is hidden but the recycler
            // keeps no adapter.
            override fun onError(msg: String) {
                Timber.e(msg)
                context ?: return
                progressBar.visibility = View.INVISIBLE
                Utils.showToast(context, getString(R.string.Please_try_again), Toast.LENGTH_SHORT)
            }
        }

        // Returning here when the fragment is detached means no request is sent.
        val context = context ?: return

        val handler = MessageHandler(listener, context)
        // 2 when only audioOnly is set, 1 when only ebookOnly is set, and 0 when both or neither
        // are set.
        var bookFilter = 0

        if (sessionUtil.audioOnly() && !sessionUtil.ebookOnly()){
            bookFilter = 2
        }
        if (sessionUtil.ebookOnly() && !sessionUtil.audioOnly()) {
            bookFilter = 1
        }

        handler.getNewProductGroups(User.identity, 10, bookFilter)
    }

    /**
     * Fills allCatagoryList, sorts it and builds and shows the dialog; a null or empty response
     * leaves the list empty, so the next menu tap requests it again.
     */
    private fun loadAllProductCategory() {

        val listener = object : IMessage {
            override fun onResponse(response: JSONArray?) {

                // The user may have left the fragment before the answer arrived.
                context ?: return

                if (response != null && response.length() > 0) {

                    allCatagoryList = ArrayList()
                    for (i in 0 until response.length()) {
                        val jsonObject = response.getJSONObject(i)
                        val categoryItem = Gson().fromJson(jsonObject.toString(), CategoryModel::class.java)
                        // The name from the JSON is overwritten by the translated name for its
                        // CategoryId, so sorting and the dialog both use the translated text.
                        categoryItem.Name = translateCategoryItem(categoryItem.CategoryId)
                        allCatagoryList.add(categoryItem)
                    }
                    allCatagoryList = sortListOfCategories(allCatagoryList)
                    // The dialog is built from the same list that is stored in allCatagoryList, so
                    // the index the dialog reports matches an index into that field.
                    categtoryDialog = createCategoryList(allCatagoryList)
                    progressBar.visibility = View.GONE
                    categtoryDialog?.show()

                }
            }

            override fun onResponse(response: String) {
                Timber.d(response)
            }

            override fun onResponse(response: JSONObject?) {}

            override fun onError(msg: String) {
                Timber.e(msg)
                context ?: return
                progressBar.visibility = View.GONE
                Utils.showToast(context, getString(R.string.Please_try_again), Toast.LENGTH_SHORT)
            }
        }

        val context = context ?: return

        val handler = MessageHandler(listener, context)
        handler.getAllProductCategories(User.identity)
    }

    /**
     * The adapter is created here, after the group list is filled, because it captures the list
     * reference when it is constructed.
     */
    private fun setCategories() {

        val resId = R.anim.layout_animation_from_bottom
        val animation = AnimationUtils.loadLayoutAnimation(context, resId)
        recyclerView.layoutAnimation = animation
        // A new decoration is added on each call; MarginItemDecoration sets the gap above the
        // first row and below every row.
        recyclerView.addItemDecoration(MarginItemDecoration(resources.getDimension(R.dimen.default_padding).toInt()))
        recyclerView.adapter = CategoryMainAdapter()

        // Scheduling the layout animation after the adapter is set makes the rows slide in from
        // the bottom as they are first laid out.
        requireActivity().runOnUiThread {
            recyclerView.scheduleLayoutAnimation()
            progressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Checks only that a network is connected, not that it is Wi-Fi, and shows the lost-connection
     * toast when it returns false.
     */
    private fun checkNetWork(): Boolean {
        val connectionUtil = ConnectionUtil(requireContext())
        return if (connectionUtil.isNetworkConnected) {
            true
        } else {
            Utils.showToast(context, resources.getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
            false
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_show_all_category -> {
                // The first tap starts the request and shows the progress bar, and later taps
                // reuse the cached dialog.
                if(allCatagoryList.size == 0){
                    progressBar.visibility = View.VISIBLE
                    loadAllProductCategory()
                }else{
                    categtoryDialog?.show()
                }
            }
        }
        // Every item, handled or not, falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Build an AlertDialog that lists all E-media category
     * items
     */
    private fun createCategoryList(categoryList: ArrayList<CategoryModel>): AlertDialog {
        val builder = AlertDialog.Builder(requireContext())
        val categoryStringArray = ArrayList<String>()
        for (category in categoryList) {
            categoryStringArray.add(category.Name!!)
        }
        val selectCategory = resources.getString(R.string.menu_explore_books)
        builder.setTitle(selectCategory.uppercase())
            .setItems(categoryStringArray.toTypedArray()
            ) { dialog, which ->
                dialog.dismiss()
                val intent = Intent(context, CategoryViewActivity::class.java)
                // `which` is the tapped row, and it indexes allCatagoryList; this only works
                // because that field holds the same list the items were built from.
                intent.putExtra("category_type_item", allCatagoryList[which])
                startActivity(intent)
                activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
            }
        return builder.create()
    }

    /**
     * Receive a string from backend and translate it to a readable string
     */
    private fun translateTopTenCategories(categortName: String): String {

        return when (categortName) {
            "LibraryTopListAudio" -> getString(R.string.bookgroup_toplist) + " " + getString(R.string.audiobooks)
            "Novels" -> getString(R.string.category_2)
            "LibraryTopListEbooks" -> getString(R.string.bookgroup_toplist) + " " + getString(R.string.ebooks)
            "ForEmergentReaders" -> getString(R.string.category_51)
            "ChildrensBooks" -> getString(R.string.category_11)
            "CrimeAndMystery" -> getString(R.string.category_3)
            "Plays" -> getString(R.string.category_4)
            "MedicineAndHealth" -> getString(R.string.category_27)
            "Psychology" -> getString(R.string.category_29)
            "LibrarySelectedProducts" -> getString(R.string.bookgroup_library_promotes)
            "SocietyAndCulture" -> getString(R.string.category_31)
            "TravelAndHoliday" -> getString(R.string.category_34)
            "CookingFoodAndDrink" -> getString(R.string.category_45)
            else -> categortName // if we have not mapped the string to a nice name we show the incoming name
        }
    }

    /**
     * The ids match the category_N string numbers used for the same names in
     * translateTopTenCategories; top lists, promoted products and unknown names get 0.
     */
    private fun getTopTenCategoryId(categortName: String): Int {
        return when (categortName) {
            "Novels" -> 2
            "ForEmergentReaders" -> 51
            "ChildrensBooks" -> 11
            "CrimeAndMystery" -> 3
            "Plays" -> 4
            "MedicineAndHealth" -> 27
            "Psychology" -> 29
            "SocietyAndCulture" -> 31
            "TravelAndHoliday" -> 34
            "CookingFoodAndDrink" -> 45
            else -> 0
        }
    }

    /**
     * Translate a category id from backend to a readable string
     */
    private fun translateCategoryItem(categoryId: Int?): String {
        return when (categoryId) {
            1 -> getString(R.string.category_1)
            2 -> getString(R.string.category_2)
            3 -> getString(R.string.category_3)
            4 -> getString(R.string.category_4)
            5 -> getString(R.string.category_5)
            6 -> getString(R.string.category_6)
            7 -> getString(R.string.category_7)
            8 -> getString(R.string.category_8)
            9 -> getString(R.string.category_9)
            10 -> getString(R.string.category_10)
            11 -> getString(R.string.category_11)
            12 -> getString(R.string.category_12)
            13 -> getString(R.string.category_13)
            14 -> getString(R.string.category_14)
            15 -> getString(R.string.category_15)
            16 -> getString(R.string.category_16)
            17 -> getString(R.string.category_17)
            18 -> getString(R.string.category_18)
            19 -> getString(R.string.category_19)
            20 -> getString(R.string.category_20)
            21 -> getString(R.string.category_21)
            22 -> getString(R.string.category_22)
            23 -> getString(R.string.category_23)
            24 -> getString(R.string.category_24)
            25 -> getString(R.string.category_25)
            26 -> getString(R.string.category_26)
            27 -> getString(R.string.category_27)
            28 -> getString(R.string.category_28)
            29 -> getString(R.string.category_29)
            30 -> getString(R.string.category_30)
            31 -> getString(R.string.category_31)
            32 -> getString(R.string.category_32)
            33 -> getString(R.string.category_33)
            34 -> getString(R.string.category_34)
            35 -> getString(R.string.category_35)
            36 -> getString(R.string.category_36)
            37 -> getString(R.string.category_37)
            38 -> getString(R.string.category_38)
            39 -> getString(R.string.category_39)
            40 -> getString(R.string.category_40)
            41 -> getString(R.string.category_41)
            42 -> getString(R.string.category_42)
            43 -> getString(R.string.category_43)
            44 -> getString(R.string.category_44)
            45 -> getString(R.string.category_45)
            46 -> getString(R.string.category_46)
            47 -> getString(R.string.category_47)
            48 -> getString(R.string.category_48)
            49 -> getString(R.string.category_49)
            50 -> getString(R.string.category_50)
            51 -> getString(R.string.category_51)
            88 -> getString(R.string.category_88)
            89 -> getString(R.string.category_89)
            90 -> getString(R.string.category_90)
            91 -> getString(R.string.category_91)
            92 -> getString(R.string.category_92)
            93 -> getString(R.string.category_93)
            else -> "Category - $categoryId"
        }
    }

    /**
     * Sort by name, then move the first six entries to the end in a fixed order
     */
    private fun sortListOfCategories(unsortedList: ArrayList<CategoryModel>): ArrayList<CategoryModel>{
       // sortedBy keeps equal names in their incoming order and compares names as plain strings,
       // so upper and lower case sort apart.
       val sortedList = ArrayList(unsortedList.sortedBy { it.Name })
        sortedList.add(sortedList[0])
        sortedList.add(sortedList[3])
        sortedList.add(sortedList[4])
        sortedList.add(sortedList[5])
        sortedList.add(sortedList[1])
        sortedList.add(sortedList[2])
        // Removing index 0 six times drops the six original front entries, leaving only their
        // appended copies at the end.
        for (i in 0..5){
            sortedList.removeAt(0)
        }
        return sortedList
    }

    /**
     * Each row is one ProductGroup. The row's own views are reused by RecyclerView, but the book
     * views inside its strip are rebuilt on every bind.
     */
    inner class CategoryMainAdapter : RecyclerView.Adapter<CategoryMainAdapter.ViewHolder>() {

        /**
         * The reference is taken once at construction; a later reassignment of productGroupList is
         * not seen by this adapter.
         */
        private val categoryList: MutableList<ProductGroup>? = productGroupList

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val catTitle: TextView = itemView.findViewById(R.id.category_scroll_title)
            val catIcRight: ImageView = itemView.findViewById(R.id.category_scroll_right)
            val linearView: LinearLayout = itemView.findViewById(R.id.category_scroll_layout)
            val bottom_line : View = itemView.findViewById(R.id.bottom_line)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(
                context
            ).inflate(
                R.layout.category_horizontal_scroll,
                parent,
                false
            )
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return categoryList!!.size
        }

        /**
         * Position comes from holder.adapterPosition rather than pos. Regular category rows open
         * CategoryViewActivity for the group; top-list and promoted rows are not clickable.
         */
        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {

            val adapterPosition = holder.adapterPosition
            val productGroup = categoryList!![adapterPosition]
            holder.catTitle.text = productGroup.subType
            // One intent per bind carries the whole group and is shared by the three click
            // listeners below.
            val intent = Intent(context, CategoryViewActivity::class.java)
            intent.putExtra("product_group_item", productGroup)
            holder.itemView.contentDescription = productGroup.subType
            val greenCategory = ContextCompat.getColor(context!!, R.color.colorText)
            // Top lists and promoted products have no category page, so only other groups get the
            // arrow and the listeners that open one.
            if (productGroup.groupType != "LibraryTopListEbooks" && productGroup.groupType != "LibraryTopListAudio" && productGroup.groupType != "LibrarySelectedProducts") {

                when {
                    (adapterPosition % 2) == 0 -> {
                        holder.catTitle.setTextColor(greenCategory)
                        holder.bottom_line.setBackgroundColor(greenCategory)
                        holder.catIcRight.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.baseline_keyboard_arrow_right_24px))
                    }

                    else -> {
                        holder.catTitle.setTextColor(greenCategory)
                        holder.bottom_line.setBackgroundColor(greenCategory)
                        holder.catIcRight.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.baseline_keyboard_arrow_right_24px))
                    }
                }

                holder.catIcRight.visibility = View.VISIBLE
                // The row's clickable container is the grandparent of the strip; the cast throws
                // if the row layout nests them differently.
                val parent = holder.linearView.parent.parent as ConstraintLayout
                parent.setOnClickListener {

                    // The network is checked on each tap, not at bind time.
                    if(checkNetWork()) {
                        startActivity(intent)
                        activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }
                }
                holder.catTitle.setOnClickListener {
                    if(checkNetWork()) {
                        startActivity(intent)
                        activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }
                }

                holder.catIcRight.contentDescription = productGroup.subType
                holder.catIcRight.setOnClickListener {
                    if(checkNetWork()) {
                        startActivity(intent)
                        activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    }
                }
            } else{

                if (productGroup.groupType == "LibraryTopListEbooks" || productGroup.groupType == "LibrarySelectedProducts") {

                    holder.catTitle.setTextColor(greenCategory)
                    holder.bottom_line.setBackgroundColor(greenCategory)

                } else if (productGroup.groupType == "LibraryTopListAudio"){

                    holder.catTitle.setTextColor(greenCategory)
                    holder.bottom_line.setBackgroundColor(greenCategory)

                }

                // The empty listeners replace any listener a reused holder kept from a regular
                // category row, so a top-list row cannot open a category page.
                val parent = holder.linearView.parent.parent as ConstraintLayout
                parent.setOnClickListener {

                }
                holder.catTitle.setOnClickListener {

                }

                holder.catIcRight.setOnClickListener {

                }

                holder.catIcRight.visibility = View.INVISIBLE
            }

            // A holder whose strip already has children is being reused, so each book view
            // replaces the child at the same index instead of being appended after it; the
            // children left over past the last book are removed below.
            var isNew = true

            if (holder.linearView.childCount > 0) {
                isNew = false
            }

            // Products must be non-null for every group; an empty list leaves the loop without
            // adding views, and any old views are then removed below.
            for (j in 0 until productGroup.products!!.size) {
                val productAbstract = productGroup.products!![j]

                // The strip is passed only for layout parameters; the view is attached later by
                // addView at index j.
                val view =
                    LayoutInflater.from(context).inflate(R.layout.category_item, holder.linearView, false)

                val bookName = view.findViewById<TextView>(R.id.category_book_name)
                val bookAuthor = view.findViewById<TextView>(R.id.category_book_author)
                val bookImage = view.findViewById<ImageView>(R.id.category_book_image)
                val bookTypeIcon = view.findViewById<ImageView>(R.id.category_book_type)
                val bookTypeText = view.findViewById<TextView>(R.id.tvCategoryBookType)
                val bottomLine = view.findViewById<View>(R.id.bottom_line_inner_category)

                // The tag keeps the image URL with the view that Picasso loads into.
                bookImage.tag = productAbstract.ProductImageURL

                val title = productAbstract.Title

                // Title must be non-null. Titles of 26 or more characters keep their first 21
                // characters plus "...", so a 30-character title becomes 24 characters; a
                // 25-character title is shown whole.
                if (title!!.length > 25) {
                    bookName.text = title.slice(0..20) + "..."
                } else {
                    bookName.text = productAbstract.Title
                }

                val contributor = productAbstract.MainContributor

                // A missing contributor shows empty text; contributors are shortened by the same
                // 25/21 rule as titles.
                if (contributor != null) {
                    if (contributor.length > 25) {
                        bookAuthor.text = contributor.slice(0..20) + "..."
                    } else {
                        bookAuthor.text = productAbstract.MainContributor
                    }
                } else {
                    bookAuthor.text = ""
                }

                // The width parameter is appended to the stored image URL to request a sized
                // image.
                Picasso.with(context)
                    .load(productAbstract.ProductImageURL + "?width=400")
                    .into(bookImage)

                // Create a productSearch item to pass to the borrow activity
                val productSearch = ProductSearch()
                productSearch.ProductIdentifier = productAbstract.ProductID

                // Any type other than EBOOK is shown as an audiobook and sent as DocumentType 2.
                if (productAbstract.getBookType_2() == BookType.EBOOK) {
                    bookTypeIcon.setImageResource(R.drawable.ebook)
                    bookTypeText.text = getString(R.string.ebook)
                    bottomLine.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
                    productSearch.DocumentType = 1
                } else {
                    bookTypeIcon.setImageResource(R.drawable.music)
                    bookTypeText.text = getString(R.string.audiobook)
                    bottomLine.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.new_blue, null))
                    productSearch.DocumentType = 2
                }

                view.setOnClickListener {
                    // Same connectivity test as checkNetWork, written inline, with the same toast
                    // when it fails.
                    if (ConnectionUtil(context!!).isNetworkConnected) {
                        val borrowIntent = Intent(context, BorrowActivity::class.java)
                        borrowIntent.putExtra("product_item", productSearch)
                        startActivity(borrowIntent)
                        activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                    } else {
                        Utils.showToast(context, resources.getString(R.string.lost_data_connection_title), Toast.LENGTH_SHORT)
                    }
                }

                // Replace the existing child when the row is being reused
                if (!isNew && holder.linearView.getChildAt(j) != null) {
                    holder.linearView.removeViewAt(j)
                }
                // If a reused strip had 3 views and the group has 5, indexes 0 to 2 are replaced
                // and indexes 3 and 4 find no child, so those views are appended.
                holder.linearView.addView(view, j)
            }

            // Drop the book views a reused row kept from a larger group
            if (holder.linearView.childCount > productGroup.products!!.size) {
                // If a reused strip had 8 views and the group has 5, the 3 views starting at index
                // 5 are removed.
                holder.linearView.removeViews(productGroup.products!!.size, holder.linearView.childCount - productGroup.products!!.size)
            }
        }
    }

    /**
     * Rows get no side inset. The first row, at adapter position 0, gets spaceHeight above it, and
     * every row gets spaceHeight below it, so rows end up one spaceHeight apart.
     */
    inner class MarginItemDecoration constructor(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            with(outRect) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    top = spaceHeight
                }
                left = 0
                right = 0
                bottom = spaceHeight
            }
        }
    }
}
