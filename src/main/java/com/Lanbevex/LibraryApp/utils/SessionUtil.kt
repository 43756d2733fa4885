/*
 * Keeps the logged-in session and per-user data in several SharedPreferences files, and is the one
 * place the rest of the app reads and writes them. Login writes the library details, card and PIN
 * to the main file and creates a settings file for that card. Later reads of settings and
 * bookmarks find their files by the card number with every "/" removed. Loans, product items,
 * bookmarks and license status documents are stored as Gson JSON strings. The cleanup methods drop
 * bookmark, e-book and status entries whose product is missing from a given loan list.
 */
package com.Lanbevex.LibraryApp.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.entities.Bookmark
import com.Lanbevex.LibraryApp.entities.BookmarkItem
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.LibraryItem
import com.Lanbevex.LibraryApp.entities.LoanItem
import com.Lanbevex.LibraryApp.entities.ProductItem
import com.Lanbevex.LibraryApp.reader.db.Book
import com.Lanbevex.LibraryApp.reader.db.BooksDatabase
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import org.readium.r2.lcp.license.model.StatusDocument
import timber.log.Timber
import java.io.File
import java.net.URISyntaxException

/**
 * Use this class in order to save and edit data in SharePreferences
 *
 */
class SessionUtil(context: Context) {


    // Shared Preferences
    var context : Context = context
    /**
     * Names of the fixed preference files; PREF_NAME below is the main session file that holds
     * login data, e-book ids and status documents.
     */
    private val myLoansPrefs = "myLoansPrefs"
    private val metricsPrefs = "MetricsPrefs"
    private val gdprPrefs = "GdprPrefs"

    private val PREF_NAME = "BiblioSuperKey"
    private val LIB_NAME = "LIBRARY_NAME"
    private val LIB_SITE = "LIBRARY_SITE_URL"
    private val LIB_MAIL = "LIBRARY_SUPPORT_MAIL"
    private val LIB_PHONE = "LIBRARY_SUPPORT_PHONE"
    private val LIB_DESC = "LIBRARY_INFO"
    private val LIB_ID = "LIBRARY_REFERENCE"

    private val CARD= "CARD_NO"
    private val PIN_CODE = "PIN_CODE"
    private val IS_LOGGEDIN = "LOGGED_IN"
    private val FILE_CHECK_DATE = "LastCheckOffFiles"
    /**
     * Key for the last stored app version name, read by isFirstTimeOpenThisVersion and written by
     * saveVersionName.
     */
    private val LATEST_VERSION = ""

    /**
     * Key in the main file for the saved LoanItem set, so logout clears it along with the login
     * data.
     */
    private val myLoansKey = "my_loans_key"

    /**
     * Keys in the metrics file; the shown code sets the sent flags to true but has no call that
     * resets them.
     */
    private val uniqueInstallationId = "UniqueInstallationId"
    private val appStartedMetricsSentKey = "AppStartedMetricsSent"
    private val userLoggedInMetricsSentKey = "UserLoggedInMetricsSent"

    /**
     * Key inside the per-card GDPR file that holds the consented GDPR version.
     */
    private val latestUserGdprConsent = "LatestUserGdprConsent"

    var sharePrefs: SharedPreferences
    private var loansPrefs: SharedPreferences
    private var installationMetrics: SharedPreferences
    /**
     * Opened lazily and reassigned on every settings read, so it always follows the card currently
     * stored.
     */
    private var settingsPrefs: SharedPreferences? = null
    /**
     * Starts on GdprPrefs, but the GDPR methods reassign it to a per-card file, so after those
     * calls it no longer points at GdprPrefs.
     */
    private var gdpr: SharedPreferences

    // Editors for the Shared preference files
    var editor: SharedPreferences.Editor
    var metricsEditor:  SharedPreferences.Editor
    var gdprEditor:  SharedPreferences.Editor

    init {
        this.sharePrefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        this.loansPrefs = context.getSharedPreferences(myLoansPrefs, MODE_PRIVATE)
        this.installationMetrics = context.getSharedPreferences(metricsPrefs, MODE_PRIVATE)
        this.gdpr = context.getSharedPreferences(gdprPrefs, MODE_PRIVATE)

        // Each editor is created once and reused. An Editor collects changes until commit or
        // apply, so a value put but not written by one method is written by the next commit on the
        // same editor from any other method.
        this.editor = sharePrefs.edit()
        this.metricsEditor = installationMetrics.edit()
        this.gdprEditor = gdpr.edit()
    }

