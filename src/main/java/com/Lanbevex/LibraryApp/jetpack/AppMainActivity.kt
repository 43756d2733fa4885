/*
 * Hosts one navigation host and a side drawer, and switches between a login graph and a main graph
 * depending on whether SessionUtil reports a logged-in session. onCreate fills shared state in
 * OfflineVars and the companion database. setupNavigation then calls showLogInMenu or
 * showLoggedInMenu, each of which rebuilds the drawer list and replaces the nav graph. Drawer taps
 * return through onClick, which maps the tapped title to a destination. A "Logout" broadcast, or a
 * confirmed logout from the drawer, clears the session, stops playback and shows the login menu
 * again.
 */
package com.Lanbevex.LibraryApp.jetpack

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.Helpers.LoginHelper
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.adapters.CustomDrawerAdapter
import com.Lanbevex.LibraryApp.entities.DrawerItem
import com.Lanbevex.LibraryApp.entities.Global
import com.Lanbevex.LibraryApp.entities.Identity
import com.Lanbevex.LibraryApp.entities.User
import com.Lanbevex.LibraryApp.jetpack.db.BiblioDB
import com.Lanbevex.LibraryApp.player.MyExoPlayer
import com.Lanbevex.LibraryApp.reader.db.BooksDatabase
import com.Lanbevex.LibraryApp.services.IFileDownloader
import com.Lanbevex.LibraryApp.services.PlayerService
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.SessionUtil
import com.google.android.material.navigation.NavigationView
import com.mcxiaoke.koi.ext.onClick
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber
import java.io.File

/**
 * Registered as the drawer adapter's click listener, so it receives item titles rather than
 * positions.
 */
