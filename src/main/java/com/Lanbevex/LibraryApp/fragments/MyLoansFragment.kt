/*
 * Shows the user's loans in a swipe-to-refresh list, where each card carries a cover, the time
 * left, a return button for "License" loans and an offline switch. loadMyLoans fetches from the
 * server when the network is up and AppStatus.isMyLoansDirty is set, and otherwise falls back to
 * products stored by SessionUtil; both paths end in updateListWhenAddedProduct, which sorts,
 * caches and binds the list through MyLoansAdapter. Download work goes to DownloadDashService as
 * intents from sendDownloadCommand. Progress comes back as broadcasts to a receiver registered in
 * onAttach, which finds each row's Switch and dots by product id in downloadSwitches and
 * loadingdots. Those maps are refilled only as rows bind, so a broadcast changes only a row bound
 * since the last list update. Tapping a row opens EBookLoaderActivity for ebooks or AudioPlayer2
 * for other books.
 */
package com.Lanbevex.LibraryApp.fragments

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Lanbevex.LibraryApp.CustomViews.ToolDotProgress
import com.Lanbevex.LibraryApp.Helpers.Gdpr
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Bookmark
import com.Lanbevex.LibraryApp.entities.BookmarkType
import com.Lanbevex.LibraryApp.entities.LoanItem
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.AppMainActivity
import com.Lanbevex.LibraryApp.player.AudioPlayer2
import com.Lanbevex.LibraryApp.r2.reader.EBookLoaderActivity
import com.Lanbevex.LibraryApp.reader.db.BooksDatabase
import com.Lanbevex.LibraryApp.services.DownloadDashService
import com.Lanbevex.LibraryApp.services.IMessage
import com.Lanbevex.LibraryApp.services.MessageHandler
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.BookType
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.Lanbevex.LibraryApp.utils.Utils
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.gson.Gson
import com.microsoft.appcenter.analytics.Analytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.todkars.shimmer.ShimmerRecyclerView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

class MyLoansFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    internal lateinit var swipeRefresh: SwipeRefreshLayout
    internal lateinit var recyclerView: ShimmerRecyclerView
    /**
     * Set in onCreateView to the offline root plus "/ebooks"; onBindViewHolder looks for "<product
     * id>.lcpl" in it when deciding whether an ebook is pinned.
     */
    internal lateinit var ebookFolderPath: String
    internal lateinit var database: BooksDatabase
    internal lateinit var sessionUtil: SessionUtil
    /**
     * Switch of the latest tap handled by startDownloadItem; being lateinit, it can be read only
     * after a first tap.
     */
    internal lateinit var selectedSwitch: Switch
    private var progressBar: ProgressBar? = null
    internal lateinit var alertDialog: AlertDialog
    /**
     * progressView and progressText form the blocking overlay driven by showProgressBar and
     * hideProgressBar.
     */
    private var progressView: View? = null
    private lateinit var progressText: TextView
    /**
     * Products currently listed. populateView and getOfflineLoans replace it, and the receiver's
     * "downloading" branch looks a row's size up here by product id, logging instead when the id
     * is not present yet.
     */
    internal var listLoans: ArrayList<ProductItem> = arrayListOf()
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var connectionUtil: ConnectionUtil
    /**
     * True once the list came from SessionUtil's stored products rather than the server. Then
     * updateListWhenAddedProduct neither stores the list nor prunes the cover cache, and rows load
     * covers only from disk.
     */
    private var offlineMode = false
    /**
     * Cover cache folder under the offline root. A cover file is named after the last path segment
     * of coverImageSmallUrl, so a URL ending in "/covers/a1.jpg" is cached as "a1.jpg".
     */
    private var imageCacheDir: String = ""
    private var allProductList = arrayListOf<ProductItem>()
    /**
     * Product references whose MP3 audio can still be played offline, gathered on the first open
     * of this app version. Accepting the dialog from showAudioBookInfo clicks the switch stored
     * under each of them.
     */
    private var offlineMp3ProductList = arrayListOf<Int>()
    internal lateinit var workingDlg: AlertDialog.Builder
    /**
     * Adapter position of the ebook last opened, or -1; onResume rebinds that row once and resets
     * it.
     */
    private var clickedPos = -1
    private var mReceiver: BroadcastReceiver? = null
    private var mFilter: IntentFilter? = null
    /**
     * Row widgets keyed by product id, filled by onBindViewHolder only for loans that are not
     * outdated. updateSwitch and downloadNewDashFiles find rows here; updateListWhenAddedProduct
     * empties both maps before binding a new adapter, so an id is present only after its row has
     * been bound again.
     */
    private var downloadSwitches: HashMap<Int, Switch> = HashMap()
    private var loadingdots: HashMap<Int, ToolDotProgress> = HashMap()

    /**
     * showToast cancels this instance before replacing it, so a new message hides one still on
     * screen.
     */
    private lateinit var toast: Toast

    /**
     * Number of loans in the latest server response; populateView compares it with the count of
     * stored loans.
     */
    internal var maxLoans = 0


    /**
     * Order matters: recyclerView must be found before prepareRecyclerView configures it, and all
     * of these must be set before onCreateView loads loans.
     */
    private fun initVars(view: View) {
        sessionUtil = SessionUtil(requireActivity())
        connectionUtil = ConnectionUtil(requireContext())

        recyclerView = view.findViewById(R.id.my_loans_recycler)
        prepareRecyclerView()
        swipeRefresh = view.findViewById(R.id.my_loans_swipe)
        progressBar = view.findViewById(R.id.myloans_main_progress)
        progressText = view.findViewById(R.id.myloans_progress_text)
        progressView = view.findViewById(R.id.progressLayout)
        database = BooksDatabase(requireContext())
        toast = Toast(context)
        // Builds a new provider for the shared OfflineVars slot each time the view is created; the
        // !! throws if OfflineVars.mainContext has not been set.
        OfflineVars.exoDatabaseProvider = ExoDatabaseProvider(OfflineVars.mainContext!!)

    }

    private fun prepareRecyclerView() {
        // Margins come from the default_padding dimension, cut to whole pixels by toInt().
        val decoration = MarginItemDecoration(resources.getDimension(R.dimen.default_padding).toInt())
        recyclerView.addItemDecoration(decoration)
        layoutManager = LinearLayoutManager(requireContext())
        val controller = AnimationUtils.loadLayoutAnimation(
            requireContext(),
            R.anim.layout_animation_from_bottom
        )
        // Declares that item changes never change the RecyclerView's own size, so it can skip a
        // full layout pass for them.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutAnimation(controller)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        // This custom manager is the one the list uses; it differs from LinearLayoutManager only
        // in smooth scrolling.
        recyclerView.layoutManager = MyCustomLayoutManager(requireContext())
        // onScrolled runs for each scroll step and after layout changes, so the init command
        // reaches DownloadDashService many times, each as its own startService call.
        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                sendDownloadCommand("ACTION_INIT_DOWNLOADER_SERVICE")
            }
        })

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {// Inflate the layout for this fragment
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry on the
        // activity's back stack, so this list becomes the base screen.
        requireActivity().supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        // updateSwitch ignores download broadcasts unless this flag is set.
        AppStatus.isMyLoansForeGround = true
        ebookFolderPath = "${OfflineVars.offlineFilesRootPath}/ebooks"
        val view = inflater.inflate(R.layout.fragment_my_loans, container, false)
        initVars(view)
        imageCacheDir = OfflineVars.offlineFilesRootPath + "/myloansimg"
        val file = File("${imageCacheDir}_${sessionUtil.card}")
        if (file.exists() == false) {
            file.mkdirs()
        }
        swipeRefresh.setOnRefreshListener(this)
        swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
            ContextCompat.getColor(requireContext(), android.R.color.holo_green_dark),
            ContextCompat.getColor(requireContext(), android.R.color.holo_orange_dark),
            ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark)
        )


        // false means this is not a swipe refresh, so a server fetch shows the blocking progress
        // overlay.
        loadMyLoans(false)

        if (connectionUtil.isNetworkConnected) {
            // Sync bookmark which was created when loan were offline
            for (bookmarkToSync in sessionUtil.bookmarkUnSynced) {
                // Each unsynced bookmark is sent again; updateAutomaticBookmark stores it with a
                // true flag on success and a false one on error.
                updateAutomaticBookmark(
                    bookmarkToSync.start,
                    bookmarkToSync.productID.toString()
                )
            }
        }
        setHasOptionsMenu(false)
        val gdpr = Gdpr(requireContext(), sessionUtil.card)
        // Opens the terms screen when the terms for this card were never accepted or have changed
        // since.
        if (!gdpr.termsAccepted || gdpr.updatedTerms) {
            acceptTheTermsOfUse()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sent once the view exists, in addition to the sends on each scroll.
        sendDownloadCommand("ACTION_INIT_DOWNLOADER_SERVICE")
    }

    /**
     * Applies one download state to the row of productId: checked state and text are set, the
     * switch is re-enabled, and the working dots show only when showWorkProgress is true, since
     * null and false both leave them hidden. The progress overlay is hidden on every call, even
     * when the row is ignored because productId is 0 or less or the list is not in the foreground.
     */
    private fun updateSwitch(
        productId: Int,
        checked: Boolean,
        switchMsg: String,
        toastMsg: String? = null,
        showWorkProgress: Boolean? = null
    ) {
        hideProgressBar()
        if (productId > 0 && AppStatus.isMyLoansForeGround) {
            // Posted to the main thread because it touches views; a detached fragment has no
            // activity, and the update is dropped.
            activity?.runOnUiThread {
                try {
                    // A product whose row has not been bound since the last list update has no
                    // entry, so the safe calls skip it without effect.
                    val switchButton = downloadSwitches[productId]
                    switchButton?.isChecked = checked
                    switchButton?.text = switchMsg
                    switchButton?.isEnabled = true

                    val loadingDots = loadingdots[productId]
                    loadingDots?.visibility = View.INVISIBLE

                    if (showWorkProgress != null) {
                        when (showWorkProgress) {
                            true -> loadingDots?.visibility = View.VISIBLE
                            false -> loadingDots?.visibility = View.INVISIBLE
                        }
                    }

                    // Show the toast message, if any
                    if (toastMsg != null) {
                        showToast(toastMsg)
                    }
                } catch (e: Exception) {
                    Timber.e("Error updating download switch: %s", e.message)
                }
            }
        }
    }

    /**
     * Builds the receiver that turns download broadcasts into row updates. Each intent carries
     * "item_id" and a flag extra, and the checks run in a fixed order, so only the first flag
     * present counts: an intent with both "paused" and "finished" is treated as paused.
     */
    private fun registerSwitchUpdate() {
        mFilter = IntentFilter("com.axiell.biblio.services.myloans.updateui")
        mReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, data: Intent) {
                if (context != null) {
                    try {
                        // item_id is read through toString().toInt(), so it may arrive as an Int
                        // or as a numeric String.
                        if (data.hasExtra("deleted")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                false,
                                getString(R.string.make_available_offline),
                                getText(R.string.book_deleted).toString()
                            )
                            DismissDialogTimer(this@MyLoansFragment).start()
                        } else if (data.hasExtra("paused")) {
                            // A pause keeps the text sent in "value" as the switch label.
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                false,
                                data.getStringExtra("value")!!
                            )
                        } else if (data.hasExtra("finished")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                true,
                                getString(R.string.available_offline)
                            )
                        } else if (data.hasExtra("downloading")) {
                            try {
                                // first throws NoSuchElementException when the loan is not in
                                // listLoans yet; the inner catch turns that into a log line and no
                                // update.
                                val myLoan =
                                    listLoans.first { it.id == data.extras!!.get("item_id").toString().toInt() }

                                val str = getString(R.string.size_of)
                                val size = myLoan.bookLengthInMb
                                // The size_of format receives bookLengthInMb, and the result is
                                // appended to the progress text from "value", with the switch kept
                                // checked and the dots shown.
                                val sizeString = String.format(str, size)
                                updateSwitch(
                                    data.extras!!.get("item_id").toString().toInt(),
                                    true,
                                    data.getStringExtra("value")!! + sizeString,
                                    showWorkProgress = true
                                )
                            } catch (e: NoSuchElementException) {
                                Timber.d("Loan list is not updated yet")
                            }
                        } else if (data.hasExtra("failed")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                false,
                                getString(R.string.downloading_failed),
                                getString(R.string.error_downloading)
                            )
                        } else if (data.hasExtra("aborted")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                false,
                                getString(R.string.download_aborted),
                                getString(R.string.download_aborted)
                            )
                        } else if (data.hasExtra("removing")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                true,
                                getString(R.string.removing_downloaded),
                                showWorkProgress = true
                            )
                            // A removal also opens a cancelable message dialog; the builder and
                            // the dialog go into fields, replacing any earlier ones.
                            workingDlg = AlertDialog.Builder(requireContext())
                            val dialogView: View =
                                requireActivity().layoutInflater.inflate(R.layout.standard_message_dialog, null)
                            dialogView.findViewById<TextView>(R.id.dialog_message).setText(R.string.removing_downloaded_book)
                            workingDlg.setView(dialogView).setCancelable(true)
                            alertDialog = workingDlg.create()
                            alertDialog.show()

                        } else if (data.hasExtra("queued")) {
                            updateSwitch(
                                data.extras!!.get("item_id").toString().toInt(),
                                true,
                                getString(R.string.queued_for_downloading)
                            )
                        }
                    } catch (e: IllegalStateException) {
                        // getString, getText, requireContext and requireActivity throw
                        // IllegalStateException once the fragment is detached, which lands here.
                        Timber.e(e, "Fragment not attached to context")
                    }
                }
            }
        }
        // The receiver is registered on the activity. mFilter doubles as the "registered" flag:
        // onAttach registers only when it is null, and getExitTransition or onDetach unregisters
        // and clears it.
        requireActivity().registerReceiver(mReceiver, mFilter)
    }

    /**
     * Creates an automatic bookmark at position on the server and stores it locally either way:
     * the last Bookmark argument is true when the server answers with a JSON object and false on
     * error. JSONArray and String responses store nothing.
     */
    private fun updateAutomaticBookmark(position: String, productId: String) {
        MessageHandler(object : IMessage {
            override fun onResponse(response: JSONArray?) {

            }

            override fun onResponse(response: JSONObject?) {
                Timber.d(response.toString())
                sessionUtil.saveBookmark(
                    Bookmark(
                        User.identity,
                        productId,
                        BookmarkType.Automatic.value,
                        BookmarkType.Automatic.name,
                        position,
                        true
                    )
                )

            }

            override fun onResponse(response: String?) {
            }

            override fun onError(msg: String?) {
                sessionUtil.saveBookmark(
                    Bookmark(
                        User.identity,
                        productId,
                        BookmarkType.Automatic.value,
                        BookmarkType.Automatic.name,
                        position, false
                    )
                )
            }
        }, requireContext()).createBookmark(
            User.identity,
            productId,
            BookmarkType.Automatic.value,
            BookmarkType.Automatic.name, position
        )
    }

    /**
     * Keeps in imageCacheDir only files whose name equals the cover file name of some product in
     * productList; "a1.jpg" stays while a listed cover URL ends in "/a1.jpg". A product with a
     * null coverImageSmallUrl makes the !! throw.
     */
    private fun resetCache(productList: ArrayList<ProductItem>) {
        val dir = File(imageCacheDir)
        if (!dir.exists())
            dir.mkdirs()
        else {
            // walkTopDown also yields the folder itself first; its name matches no cover, so
            // delete is tried on it and succeeds only when it is empty, which is why the folder is
            // recreated below.
            for (file in dir.walkTopDown()) {
                val doesExist =
                    productList.any {
                        file.name == it.coverImageSmallUrl!!.substring(
                            it.coverImageSmallUrl!!.lastIndexOf(
                                "/"
                            ) + 1
                        )
                    }
                if (!doesExist) {
                    file.delete()
                }
            }
            if (!dir.exists())
                dir.mkdirs()
        }
    }

    /**
     * Shows the shimmer, then fetches from the server only when the network is up and
     * AppStatus.isMyLoansDirty is set; otherwise, and on a server error, the list comes from
     * getOfflineLoans. refresh is true for a swipe refresh, whose own indicator replaces the
     * progress overlay.
     */
    internal fun loadMyLoans(refresh: Boolean) {
        recyclerView.showShimmer()
        AppStatus.isMyLoansForeGround = true
        if (connectionUtil.isNetworkConnected && AppStatus.isMyLoansDirty) {
            offlineMode = false
            val myloansHandler = object : IMessage {
                override fun onResponse(response: String?) {

                }

                override fun onResponse(response: JSONArray?) {

                    // Each array element is parsed into a LoanItem by Gson from its JSON text.
                    val list: ArrayList<LoanItem> = arrayListOf()
                    if (response != null) {

                        if (response.length() > 0) {
                            for (i in 0 until response.length()) {
                                val row: JSONObject = response.getJSONObject(i)
                                val loansItem: LoanItem =
                                    Gson().fromJson(row.toString(), LoanItem::class.java)
                                list.add(loansItem)
                            }
                            // Only on the first open of this app version: loans whose MP3 audio
                            // can still be played offline are collected, and if any exist the user
                            // is offered new downloads and the old MP3 folders are removed in the
                            // background.
                            if (sessionUtil.isFirstTimeOpenThisVersion) {
                                var hasOfflineMp3 = false
                                for (item in list) {
                                    if (Utils.isPlayingOfflinePossible(
                                            context!!.applicationInfo.dataDir,
                                            item.ProductReference
                                        )
                                    ) {
                                        // The reference comes from the loan, and
                                        // downloadNewDashFiles later looks the switch up by this
                                        // same number.
                                        offlineMp3ProductList.add(item.ProductReference)
                                        hasOfflineMp3 = true
                                    }
                                }
                                if (hasOfflineMp3) {
                                    showAudioBookInfo()
                                    removeOldMp3Files(list)
                                }
                            }
                            // checkAndClearFiles runs its cleanup at most once a day; populateView
                            // then decides whether stored products can be reused.
                            checkAndClearFiles(list)
                            populateView(list)
                        } else {
                            // An empty array means no loans, so the user is sent to the explore
                            // screen.
                            redirectToCategories()
                        }
                        // Cleared only when a non-null array arrived, so a null response leaves
                        // the next load fetching again.
                        AppStatus.isMyLoansDirty = false
                    }
                    // Runs on every array response, including null, binding whatever listLoans
                    // holds at this point.
                    updateListWhenAddedProduct()
                    // Saving the version name ends the first-open state; removeOldMp3Files has
                    // already captured the flag before this line.
                    sessionUtil.saveVersionName()
                }

                override fun onResponse(response: JSONObject?) {

                }

                // Falls back to stored loans only while attached to an activity; otherwise the
                // error is dropped.
                override fun onError(msg: String?) {
                    if (activity != null) {
                        val params = HashMap<String, String>().put("Message", msg.toString())
                        Analytics.trackEvent("LoadMyLoansError")
                        getOfflineLoans()
                        Timber.e(msg)
                    }
                }
            }
            if (refresh == false) {
                showProgressBar(getString(R.string.fetching_loans))
            }
            // Without a context no request is sent.
            context?.let {
                MessageHandler(myloansHandler, it).getLoans(
                    User.identity,
                    !sessionUtil.showOutdatedLoans()
                )
            }
        } else {
            getOfflineLoans()
        }

    }

    /**
     * A swipe marks the list dirty, so loadMyLoans goes to the server whenever the network is up.
     */
    override fun onRefresh() {
        AppStatus.isMyLoansDirty = true
        loadMyLoans(true)
    }

    /**
     * Serves the list from SessionUtil's stored products. Any stored item with less than one day
     * left marks the list dirty, so the next online load fetches fresh data. With no stored items
     * the user is sent to the explore screen, yet the current listLoans is still rebound below.
     */
    private fun getOfflineLoans() {
        if (isAdded == false) {
            redirectToCategories()
        }
        val items = sessionUtil.myLoanProductItems

        if (items != null) {
            for (item in items) {
                if (item.daysLeft < 1) {
                    AppStatus.isMyLoansDirty = true
                }
            }
            offlineMode = true
            listLoans = items
        } else {
            redirectToCategories()
        }

        val activity = requireActivity()
        // Rebinding touches views, so it runs on the main thread.
        activity.runOnUiThread {
            updateListWhenAddedProduct()
        }
        swipeRefresh.isRefreshing = false
        hideProgressBar()
    }

    /**
     * Decides whether stored products still match the server's loans. Reuse needs stored loans of
     * the same count, every stored LoanReference still present, and not the first open of this
     * version. Stored [A, B] against new [B, A] reuses; against [A, C], B is missing, so the loans
     * are saved and each product is requested again.
     */
    private fun populateView(loanItem: List<LoanItem>) {
        listLoans = arrayListOf()
        maxLoans = loanItem.size
        val offlineLoans = sessionUtil.loans
        var firstTimeOpen = sessionUtil.isFirstTimeOpenThisVersion
        var loanHasChanged = true
        // A different count, or no stored loans, keeps loanHasChanged true.
        if (offlineLoans != null && offlineLoans.size == maxLoans) {
            for (offline in offlineLoans) {
                if (!loanItem.any { it.LoanReference == offline.LoanReference }) {
                    firstTimeOpen = true
                }
            }
            loanHasChanged = firstTimeOpen
        }
        val productItems = sessionUtil.myLoanProductItems
        if (!loanHasChanged && productItems != null) {
            // Reused products skip all per-loan requests and are rebound at once.
            listLoans = productItems
            swipeRefresh.isRefreshing = false
            hideProgressBar()
            updateListWhenAddedProduct()
        } else {
            // The cast needs the caller to pass an ArrayList, as loadMyLoans does.
            sessionUtil.saveLoans(loanItem as ArrayList<LoanItem>)
            for (loan in loanItem) {
                // This is one product request per loan. Each response goes to its own
                // GetLoansHandler.
                getProduct(loan.ProductReference.toString(), loan)
            }
        }
        // productItems was read before any new request, so this sends the ids of the previously
        // stored list.
        clearExpiredLoanFromDownloadCache(productItems)

    }

    /**
     * Sends ACTION_CLEAR_EXPIRED_LOANS with the ids of stored products whose bookType contains
     * "Audiobook", joined by ";" into the Uri extra; ids 12 and 40 give "12;40". A null list sends
     * an empty string.
     */
    private fun clearExpiredLoanFromDownloadCache(productItems: ArrayList<ProductItem>?) {
        val ids: ArrayList<Int> = arrayListOf()
        productItems?.forEach { productItem ->
            if (productItem.bookType!!.contains("Audiobook")) ids.add(
                productItem.id!!
            )
        }
        sendDownloadCommand("ACTION_CLEAR_EXPIRED_LOANS", ids.joinToString(";"))
    }

    /**
     * Requests one product; the response goes to a GetLoansHandler built with this loan and this
     * fragment. Nothing is sent without a context.
     */
    private fun getProduct(prodId: String, loan: LoanItem) {

        val handler = GetLoansHandler(loan, this)
        context?.let {
            MessageHandler(handler, it).getProduct(
                User.identity,
                prodId
            )
        }
    }

    /**
     * Rebinds from listLoans: a sorted copy is built with ThenByTitleComparator wrapping
     * DaysLeftDescendingComparator, and when online the cover cache is pruned to this list and the
     * list is stored in SessionUtil. Each call creates a new MyLoansAdapter and empty row maps, so
     * broadcasts reach a row only after it binds again.
     */
    internal fun updateListWhenAddedProduct() {
        val list = ArrayList(listLoans
            .sortedWith(ThenByTitleComparator(DaysLeftDescendingComparator())))

        if (!offlineMode) {
            resetCache(list)
            // Stored for getOfflineLoans and for the reuse check in populateView.
            sessionUtil.setMyLoanProductItems(list)
        }
        downloadSwitches = HashMap()
        loadingdots = HashMap()

        allProductList = list
        // With a view cache as large as the list, rows that scroll away keep their views without
        // rebinding. The Switch stored in downloadSwitches therefore stays the one that row shows.
        recyclerView.setItemViewCacheSize(list.size)
        recyclerView.hideShimmer()
        recyclerView.adapter = MyLoansAdapter(list)
        recyclerView.adapter!!.notifyDataSetChanged()
        AppStatus.isMyLoansForeGround = true
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until hideProgressBar clears it;
     * updateSwitch clears it on every download broadcast as well.
     */
    internal fun showProgressBar(message: String) {
        activity?.runOnUiThread {
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            progressView?.visibility = View.VISIBLE
            progressText.text = message
        }
    }

    internal fun hideProgressBar() {
        activity?.runOnUiThread {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            progressText.text = ""
            progressView?.visibility = View.GONE
        }
    }

    /**
     * Stops the service whose intent is kept in OfflineVars.playerService.
     */
    internal fun stopNotificationService() {
        requireContext().stopService(OfflineVars.playerService)
    }

    /**
     * Asks before returning a loan. License loans get Yes and No; any other type gets only Cancel.
     * Both buttons share one listener, which passes the pressed button code to ReturnBookRunnable
     * on the main thread.
     */
    private fun returnBook(item: ProductItem) {
        val dialogClickListener =
            DialogInterface.OnClickListener { dialog, which ->
                requireActivity().runOnUiThread(ReturnBookRunnable(which, this, item, dialog))
            }
        val builder = AlertDialog.Builder(requireContext())

        if (item.orderType == "License") {
            builder.setMessage(R.string.return_License_loan_Msg)
                .setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(resources.getString(R.string.no), dialogClickListener)
                .setCancelable(false)
                .show()
        } else {
            builder.setMessage(R.string.return_Access_loan_Msg)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .setCancelable(false)
                .show()
        }
    }

    private fun acceptTheTermsOfUse() {
        val intent = Intent(activity, ConfirmTermsOfUse::class.java)
        startActivity(intent)
    }

    /**
     * Handles a tap on a row's offline switch. A Switch toggles before its click listener runs, so
     * isChecked is the state the user asked for. Audiobooks: off asks to delete or pause, on
     * starts a download when Wi-Fi is up and space allows. Ebooks: off asks to delete, and on is
     * reverted at once.
     */
    private fun startDownloadItem(item: ProductItem, v: View) {
        val clickedSwitch = v as Switch
        selectedSwitch = clickedSwitch
        if (item.bookTypeEnum == BookType.AUDIO) {
            // Disabled while the choice is handled; the branches that open a dialog leave it
            // disabled here.
            selectedSwitch.isEnabled = false
            // #### START / STOP DOWNLOADING OF BOOKS ####
            if (!clickedSwitch.isChecked) {
                // Delete downloaded item
                val dialogClickListener =
                    DialogInterface.OnClickListener { dialog, which ->
                        requireActivity().runOnUiThread(
                            DownloadActionRunnable(which, this, item, clickedSwitch, dialog)
                        )
                    }

                // Ask for deleting the book or pause the downloading depending on the offline state.
                if (!OfflineVars.dashDownloads.containsKey(User.identity.cardId + "/" + item.id!!)) {
                    // An entry under "<cardId>/<product id>" in OfflineVars.dashDownloads selects
                    // the delete-or-pause dialog; without one the plain delete confirmation is
                    // shown.
                    showDialog(
                        R.string.delete_book_message,
                        R.string.yes,
                        R.string.no,
                        dialogClickListener
                    )
                } else {
                    showDialog(
                        R.string.pause_downloading_dialog,
                        R.string.delete,
                        R.string.pause,
                        dialogClickListener
                    )
                }
            } else {
                // Get downloading
                if (ConnectionUtil(requireContext()).isNetworkConnected && ConnectionUtil(requireContext()).checkWiFi()) {
                    // Check storage
                    if (!Utils.isEnoughAvailableSpace(item.bookLengthInMb)) {
                        // Short on space for bookLengthInMb: the user is asked,
                        // AddDownloadRunnable receives the pressed button, and this method returns
                        // with the switch still disabled.
                        showDialog(R.string.not_enough_space, R.string.yes, R.string.cancel,
                            DialogInterface.OnClickListener { dialog, which ->
                                requireActivity().runOnUiThread(
                                    AddDownloadRunnable(which, this, item, clickedSwitch, dialog)
                                )
                            }
                        )

                        return
                    }
                    // The waiting text shows until the service reports; the command carries the
                    // dash stream URL and the product id.
                    selectedSwitch.text = getText(R.string.waiting_for_downloading)
                    recyclerView.isEnabled = false
                    sendDownloadCommand("ACTION_ADD_DOWNLOAD", item.dashStream, item.id)
                    selectedSwitch.isEnabled = true
                } else {
                    // Reached when the network is down or Wi-Fi is off; a failing Wi-Fi check
                    // gives the Wi-Fi message, otherwise the lost-connection message.
                    if (!ConnectionUtil(requireContext()).checkWiFi()) {
                        val txt = resources.getString(
                            R.string.not_wifi
                        )
                        showToast(txt)
                    } else {
                        val txt = resources.getString(
                            R.string.lost_data_connection_title
                        )
                        showToast(txt)
                    }
                    // Turned back off because no download was started.
                    clickedSwitch.isChecked = false
                    selectedSwitch.isEnabled = true
                }
            }
        } else {
            // Ebooks
            if (!clickedSwitch.isChecked) {
                val dialogClickListener =

                    DialogInterface.OnClickListener { dialog, which ->
                        requireActivity().runOnUiThread(
                            DeleteBookRunnable(which, this, item, clickedSwitch, dialog)
                        )
                    }
                showDialog(
                    R.string.delete_book_message,
                    R.string.yes,
                    R.string.no,
                    dialogClickListener
                )
            } else {
                // Turning an ebook on from its switch is undone immediately; only removal goes
                // through the switch.
                clickedSwitch.isChecked = !clickedSwitch.isChecked
            }
        }
    }

    /**
     * Sends one command intent to DownloadDashService. Uri and productId are added only when
     * given, and userId carries the card id every time. The service is started through
     * OfflineVars.mainContext, so nothing is sent when that is null, and any exception is logged
     * rather than thrown.
     */
    internal fun sendDownloadCommand(action: String, uri: String? = null, productId: Int? = null) {
        try {
            val intent = Intent(OfflineVars.mainContext, DownloadDashService::class.java)
            intent.action = action
            uri?.let { intent.putExtra("Uri", it) }
            productId?.let { intent.putExtra("productId", it) }
            intent.putExtra("userId", User.identity.cardId)
            OfflineVars.mainContext?.let {
                it.startService(intent)
            }
        } catch (e: Exception) {
            Timber.e(e, "Failed starting service")
        }
    }

    private fun removeOldMp3Files(loanList: ArrayList<LoanItem>) {
        // This runs off the main thread. Any directory under the offline root whose name parses as
        // an audio loan's productReference is deleted recursively. For example, a directory named
        // "123" goes for productReference 123.
        // The flag is read before the thread starts: the caller saves the new version name right
        // after this returns.
        val firstTimeOpen = sessionUtil.isFirstTimeOpenThisVersion
        thread(start = true) {
           if (firstTimeOpen) {
               for (item in loanList) {
                   if (item.getBookType() == BookType.AUDIO) {
                       // The whole offline tree is walked once for every audio loan in the list.
                       for (file in File(OfflineVars.offlineFilesRootPath).walk()) {
                           if (file.isDirectory) {
                               val productReference = file.nameWithoutExtension.toIntOrNull()
                               if (productReference != null && productReference == item.ProductReference)
                                   Utils.deleteRecursive(file)
                           }
                       }
                   }
               }
           }
        }
    }

    /**
     * Runs the cleanup in a background thread at most once per calendar day, keyed by the date as
     * "yyyy-MM-dd" in the default time zone; once that date is recorded, later calls the same day
     * return at once.
     */
    private fun checkAndClearFiles(loanList: ArrayList<LoanItem>) {
        val c = Calendar.getInstance()
        val date = SimpleDateFormat("yyyy-MM-dd").format(c.time).toString()
        Timber.d("Date : $date")
        val offlineFilesChecked =
            sessionUtil.isOfflineFilesCheckedToday(date)
        if (!offlineFilesChecked) {
            // The date is recorded before the cover folders are scanned, so a failure in that scan
            // does not bring a rerun the same day; any exception ends the thread silently.
            thread(start = true) {
                try {
                    //Check bookmarks database
                    sessionUtil.cleanBookmarks(loanList)

                    //Check & delete old documents
                    sessionUtil.deleteEbookandStatusDocs(loanList, database)

                    //update last check date
                    sessionUtil.updateOfflineCheck(date)

                    // Clean image cache
                    for (img in File(OfflineVars.offlineFilesRootPath).walk()) {
                        if (img.isDirectory && img.nameWithoutExtension.contains("myloansimg") && img.nameWithoutExtension.toIntOrNull() != null) {
                            val doesExist =
                                loanList.firstOrNull { it.ProductReference.toString() == img.nameWithoutExtension }
                            if (doesExist == null) {
                                Utils.deleteRecursive(img)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Cleanup failures are ignored.
                }
            }
        }
    }

    /**
     * Shows the no-loans toast and, while added, switches the host to the explore books entry by
     * passing that menu label to AppMainActivity.onClick. The host is cast to AppMainActivity.
     */
    private fun redirectToCategories() {
        requireActivity().runOnUiThread {
            val infoStr = getString(R.string.no_loans_found)
            showToast(infoStr)
        }
        if (isAdded) {
            try {
                swipeRefresh.isRefreshing = false
                hideProgressBar()
                val activity = (context as AppMainActivity)
                activity.onClick(getString(R.string.menu_explore_books))
            } catch (e: IllegalStateException) {
                Timber.e(e)
            }

        }
    }


    fun showToast(message: String) {
        try {
            toast.cancel()
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast.show()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * Registers the download receiver before super.onAttach, only when mFilter shows none is
     * registered yet.
     */
    override fun onAttach(context: Context) {
        AppStatus.isMyLoansAttached = true
        if(mFilter == null) registerSwitchUpdate()
        super.onAttach(context)
    }

    /**
     * Leaving the list unregisters the receiver here and clears isMyLoansAttached; the mFilter
     * check keeps a second call from unregistering twice.
     */
    override fun getExitTransition(): Any? {

        if (mFilter != null) {
            activity?.unregisterReceiver(mReceiver)
            mFilter = null
        }
        AppStatus.isMyLoansAttached = false
        return super.getExitTransition()
    }

    override fun onDetach() {
        // Removed or destroyed without an exit transition, the receiver registered in onAttach
        // goes here.
        if (mFilter != null) {
            activity?.unregisterReceiver(mReceiver)
            mFilter = null
        }
        super.onDetach()
    }

    /**
     * Rebinds the row of the ebook last opened so its offline switch reflects whether the book is
     * now pinned.
     */
    override fun onResume() {

        if (clickedPos != -1) {
            recyclerView.adapter!!.notifyItemChanged(clickedPos)
            clickedPos = -1
        }
        super.onResume()
    }

    /**
     * Puts spaceHeight on the left, right and bottom of every row and above the first row only, so
     * each gap between rows is one spaceHeight. With 16 px, the first row has 16 above it and
     * every row 16 below.
     */
    class MarginItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            with(outRect) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    top = spaceHeight
                }
                left = spaceHeight
                right = spaceHeight
                bottom = spaceHeight
            }
        }
    }

    /**
     * Binds ProductItem rows. As an inner class it reads the fragment's fields, such as
     * offlineMode, imageCacheDir and the row maps, and calls back into startDownloadItem,
     * returnBook and openEbook.
     */
    inner class MyLoansAdapter(private val productList: ArrayList<ProductItem>) :
        RecyclerView.Adapter<MyLoansAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.myloans_card, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount() = productList.size

        /**
         * Fills one card. Rows with daysLeft of 0 or more get the time left, click handlers and
         * map entries; outdated ones turn grey. Switch visibility is set in stages, from
         * singleMp3, then dashStream, then for ebooks the pinned check, and the last stage that
         * applies wins.
         */
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val item = productList[position]
            if (item.orderType == "License") {
                viewHolder.btnReturnBook.setImageResource(R.drawable.group_227)
                viewHolder.btnReturnBook.visibility = View.VISIBLE
            } else
                viewHolder.btnReturnBook.visibility = View.GONE

            // Every row carries its ProductItem as "loan_item" for AudioPlayer2; navigate starts
            // it only for books that are not ebooks.
            val intent = Intent(context, AudioPlayer2::class.java).apply {
                putExtra(
                    "loan_item",
                    item
                )
            }
            if (item.singleMp3 == null) {
                viewHolder.downloadOfflineSwitch.visibility = View.INVISIBLE
            }
            viewHolder.downloadOfflineSwitch.text = getString(R.string.make_available_offline)

            // daysLeft of -1 or less marks an outdated loan. Such rows turn grey, get no click
            // handlers, and are not added to downloadSwitches. For example, -3 shows "Outdated 3 days
            // ago".
            if (productList[position].daysLeft > -1) {
                // With 0 days left the text counts hours: hoursLeft 5 gives "5 " plus
                // remaining_hours, and hoursLeft 1 uses the singular. If that throws, "0 " plus
                // remaining_day is shown.
                if (productList[position].daysLeft == 0) {
                    try {
                        if (item.hoursLeft == 1) {
                            viewHolder.tvTimeLeftOnLoan.text =
                                item.hoursLeft.toString() + " " + getString(R.string.remaining_hour)
                        } else {
                            viewHolder.tvTimeLeftOnLoan.text = item.hoursLeft.toString() + " " +
                                    getString(R.string.remaining_hours)
                        }
                    } catch (e: Exception) {
                        viewHolder.tvTimeLeftOnLoan.text = item.daysLeft.toString() + " " +
                                getString(R.string.remaining_day)
                    }

                } else if (item.daysLeft == 1) {
                    viewHolder.tvTimeLeftOnLoan.text =
                        item.daysLeft.toString() + " " + getString(R.string.remaining_day)
                } else {
                    viewHolder.tvTimeLeftOnLoan.text =
                        item.daysLeft.toString() + " " + getString(R.string.remaining_days)
                }
                viewHolder.downloadOfflineSwitch.setOnClickListener { v ->
                    startDownloadItem(
                        item,
                        v
                    )
                }
                viewHolder.btnReturnBook.setOnClickListener {
                    // Checked again although the button is hidden for other types.
                    if (item.orderType == "License")
                        returnBook(item)
                }
                // Title and card both open the book through navigate.
                viewHolder.tvTitle.setOnClickListener {
                    navigate(
                        this@MyLoansFragment,
                        viewHolder,
                        this,
                        position,
                        intent
                    )
                }
                viewHolder.card.setOnClickListener {
                    navigate(
                        this@MyLoansFragment,
                        viewHolder,
                        this,
                        position,
                        intent
                    )
                }
                // Stored under the product id so broadcasts and downloadNewDashFiles can find this
                // row.
                downloadSwitches[item.id!!] = viewHolder.downloadOfflineSwitch
                loadingdots[item.id!!] = viewHolder.workInProgress
            } else {
                viewHolder.card.setCardBackgroundColor(
                    ColorStateList.valueOf(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.grey,
                            null
                        )
                    )
                )
                viewHolder.rel_Layout.setBackgroundColor(
                    ResourcesCompat.getColor(
                        resources,
                        R.color.grey,
                        null
                    )
                )
                viewHolder.downloadOfflineSwitch.visibility = View.GONE
                viewHolder.tvTimeLeftOnLoan.text =
                    "Outdated " + ((productList[position].daysLeft) * -1).toString() + " days ago"
            }

            // This assignment comes after the earlier visibility settings and replaces them, but
            // an outdated loan's switch stays hidden. For ebooks, the branch below decides again.
            if (item.dashStream == null) {
                viewHolder.downloadOfflineSwitch.visibility = View.INVISIBLE
            } else if (productList[position].daysLeft > -1) {
                viewHolder.downloadOfflineSwitch.visibility = View.VISIBLE
            }
            viewHolder.tvTitle.text = item.title
            viewHolder.workInProgress.visibility = View.INVISIBLE

            // Lets a long title scroll inside its TextView.
            viewHolder.tvTitle.movementMethod = ScrollingMovementMethod()
            viewHolder.tvAuthor.text = resources.getString(R.string.by) + " " + item.author
            // The bound position is kept as the tag so the Picasso callback in ViewHolder can find
            // the item once the image arrives.
            viewHolder.tvCover.tag = position
            // bookTypeEnum!! throws for a null type; anything other than EBOOK is styled as an
            // audiobook.
            if (productList[position].bookTypeEnum!! == BookType.EBOOK) {
                var isPinnedEbook = false
                try {

                    // Spoken description for accessibility services.
                    viewHolder.card.contentDescription =
                        item.title + " " + getString(R.string.ebook) + "  " + getString(
                            R.string.by
                        ) + " " + item.author + " " + item.daysLeft + " " + getString(
                            R.string.remaining_day
                        )
                    // An ebook counts as pinned only when all of these exist: the .lcpl file named
                    // by product id, a stored ebook id, a matching database row, and the file at
                    // that row's url.
                    val lcplFile = "$ebookFolderPath/${item.id}.lcpl"
                    if (File(lcplFile).exists()) {
                        val bookId = sessionUtil.getEBookID(item.id.toString())
                        if (bookId != "") {
                            // database.books.has returns the matching rows; only the first row's
                            // url is checked on disk.
                            val existingBook = database.books.has(bookId)
                            if (existingBook != null && existingBook.isNotEmpty()) {
                                val bookFile = "${existingBook[0].url}"
                                if (File(bookFile).exists()) isPinnedEbook = true
                            }
                        }
                    }
                    if (isPinnedEbook) {
                        try {
                            viewHolder.downloadOfflineSwitch.isChecked = true
                            viewHolder.downloadOfflineSwitch.text =
                                getString(R.string.available_offline)
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }

                // An ebook's switch shows only when pinned, replacing the dashStream decision
                // above.
                if (!isPinnedEbook) {
                    viewHolder.downloadOfflineSwitch.visibility = View.INVISIBLE
                } else if (item.daysLeft > -1) {
                    viewHolder.downloadOfflineSwitch.visibility = View.VISIBLE
                }

                viewHolder.bookType.setImageResource(R.drawable.ebook)
                viewHolder.bookType.contentDescription = getString(R.string.ebooks)
                // An outdated loan keeps the grey set above.
                if (item.daysLeft > -1) {
                    viewHolder.card.setCardBackgroundColor(
                        ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.colorPrimary_50,
                                null
                            )
                        )
                    )
                    viewHolder.rel_Layout.setBackgroundColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorPrimary_50,
                            null
                        )
                    )
                }
            } else {
                viewHolder.bookType.setImageResource(R.drawable.music)
                viewHolder.bookType.contentDescription = getString(R.string.audiobooks)
                viewHolder.card.contentDescription =
                    item.title + " " + getString(R.string.audiobook)
                // An outdated loan keeps the grey set above.
                if (item.daysLeft > -1) {
                    viewHolder.card.setCardBackgroundColor(
                        ColorStateList.valueOf(
                            ResourcesCompat.getColor(
                                resources,
                                R.color.skyblue,
                                null
                            )
                        )
                    )
                    viewHolder.rel_Layout.setBackgroundColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.skyblue,
                            null
                        )
                    )
                    viewHolder.rel_Layout.setBackgroundColor(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.skyblue,
                            null
                        )
                    )
                }
            }

            // runOnUiThread runs this at once when already on the main thread, as onBindViewHolder
            // is.
            activity?.runOnUiThread {

                // Same file name rule as resetCache: the text after the last "/", so a URL without
                // "/" keeps its whole text because lastIndexOf gives -1 and the substring starts
                // at 0.
                val filename = item.coverImageSmallUrl!!.substring(
                    item.coverImageSmallUrl!!.lastIndexOf("/") + 1
                )
                var file: File = File(imageCacheDir, filename)

                // Online, a cached cover file is decoded from disk, or else Picasso loads the URL
                // with "?width=400" into the ViewHolder, whose onBitmapLoaded saves it. Offline,
                // only the disk is read; a missing file decodes to null and the image is cleared.
                if (!offlineMode) {
                    if (file.exists()) {
                        val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                        viewHolder.tvCover.setImageBitmap(myBitmap)
                    } else
                        Picasso.with(context).load(item.coverImageSmallUrl + "?width=400")
                            .placeholder(R.drawable.noimage).into(viewHolder)

                } else {
                    val myBitmap = BitmapFactory.decodeFile(file.absolutePath)
                    viewHolder.tvCover.setImageBitmap(myBitmap)
                }

            }
        }

        /**
         * Opens a book unless the device is offline and the row's switch is off, in which case a
         * toast explains the lost connection. Ebooks go through openEbook; other books start
         * AudioPlayer2 only while AppStatus.isPlayerStarted is false, and the flag is set before
         * starting so a second tap cannot open a second player.
         */
        private fun navigate(
            fragment: MyLoansFragment,
            viewHolder: ViewHolder,
            myLoansAdapter: MyLoansAdapter,
            position: Int,
            intent: Intent
        ) {
            if (!fragment.connectionUtil.isNetworkConnected && !viewHolder.downloadOfflineSwitch.isChecked) {
                fragment.showToast(fragment.getString(R.string.lost_data_connection_message))
            } else {
                fragment.showProgressBar(fragment.getString(R.string.please_wait))
                if (myLoansAdapter.productList[position].bookTypeEnum == BookType.EBOOK) {
                    fragment.openEbook(position, myLoansAdapter.productList)
                } else {
                    if (!AppStatus.isPlayerStarted) {
                        AppStatus.isPlayerStarted = true

                        fragment.startActivity(intent)

                        fragment.activity?.overridePendingTransition(
                            R.anim.right_in,
                            R.anim.left_out
                        )
                    }
                }
                fragment.hideProgressBar()
            }
        }

        /**
         * Holds the card's views and also serves as Picasso's Target for the cover.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), Target {
            val tvTitle: TextView = itemView.findViewById(R.id.myloans_item_title)
            val tvAuthor: TextView = itemView.findViewById(R.id.myloans_item_author)
            val tvCover: ImageView = itemView.findViewById(R.id.myloans_item_image)
            val workInProgress: ToolDotProgress = itemView.findViewById(R.id.work_in_progress_dots)
            val tvTimeLeftOnLoan: TextView = itemView.findViewById(R.id.myloans_remaining_time)
            val downloadOfflineSwitch: Switch = itemView.findViewById(R.id.myloans_avail_offline)
            val bookType: ImageView = itemView.findViewById(R.id.myloans_book_type_image)
            var card: CardView = itemView.findViewById(R.id.my_loans_card)
            var rel_Layout: RelativeLayout = itemView.findViewById(R.id.my_loans_rel_layout)
            var btnReturnBook: ImageButton = itemView.findViewById(R.id.btnReturnLoan)

            /**
             * Finds the item through the position tag, shows the bitmap and saves it as JPEG at
             * quality 50 under the cover file name in imageCacheDir, where the next bind finds it.
             * If the stream never opens, out stays null and close throws NullPointerException,
             * which the inner catch logs.
             */
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                val pos = tvCover.tag.toString().toInt()
                val item = productList[pos]
                tvCover.setImageBitmap(bitmap)
                val filename = item.coverImageSmallUrl!!.substring(
                    item.coverImageSmallUrl!!.lastIndexOf("/") + 1
                )

                val myDir = File(imageCacheDir)
                val file = File(myDir, filename)
                var out: FileOutputStream? = null

                try {
                    out = FileOutputStream(file)
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 50, out)


                } catch (e: IOException) {
                    e.printStackTrace()

                } finally {
                    try {
                        out!!.close()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {

            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

            }
        }

    }

    /**
     * Remembers the position for onResume, then starts EBookLoaderActivity with the product's
     * hlsStream as "fulfillmentUrl" and its id as the string "productId".
     */
    private fun openEbook(position: Int, productList: ArrayList<ProductItem>) {
        clickedPos = position
        val intent = Intent(context, EBookLoaderActivity::class.java).apply {
            putExtra("fulfillmentUrl", productList[position].hlsStream)
            putExtra("productId", productList[position].id.toString())
        }

        activity?.runOnUiThread {
            startActivity(intent)
            activity?.overridePendingTransition(R.anim.right_in, R.anim.left_out)
        }

    }


    /**
     * smoothScrollToPosition hands the target position to a MyCustomSmoothScroller built with this
     * manager and the stored context.
     */
    inner class MyCustomLayoutManager(context: Context) : LinearLayoutManager(context) {
        private val mContext: Context

        init {
            mContext = context
        }

        override fun smoothScrollToPosition(
            recyclerView: RecyclerView?,
            state: RecyclerView.State?,
            position: Int
        ) {
            val scroller = MyCustomSmoothScroller(this, mContext)
            scroller.targetPosition = position
            startSmoothScroll(scroller)

        }

        val MILLISECONDS_PER_INCH = 50f
    }


    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(message: String, value: String)
    }

    /**
     * performClick toggles each stored switch on and runs its click listener, which is
     * startDownloadItem; references without a bound switch are skipped.
     */
    private fun downloadNewDashFiles() {
        offlineMp3ProductList.forEach { productReference ->
            downloadSwitches[productReference]?.performClick()
        }
    }

    /**
     * Asks whether to fetch the new downloads: Yes runs downloadNewDashFiles, No only closes.
     * Without an activity nothing is shown.
     */
    private fun showAudioBookInfo() {
        var alertDialogBox: AlertDialog? = null
        val dialogView: View =
            requireActivity().layoutInflater.inflate(R.layout.standard_message_dialog, null)
        dialogView.findViewById<TextView>(R.id.dialog_message).setText(R.string.open_audiobook_info)
        activity?.let {
            val builder = AlertDialog.Builder(it).setView(dialogView)
            builder.setPositiveButton(R.string.yes) { dialog, _ ->
                downloadNewDashFiles()
                dialog?.dismiss()
            }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog?.dismiss()
                }
                .setOnDismissListener {
                }
            alertDialogBox = builder.create()
        }
        alertDialogBox?.show()
    }

    /**
     * Shows a message dialog with the given texts. Both buttons share listener, which tells them
     * apart by the button code it receives. Without an activity nothing is shown.
     */
    private fun showDialog(
        msgResId: Int,
        yesBtnResId: Int,
        noBtnResId: Int,
        listener: DialogInterface.OnClickListener
    ) {

        var alertDialogBox: AlertDialog? = null
        val dialogView: View =
            requireActivity().layoutInflater.inflate(R.layout.standard_message_dialog, null)
        dialogView.findViewById<TextView>(R.id.dialog_message).setText(msgResId)
        activity?.let {
            val builder = AlertDialog.Builder(it).setView(dialogView)
            builder.setPositiveButton(yesBtnResId, listener)
                    .setNegativeButton(noBtnResId, listener)
                    .setOnDismissListener {
                    }
            alertDialogBox = builder.create()
        }
        alertDialogBox?.show()
    }

}