    /**
     * Saving the user info in Session
     * @param card : Card number
     * @param pinCode : Pin code
     */
    fun createLogin(library: LibraryItem, card: String, pinCode: String) {
        // Storing library and card in pref
        editor.putString(LIB_NAME, library.Name)
        editor.putString(LIB_ID, library.LibraryReference)
        editor.putString(LIB_SITE, library.SiteURL)
        editor.putString(LIB_MAIL, library.SupportEmail)
        editor.putString(LIB_PHONE, library.SupportPhone)
        editor.putString(LIB_DESC, library.InfoText)
        editor.putString(CARD, card)
        editor.putString(PIN_CODE, pinCode)
        // Storing  login value as TRUE
        editor.putBoolean(IS_LOGGEDIN, true)
        // Resets the check date so isOfflineFilesCheckedToday returns false until
        // updateOfflineCheck stores a date again.
        editor.putString(FILE_CHECK_DATE, "")
        // commit changes
        editor.commit()

        // Builds the settings file from the raw card passed in; createSettings strips the slashes
        // itself.
        createSettings(card)
    }

    fun saveUniqueMetricsId(uniqueId: String) {
        metricsEditor.putString(uniqueInstallationId, uniqueId).commit()
    }

    /**
     * Empty string when no id has been saved yet.
     */
    val uniqueMetricId: String? get() {
       return installationMetrics.getString(uniqueInstallationId, "")
    }

    fun saveAppStartedMetricsSent() {
        metricsEditor.putBoolean(appStartedMetricsSentKey, true).commit()
    }

    /**
     * False until saveAppStartedMetricsSent runs; getBoolean never yields null despite the
     * nullable type.
     */
    val appStartedMetricsSent: Boolean? get() {
        return installationMetrics.getBoolean(appStartedMetricsSentKey, false)
    }

    fun saveUserLoggedInMetricsSent() {
        metricsEditor.putBoolean(userLoggedInMetricsSentKey, true).commit()
    }

    val userLoggedInMetricsSent: Boolean? get() {
        return installationMetrics.getBoolean(userLoggedInMetricsSentKey, false)
    }

    fun saveUserGdprConsent(card: String) {
        // The file name uses the raw card, slashes included, unlike the settings and bookmark
        // files, which use the stripped card.
        gdpr = context.getSharedPreferences("GDPRPref"+card, MODE_PRIVATE)
        // Records the current Constants.GDPR_VERSION so callers can compare it with what
        // getUserGdprConsent returns.
        gdpr.edit().putInt(latestUserGdprConsent, Constants.GDPR_VERSION).commit()
    }

    fun getUserGdprConsent(card: String): Int? {
        gdpr = context.getSharedPreferences("GDPRPref"+card, MODE_PRIVATE)
        // Returns 0 when this card has never given consent.
        return gdpr.getInt(latestUserGdprConsent, 0)
    }

    /**
     * Checking if the offline files have been checked today
     * @param today : date of the day
     */
    fun isOfflineFilesCheckedToday(today: String): Boolean {
        val lastCheckDate = sharePrefs.getString(FILE_CHECK_DATE, "")
        // True only when a stored date exists and matches exactly; after login the stored value is
        // reset, so this returns false.
        if (lastCheckDate != "" && lastCheckDate == today) {
            return true
        }
        return false
    }

    /**
     * Saving the checking date
     * @param today : date of the day
     */
    fun updateOfflineCheck(today: String) {
        // Uses the shared editor, so any other pending changes on it are committed too.
        editor.putString(FILE_CHECK_DATE, today).commit()
    }