class AppMainActivity : AppCompatActivity(), CustomDrawerAdapter.ClickListener {
    private lateinit var sessionUtil: SessionUtil
    private lateinit var mDrawerList: ListView
    private lateinit var mReceiver: BroadcastReceiver
    private lateinit var mFilter: IntentFilter
    /**
     * Used with !! in the menu methods, so showLogInMenu and showLoggedInMenu must not run before
     * setupNavigation has assigned it.
     */
    var navController: NavController?=null
    private lateinit var toolbarTitle: TextView
    /**
     * An empty string means no author search is pending; onResume checks this.
     */
    private var author:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Matches intents whose action is "Logout"; the receiver is registered with it at the end
        // of onCreate.
        mFilter=IntentFilter("Logout")
        AppCenter.start(application, "<APP_CENTER_APP_SECRET>",
            Analytics::class.java, Crashes::class.java)
        setContentView(R.layout.activity_app_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.j_toolbar))
        toolbarTitle = findViewById<Toolbar>(R.id.j_toolbar).findViewById(R.id.toolbar_titlex)
        val hamburgerIcon=findViewById<Toolbar>(R.id.j_toolbar).findViewById<ImageView>(R.id.hamburger_icon)
        hamburgerIcon.onClick {
            findViewById<DrawerLayout>(R.id.j_drawer_layout).openDrawer(GravityCompat.START)
        }
        // Order matters: setGlobals creates sessionUtil, which setupNavigation reads through
        // isLogged, and it sets the root path that checkAndCreateDirs uses.
        setGlobals()
        checkAndCreateDirs()
        setupNavigation()
        if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                arrayOf(android.Manifest.permission.READ_PHONE_STATE),100)
        }
        // The session is cleared before setupNavigation runs, so that call always takes the
        // showLogInMenu branch, and showLogInMenu then runs a second time.
        mReceiver=object :BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                with(sessionUtil){ logout() }
                setupNavigation()
                stopMediaPlayer()
                showLogInMenu()
            }
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, mReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        // The receiver registered in onCreate goes with this activity.
        unregisterReceiver(mReceiver)
        super.onDestroy()
    }

    /**
     * A call with a String argument resolves to this overload and not to Activity.setTitle, so the
     * custom toolbar TextView is updated on the UI thread.
     */
    private fun setTitle(title:String){
        runOnUiThread {
            toolbarTitle.text = title
        }
    }

    /**
     * database is stored in the companion, so it outlives this instance; playerService is the
     * intent that stopMediaPlayer later stops.
     */
    private fun setGlobals(){
        database= BiblioDB.getInstance(application)
        sessionUtil= SessionUtil(applicationContext)
        OfflineVars.offlineFilesRootPath=this.applicationInfo.dataDir
        OfflineVars.mainContext=this
        OfflineVars.playerService= Intent(applicationContext, PlayerService::class.java)
    }

    /**
     * Creates the root and any missing parents, and does nothing if the path already exists.
     */
    private fun checkAndCreateDirs()
    {
        val rootFile=File(OfflineVars.offlineFilesRootPath)
        if(!rootFile.exists())
        {
            rootFile.mkdirs()
        }
    }
    /**
     * Looks up the drawer list and controller again on each call because the logout receiver also
     * calls this.
     */
    private fun setupNavigation(){
        mDrawerList=findViewById(R.id.left_drawer)
        navController = findNavController(R.id.nav_host_fragment)
        if(sessionUtil.isLogged()) showLoggedInMenu() else
            showLogInMenu()
    }

    fun showLogInMenu() {
        // Assigning a new graph resets the back stack to the start destination of nav_login.
        navController!!.graph=navController!!.navInflater.inflate(R.navigation.nav_login)
        findViewById<TextView>(R.id.nav_header_text).text=""
        val navMenuItems = ArrayList<DrawerItem>()
        navMenuItems.add(DrawerItem(getString(R.string.login), R.drawable.ic_logout))
        navMenuItems.add(
            DrawerItem(
                getString(R.string.support),
                R.drawable.ic_support
            )
        )
        navMenuItems.add(DrawerItem(getString(R.string.about), R.drawable.ic_logo_grey))
        // The login menu has three entries. onClick matches their titles, so these strings must
        // stay identical to the ones it compares against.
        val adapter = CustomDrawerAdapter(
            applicationContext,
            R.layout.custom_drawer_item, navMenuItems
        )
        adapter.setOnClickListener(this)
        mDrawerList.adapter = adapter
        findViewById<NavigationView>(R.id.j_navigationView).setupWithNavController(navController!!)
        setTitle(getString(R.string.login))
    }

    fun showLoggedInMenu(){
        val sessionLibrary=with(sessionUtil) { library }
        // A logged-in session whose library has a null LibraryReference throws here.
        val libraryRef=sessionLibrary.LibraryReference!!
        val asitIs=with(sessionUtil){ cardAsitIs }.toString()
        val pin=sessionUtil.pin.toString()
        with(User){ identity= Identity(libraryRef, asitIs, pin)  }
        // The header text starts with " : ". For example, card 1234567890 becomes " : 1234567890",
        // which is 13 characters.
        var cardNo=(" : "+with(sessionUtil) { cardAsitIs }.toString())
        // Example: " : 1234567890" has its range 10 to 13 replaced, which gives " : 1234567***".
        if(LoginHelper.isSocialSecurityNumber(asitIs)){
            if(cardNo.length>2){
                // Mask the last three digits of the social security number
                cardNo=cardNo.replaceRange(cardNo.length-3,cardNo.length,"***")
                findViewById<TextView>(R.id.nav_header_text).text=cardNo
            }
        }else{
            findViewById<TextView>(R.id.nav_header_text).text=(cardNo)
        }
        // The logged-in menu has eight entries, shown in the order they are added.
        val navMenuItems = ArrayList<DrawerItem>()
        navMenuItems.add(DrawerItem(getString(R.string.myloans), R.drawable.ic_card))
        navMenuItems.add(
            DrawerItem(
                getString(R.string.menu_explore_books),
                R.drawable.ic_library_round
            )
        )
        navMenuItems.add(DrawerItem(getString(R.string.search), R.drawable.ic_search_grey))
        navMenuItems.add(DrawerItem(getString(R.string.settings), R.drawable.ic_settings))
        navMenuItems.add(
            DrawerItem(
                getString(R.string.support),
                R.drawable.ic_support
            )
        )
        navMenuItems.add(DrawerItem(getString(R.string.about), R.drawable.ic_logo_grey))
        navMenuItems.add(DrawerItem(getString(R.string.mylibrary), R.drawable.ic_card))
        navMenuItems.add(DrawerItem(getString(R.string.logout), R.drawable.ic_logout))
        val adapter = CustomDrawerAdapter(
            applicationContext,
            R.layout.custom_drawer_item, navMenuItems
        )
        adapter.setOnClickListener(this)
        mDrawerList.adapter = adapter
        setupNavController()
    }

    private fun setupNavController(){
        // Inflating nav_main resets the back stack, so choosing "my loans" always returns to a
        // fresh graph.
        navController!!.graph=navController!!.navInflater.inflate(R.navigation.nav_main)
        // onBackPressed treats myLoansFragment as the home screen, where pressing back minimizes
        // the app.
        navController!!.graph.startDestination = R.id.myLoansFragment
        AppBarConfiguration.Builder().setDrawerLayout(findViewById<DrawerLayout>(R.id.j_drawer_layout)).build()
        findViewById<NavigationView>(R.id.j_navigationView).setupWithNavController(navController!!)
        setTitle(getString(R.string.myloans))
        // onClick sets this flag to false before handling any tap, so it is true again only after
        // this method runs.
        AppStatus.isMyLoansAttached=true
    }
    /**
     * The companion is initialized once per process on first access, so Global.baseUrl is read
     * only at that moment.
     */
    companion object{
        /**
         * Assigned in setGlobals; reading it before the first onCreate throws
         * UninitializedPropertyAccessException.
         */
        lateinit var database: BiblioDB
        val httpClient: OkHttpClient.Builder = OkHttpClient.Builder()
        val builder: Retrofit.Builder = Retrofit.Builder()
            .baseUrl(Global.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val retrofit=builder.client(httpClient.build()).build()
        val client=retrofit.create(IFileDownloader::class.java)
    }

    /**
     * Only stores the author. The search screen opens on the next onResume.
     */
    fun searchByAuthor(author:String){
        this.author=author
    }

    /**
     * author is cleared only after navigate succeeds. If it throws, the value stays, and the next
     * onResume tries again.
     */
    private fun navToSearch(){
        try{
            val b=Bundle()
            b.putString("search_author",author)
            findNavController(R.id.nav_host_fragment).
            navigate(R.id.searchBookFragment,b)
            setTitle(getString(R.string.search))
            author=""
        }catch (e: IllegalArgumentException){
            Timber.e("Can't open 2 links at once!")
        }
    }

    override fun onResume() {
        super.onResume()
        if(author.isNotEmpty()){
            navToSearch()
        }

    }

    /**
     * Branches compare the title against localized strings, so each title must be unique across
     * both menus.
     */
    override fun onClick(mTitle: String) {
        findViewById<DrawerLayout>(R.id.j_drawer_layout).closeDrawers()
        AppStatus.isMyLoansAttached=false
        // The IllegalArgumentException that navigate can throw is caught and logged, so a failed
        // navigation does not crash the activity.
        try{
        when {
            mTitle == getString(R.string.myloans) -> {
                setupNavController()
            }
            mTitle == getString(R.string.menu_explore_books) -> {
                navController?.navigate(R.id.categoryFragment)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.search) -> {
                navController?.navigate(R.id.searchBookFragment)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.mylibrary) -> {
                navController?.navigate(R.id.myLibraryFragment)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.settings) -> {
                navController?.navigate(R.id.settingsFragment)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.support) -> {
                // The login graph and the main graph have separate support destinations, chosen
                // here by session state.
                if(sessionUtil.isLogged()) navController?.navigate(R.id.supportFragment) else
                navController?.navigate(R.id.supportFragment_l)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.about) -> {
                // The same split applies to about: aboutFragment in the main graph,
                // aboutFragment_l otherwise.
                if(sessionUtil.isLogged()) navController?.navigate(R.id.aboutFragment) else
                navController?.navigate(R.id.aboutFragment_l)
                setTitle(mTitle)
            }
            mTitle == getString(R.string.login) -> {
                showLogInMenu()
            }
            mTitle == getString(R.string.logout) -> {
                // Logging out happens only on "yes"; the negative button does nothing beyond
                // closing the dialog.
                val dialog=AlertDialog.Builder(this)
                    .setMessage(resources.getString(R.string.confirm_logout))
                dialog.setPositiveButton(resources.getString(R.string.yes)) { _, _ ->
                    val booksDatabase= BooksDatabase(this)
                    // Deletes each stored book's file or directory at book.url, then its row. A
                    // failure for one book is swallowed so the remaining books are still
                    // processed.
                    booksDatabase.books.list().forEach { book->
                        try{
                            File(book.url).deleteRecursively()
                            booksDatabase.books.delete(book)
                        }catch (e:Exception){}
                    }
                    // Playback stops before the session is cleared, and the login menu is rebuilt
                    // last.
                    stopMediaPlayer()
                    with(sessionUtil) { logout() }
                    showLogInMenu()
                }
                dialog.setNegativeButton(resources.getString(R.string.no)){  _, _ ->
                }
                dialog.show()
            }
        }
    }catch (e: IllegalArgumentException){
            Timber.e("Can't open 2 links at once!")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return NavigationUI.navigateUp(Navigation.findNavController(this, R.id.nav_host_fragment),findViewById<DrawerLayout>(R.id.j_drawer_layout))
    }

    /**
     * Back never pops single fragments. An open drawer is closed first. Otherwise, on the home
     * screen of the current graph the app is minimized, and anywhere else the graph is rebuilt
     * from its start.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.j_drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.j_drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            if (with(sessionUtil) { isLogged() }) {
                if (navController?.currentDestination?.id == R.id.myLoansFragment)
                {
                    minimizeApp()
                }
                else setupNavController()
            }else{
                if(navController?.currentDestination?.id == R.id.loginFragment_l)
                    minimizeApp()
                else showLogInMenu()
            }
        }
    }
    /**
     * Launches the home screen instead of finishing, so this activity and its state stay alive.
     */
    private fun minimizeApp() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }
    private fun stopMediaPlayer(){
        // The service is stopped only while MyExoPlayer.stopped is false, using the intent stored
        // in setGlobals.
        if(!MyExoPlayer.stopped)
        {
            stopService(OfflineVars.playerService)
        }
    }
}