    /**
     * Checking if this app version is opened for the first time
     */
    val isFirstTimeOpenThisVersion: Boolean get() {
        try {
            val versionName: String? = sharePrefs.getString(LATEST_VERSION, "")
            val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            // Example: stored "2.1" and installed "2.2" give true; nothing is stored until
            // saveVersionName runs, so the first launch also gives true.
            if (versionName == "" || versionName != packageInfo.versionName) {
                return true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // If the package lookup fails, this reports false.
            Timber.e(e)
        }
        return false
    }

    /**
     * Saving the current app version name
     */
    fun saveVersionName() {
        try {
            val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            // The version key survives logout, because logout writes it after clearing.
            editor.putString(LATEST_VERSION, packageInfo.versionName).commit()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * save default settings
     */
    private fun createSettings(card: String) {
        // Every "/" is removed, so card "12/34" opens "SettingsPref1234", the same name the
        // settings getters build from the card property.
        settingsPrefs = if (card.contains("/")){
            context.getSharedPreferences("SettingsPref"+ card.replace("/", ""), MODE_PRIVATE)
        } else {
            context.getSharedPreferences("SettingsPref" + card, MODE_PRIVATE)
        }

        // Defaults are written only when the file lacks the hasSettings flag, so a user's changes
        // survive logging in again with the same card.
        if (settingsPrefs!!.getBoolean("hasSettings", false).not()) {
            val editor = settingsPrefs!!.edit()
            val resources = context.resources
            // All values are stored as strings; the getters turn them into booleans with
            // toBoolean.
            editor.putString(resources.getString(R.string.pref_jump_fwd), "30")
            editor.putString(resources.getString(R.string.pref_push_notification), "true")
            editor.putString(resources.getString(R.string.audiobooks), "true")
            editor.putString(resources.getString(R.string.ebooks), "true")
            editor.putString(resources.getString(R.string.pref_outdated_loans), "false")
            editor.putString(resources.getString(R.string.pref_wifi_only), "false")
            editor.putString(resources.getString(R.string.pref_search_titles_only), "false")
            editor.putBoolean("hasSettings", true)
            editor.commit()
        }
    }


    /**
     * Clear session details
     */
    fun logout() {
        // Editor.clear is applied before any puts in the same commit, so the commit in
        // saveVersionName empties the main file and then writes only the version name. The loans,
        // metrics, settings and bookmark files are left as they are.
        editor.clear() // Clearing all user data from Shared Preferences
        saveVersionName()
    }

    /**
     * When not logged in, returns a LibraryItem whose fields were not set here.
     */
    val library: LibraryItem get() {
        val library = LibraryItem()
        if (sharePrefs.getBoolean(IS_LOGGEDIN, false)) {
            library.InfoText = sharePrefs.getString(LIB_DESC, "")
            library.Name = sharePrefs.getString(LIB_NAME, "")
            library.LibraryReference = sharePrefs.getString(LIB_ID, "")
            library.SiteURL = sharePrefs.getString(LIB_SITE, "")
            library.SupportEmail = sharePrefs.getString(LIB_MAIL, "")
            library.SupportPhone = sharePrefs.getString(LIB_PHONE, "")
        }

        return library
    }

    fun isLogged(): Boolean {
        return sharePrefs.getBoolean(IS_LOGGEDIN, false)
    }

    /**
     * Slashes are removed, and an empty string is returned when no card is stored. The result
     * names the settings and bookmark files and keys the product-item set in the loans file.
     */
    val card: String? get() {
        val cardNumber =  sharePrefs.getString(CARD, "")
        cardNumber?.let {
            return if (it.contains("/")) {
                it.replace("/", "")
            } else {
                it
            }
        }
        return ""
    }

    /**
     * The card exactly as entered at login, slashes included.
     */
    val cardAsitIs: String? get() {
        return sharePrefs.getString(CARD, "")
    }

    val pin: String? get() {
        return sharePrefs.getString(PIN_CODE, "")
    }

    fun wifiOnly(): Boolean {
        // The file name is rebuilt from card on every call, so it follows whoever is logged in
        // now.
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val wifiOnly: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.pref_wifi_only),
            "false"
        )
        // toBoolean gives true only for "true", ignoring case; any other text gives false.
        return wifiOnly!!.toBoolean()
    }

    fun audioOnly(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val audioOnly: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.audiobooks),
            "true"
        )
        return audioOnly!!.toBoolean()
    }

    fun ebookOnly(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val ebookOnly: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.ebooks),
            "true"
        )
        return ebookOnly!!.toBoolean()
    }

    /**
     * Returned as text such as "30"; callers parse it.
     */
    val jumpSeconds: String get() {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val jumpSeconds: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.pref_jump_fwd),
            "30"
        )
        return jumpSeconds!!
    }

    fun showOutdatedLoans(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val showOutdatedLoans: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.pref_outdated_loans),
            "false"
        )
        return showOutdatedLoans!!.toBoolean()
    }

    fun searchTitlesOnly(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val searchTitlesOnly: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.pref_search_titles_only),
            "false"
        )
        return searchTitlesOnly!!.toBoolean()
    }

    /**
     * createSettings does not write this key, so it reads "false" unless some other code stores
     * it.
     */
    fun showBetaFeatures(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        val showBetaFeatures: String? = settingsPrefs!!.getString(
            "showBetaFeatures",
            "false"
        )

        // Side effect: sets both Global beta flags to match the setting every time this is called.
        if(showBetaFeatures!!.toBoolean())
        {
            Global.showHighlight = true
            Global.showSearch = true
        }
        else
        {
            Global.showHighlight = false
            Global.showSearch = false
        }
        return settingsPrefs!!.getString("showBetaFeatures", "false")!!.toBoolean()
    }

    fun enablePushNotification(): Boolean {
        settingsPrefs = context.getSharedPreferences("SettingsPref"+ card, MODE_PRIVATE)
        // This default of "false" applies only when the key is missing, because createSettings
        // stores "true" at login.
        val enablePushNotification: String? = settingsPrefs!!.getString(
            context.resources.getString(R.string.pref_push_notification),
            "false"
        )
        return enablePushNotification!!.toBoolean()
    }


    /**
     * Save the myLoan to share preferences
     */
    fun setMyLoanProductItems(productItems: ArrayList<ProductItem>) {

        // The loans file holds one string set per stripped card number.
        val card = card
        val loansEditor = loansPrefs.edit()
        // Removes any old set before writing the new one.
        if (loansPrefs.contains(card)) {
            loansEditor.remove(card).apply()
            loansEditor.commit()
        }
        val mStringList = ArrayList<String>()
        for (count in productItems.indices) {
            mStringList.add(Gson().toJson(productItems[count], ProductItem::class.java))
        }

        // toMutableSet drops items whose JSON is identical, and string sets keep no order, so the
        // getter may return items in a different order.
        val set: MutableSet<String> = mStringList.toMutableSet()
        loansEditor.putStringSet(card, set)
        loansEditor.commit()

    }

    /**
     * Removing a product from the Share preferences of the loans
     * @param product: product to remove
     */
    fun removeMyLoanProductItem(product: ProductItem) {

        // Needs at least one saved item: the getter returns null for an empty set, and the !! then
        // throws.
        val productList = myLoanProductItems!!
        var i = 0
        for (item in productList) {
            // Removes only the first item with a matching id, then saves the whole remaining list
            // again.
            if (item.id == product.id) {
                productList.removeAt(i)
                break
            }
            i++
        }
        setMyLoanProductItems( productList)
    }

    /**
     * Getting the saved loans from share preferences
     */
    val myLoanProductItems: ArrayList<ProductItem>? get() {

        val cardNumber = card
        // Returns null, not an empty list, when nothing is stored for this card.
        var mylist: ArrayList<ProductItem>? = ArrayList()
        val set: Set<String> = loansPrefs.getStringSet(cardNumber, emptySet())!!
        if (set.isNotEmpty() && set.size > 0) {
            for (s in set) {
                mylist!!.add(Gson().fromJson(s, ProductItem::class.java))
            }
        } else {
            mylist = null
        }
        return mylist
    }

    /**
     * Stored under one key in the main file, not per card, and cleared by logout.
     */
    fun saveLoans(loanList: ArrayList<LoanItem>) {

        val mStringList = ArrayList<String>()
        for (count in loanList.indices) {
            mStringList.add(Gson().toJson(loanList[count], LoanItem::class.java))
        }

        val set: MutableSet<String> = mStringList.toMutableSet()
        // The old set is removed and committed before the new set is written.
        if (sharePrefs.contains(myLoansKey)) {
            editor.remove(myLoansKey).commit()
        }
        editor.putStringSet(myLoansKey, set).commit()

    }

    val loans: ArrayList<LoanItem>? get() {
        var mylist: ArrayList<LoanItem>? = ArrayList()
        // As with product items, an empty or missing set gives null.
        val set: Set<String> = sharePrefs.getStringSet(myLoansKey, emptySet())!!
        if (set.isNotEmpty()) {
            for (s in set) {
                mylist!!.add(Gson().fromJson(s, LoanItem::class.java))
            }
        } else {
            mylist = null
        }
        return mylist
    }


    fun saveBookmark(bookmark: Bookmark)
    {
        // One entry per product id, holding the whole Bookmark as JSON; saving again overwrites
        // it.
        val sharedPrefs = context.getSharedPreferences("bookmarkPref" + card, MODE_PRIVATE)
        sharedPrefs.edit().apply {
            putString(bookmark.productID, Gson().toJson(bookmark, Bookmark::class.java))
            // apply writes in the background, unlike the commit calls used for the main file.
            apply()
        }

        Timber.d("Saved bookmark locally %s", bookmark.start)
    }

    fun deleteBookmark(productID: String)
    {
        val sharedPrefs = context!!.getSharedPreferences("bookmarkPref"+card, MODE_PRIVATE)
        if(sharedPrefs!!.contains(productID)) {
            sharedPrefs!!.edit().apply {
                remove(productID)
                apply()
            }
        }

        Timber.d("Deleted bookmark locally for: %s", productID)
    }

    fun getBookmark(productID: String): String
    {
        val sharedPrefs = context!!.getSharedPreferences("bookmarkPref"+card, MODE_PRIVATE)
        // "0" is returned when the product has no bookmark.
        var time = "0"

        if(sharedPrefs!!.contains(productID)) {
            // The default JSON is used only if the stored value is null; the contains check means
            // an entry exists.
            val bookmarkJson = sharedPrefs!!.getString(productID, "{\"start\":\"0\"}")
            val bookmark: Bookmark = Gson().fromJson(bookmarkJson, Bookmark::class.java)


            time = bookmark.start
            Timber.d("Got bookmark locally for: %s", productID)
        }

        return time;
    }

    fun saveOtherBookmarks(bookmark: BookmarkItem, productID: String)
    {

        // A separate file from bookmarkPref. Each product's value is a JSON object that maps a
        // BookmarkID to that BookmarkItem's own JSON, stored as a nested string.
        val sharedPrefs = context!!.getSharedPreferences("bookmarkOtherspref"+card, MODE_PRIVATE)
        var jsonObject: JSONObject
        var jsonObjectString: String ?= ""
        if(sharedPrefs!!.contains(productID)) {
            jsonObjectString = sharedPrefs!!.getString(productID, "")
        }
        if(jsonObjectString != null && !jsonObjectString!!.isEmpty())
        {

            jsonObject = JSONObject(jsonObjectString)
            // Saving a bookmark whose BookmarkID is already present replaces the earlier entry.
            jsonObject.put(bookmark.BookmarkID.toString(), Gson().toJson(bookmark, BookmarkItem::class.java))
            sharedPrefs!!.edit().putString(productID, jsonObject.toString()).apply()
        }
        else
        {
            jsonObject = JSONObject()
            jsonObject.put(bookmark.BookmarkID.toString(), Gson().toJson(bookmark, BookmarkItem::class.java))
            sharedPrefs!!.edit().putString(productID, jsonObject.toString()).apply()
        }

        Timber.d("Saved other bookmarks locally for: %s", productID)

    }

    @Throws(JSONException::class)
    fun getOtherBookmarks(productID: String): JSONObject
    {
        val sharedPrefs = context!!.getSharedPreferences("bookmarkOtherspref"+card, MODE_PRIVATE)
        // Returns an empty object when nothing is stored; a JSONException is thrown if the stored
        // text is not valid JSON.
        var jsonObject = JSONObject()
        if(sharedPrefs!!.contains(productID)) {
            val mText = sharedPrefs!!.getString(productID, "")
            if (mText != null && !mText.isEmpty()) {
                jsonObject = JSONObject(mText)
            }
        }

        Timber.d("getOtherBookmarks: %s", productID)

        return jsonObject
    }

    fun deleteOtherBookmark(productID: String, bookmarkId: String){

        val sharedPrefs = context!!.getSharedPreferences("bookmarkOtherspref"+card, MODE_PRIVATE)
        if (sharedPrefs!!.contains(productID)){
            val mText = sharedPrefs!!.getString(productID, "")
            if (mText != null && !mText.isEmpty()) {
                var jsonObject = JSONObject(mText)
                jsonObject.remove(bookmarkId)
                // When the last bookmark is removed, the product key is dropped, so contains and
                // getOtherBookmarks treat it as empty.
                if(jsonObject!!.length() > 0)
                {
                    sharedPrefs!!.edit().putString(productID, jsonObject!!.toString()).apply()
                }
                else
                {
                    sharedPrefs!!.edit().remove(productID).apply()
                }
            }
        }
    }

    fun cleanOtherBookmarks(productID: String){

        val sharedPrefs = context!!.getSharedPreferences("bookmarkOtherspref"+card, MODE_PRIVATE)
        if (sharedPrefs!!.contains(productID)){
            sharedPrefs!!.edit().remove(productID).apply()
        }
    }

    /**
     * Cleaning the bookmarks by fetching whats active and cleaning old bookmarks
     **/

    fun cleanBookmarks(loanList: ArrayList<LoanItem>)
    {
        val sharedPrefs = context!!.getSharedPreferences("bookmarkOtherspref"+card, MODE_PRIVATE)

        // An entry is kept only if its key equals some loan's ProductReference.toString(). An
        // empty loan list removes every entry.
        for (entry in sharedPrefs.all.entries) {

            var isInactieve : Boolean = true
            for (loan in loanList) {
                if(loan.ProductReference.toString() == entry.key)
                {
                    isInactieve = false
                }

            }
            if (isInactieve) {
                sharedPrefs.edit().remove(entry.key).apply()
            }
        }


        // The same rule applied to the position bookmarks written by saveBookmark.
        val sharedBooksPrefs = context!!.getSharedPreferences("bookmarkPref"+card, MODE_PRIVATE)

        for (entry in sharedBooksPrefs.all.entries) {

            var isInactieve : Boolean = true
            for (loan in loanList) {
                if(loan.ProductReference.toString() == entry.key)
                {
                    isInactieve = false
                }

            }
            if (isInactieve) {
                sharedBooksPrefs.edit().remove(entry.key).apply()
            }
        }
    }

    val bookmarkUnSynced: ArrayList<Bookmark> get() {

        val unsynced = ArrayList<Bookmark>()
        val sharedPrefs = context.getSharedPreferences("bookmarkPref"+card, MODE_PRIVATE)
        for (entry in sharedPrefs.all.entries) {
            // Expects every value in this file to be Bookmark JSON as written by saveBookmark.
            val bookmarkJS: Bookmark  = Gson().fromJson(entry.value.toString() , Bookmark::class.java)
            if(!bookmarkJS.synced)
            {
                unsynced.add(bookmarkJS)
            }
        }

        return unsynced

    }

    @Throws(URISyntaxException::class)
    fun deleteEbookandStatusDocs(loanList: ArrayList<LoanItem>, database: BooksDatabase)
    {
        // Scans the main file for keys written by saveEBookID and saveStatusDocument.
        for (entry in sharePrefs.all.entries) {
            if (entry.key.contains("eBookId"))
            {
                // Example: key "eBookId123" gives product id "123", which is compared with each
                // loan's ProductReference.
                val id = entry.key.replace("eBookId","")
                var isInactieve : Boolean = true
                for (loan in loanList) {
                    if(loan.ProductReference.toString() == id)
                    {
                        isInactieve = false
                    }

                }
                if (isInactieve) {
                    // The stored value is the bookID; it is used to find matching rows in the
                    // books table.
                    val books: List<Book> = database.books.has(sharePrefs.getString(entry.key,"")!!)
                    if (books != null && !books.isEmpty()) {
                        val item: Book = books[0]
                        // Deletes the downloaded file at the first match's url, then that row.
                        val file = File(item.url)
                        if (file.exists()) {
                            file.delete()
                        }
                        database.books.delete(books[0])
                    }
                    // The key is removed even when no book row was found.
                    editor.remove(entry.key).apply()
                }
            }
            else if (entry.key.contains("STATUSDOC")){
                // Example: key "STATUSDOC123" gives "123"; the saved status document is removed if
                // no loan has that reference.
                val id = entry.key.replace("STATUSDOC","")
                var isInactieve : Boolean = true
                for (loan in loanList) {
                    if(loan.ProductReference.toString() == id)
                    {
                        isInactieve = false
                    }

                }
                if (isInactieve) {
                    editor.remove(entry.key).apply()
                }
            }
        }
    }

    /**
     * apply and then commit both write; the commit also writes any other changes pending on the
     * shared editor.
     */
    fun saveEBookID(productID: String, bookID: String) {
        editor
            .putString("eBookId"+ productID, bookID)
            .apply()
        editor.commit()
    }

    fun getEBookID(productID: String): String {
        // Returns an empty string when no e-book id is saved for the product.
        return sharePrefs.getString("eBookId" + productID, "")!!
    }

    fun saveStatusDocument(doc: StatusDocument, id: String) {
        editor
            .putString("STATUSDOC" + id, Gson().toJson(doc, StatusDocument::class.java))
            .commit()
    }

    fun getStatusDocument(id: String): StatusDocument? {
        val document = sharePrefs.getString("STATUSDOC" + id, null)
        // Gson returns null for null input, so a missing document gives null.
        return Gson().fromJson(document, StatusDocument::class.java)
    }
}
