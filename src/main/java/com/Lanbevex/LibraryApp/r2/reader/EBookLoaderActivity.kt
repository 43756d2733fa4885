/*
 * Downloads an LCP license for a product, lets the license fetch the protected EPUB, then parses,
 * records and serves the book from a local HTTP server before handing it to EpubActivity. onCreate
 * reads the fulfillment URL and calls initVars, which picks a free port and starts the server.
 * onStart then works on a background thread, either reopening a book already in the database
 * through loadOfflineBook or going through downloadLcpl, parseIntentLcpl and prepareToServe. Both
 * paths meet in prepareAndStartActivityWithLCP, where handleLcpPassphrase checks a passphrase hash
 * against the license before the EPUB is added to the server. The shared flag
 * AppStatus.isEBookLoaderAlive, cleared in onDestroy, keeps later steps from starting a reader
 * once the activity is gone.
 */
package com.Lanbevex.LibraryApp.r2.reader

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.reader.EpubActivity
import com.Lanbevex.LibraryApp.reader.books
import com.Lanbevex.LibraryApp.reader.R2SyntheticPageList
import com.Lanbevex.LibraryApp.reader.db.Book
import com.Lanbevex.LibraryApp.reader.db.BooksDatabase
import com.Lanbevex.LibraryApp.reader.db.PositionsDatabase
import com.Lanbevex.LibraryApp.services.IFileDownloader
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.Lanbevex.LibraryApp.utils.ConnectionUtil
import com.Lanbevex.LibraryApp.utils.SessionUtil

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.FutureTask
import java.util.zip.ZipException

import kotlin.concurrent.thread

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.then

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import org.jetbrains.anko.intentFor
import org.readium.r2.lcp.`public`.LCPService
import org.readium.r2.lcp.`public`.R2MakeLCPService
import org.readium.r2.shared.Encryption
import org.readium.r2.shared.Injectable
import org.readium.r2.shared.Publication
import org.readium.r2.shared.drm.DRM
import org.readium.r2.shared.drm.DRMLicense
import org.readium.r2.shared.parser.xml.XmlParser
import org.readium.r2.streamer.container.Container
import org.readium.r2.streamer.parser.PubBox
import org.readium.r2.streamer.parser.epub.EncryptionParser
import org.readium.r2.streamer.parser.epub.EpubParser
import org.readium.r2.streamer.server.Server

import org.zeroturnaround.zip.ZipUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

import com.mcxiaoke.koi.HASH

/**
 * Expects a "fulfillmentUrl" extra and a "productId" extra, and finishes at once when the
 * fulfillment URL is absent or null.
 */
class EBookLoaderActivity : Activity() {

    /**
     * Directory that holds downloaded licenses, each saved as "<productID>.lcpl".
     */
    private var lcpFilesPath = OfflineVars.offlineFilesRootPath + "/ebooks"
    private var fulfillmentLink: String = ""
    private val encryptionParser = EncryptionParser()
    /**
     * External files directory with a trailing slash; loadOfflineBook puts the stored book file
     * name straight after it.
     */
    private lateinit var R2DIRECTORY: String
    private lateinit var positionsDB: PositionsDatabase
    private lateinit var lcplFileDir: File
    /**
     * Starts as the id that sessionUtil saved for productID, and is later overwritten by
     * prepareToServe with the publication identifier, or with "" for a non-EPUB publication.
     */
    private var bookID = ""
    /**
     * Set from the first database row that matches bookID; a non-null value is what sends onStart
     * down the offline path.
     */
    private var selectedBook: Book? = null

    lateinit var preferences: SharedPreferences
    lateinit var productID: String
    lateinit var parser: EpubParser
    /**
     * Port picked in initVars, used for the server, for the "<identifier>-publicationPort"
     * preference and for the synthetic page list base URL.
     */
    var localPort: Int = 0
    lateinit var lcplFile: File
    lateinit var server: Server
    lateinit var lcpService: LCPService
    lateinit var database: BooksDatabase
    lateinit var connectionUtil: ConnectionUtil
    lateinit var sessionUtil: SessionUtil
    /**
     * Set by loadOfflineBook; validatePassphrase reads it to choose session.offlineResolve over
     * session.resolve.
     */
    var offlineBook: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before any other work so the background steps started later see the activity as
        // alive.
        AppStatus.isEBookLoaderAlive = true

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_ebook_loader)
        lcpService = R2MakeLCPService(this)

        // The extra counts only when it is present and non-null; toString turns whatever type it
        // holds into the link string.
        fulfillmentLink = if (intent.hasExtra("fulfillmentUrl") && intent.extras!!.get("fulfillmentUrl") != null) {
            intent.extras!!.get("fulfillmentUrl").toString()
        } else ""

        // With no link, initVars never runs, so its lateinit fields stay unset; onStart checks the
        // same emptiness before it touches them.
        if (fulfillmentLink.isEmpty()) {
            // Show user that is not a valid epub
            Toast.makeText(applicationContext, getString(R.string.no_valid_ebook), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            findViewById<ProgressBar>(R.id.ebook_loader_progressBar).visibility = View.VISIBLE
            findViewById<TextView>(R.id.ebook_loader_status).visibility = View.VISIBLE
            // prepareToServe writes the per-book port into these preferences.
            preferences = getSharedPreferences("org.readium.r2.settings", Context.MODE_PRIVATE)
            initVars()
        }
    }

    override fun onStart() {
        super.onStart()
        if (fulfillmentLink.isNotEmpty()) {
            // Runs off the UI thread because the session lookup, the database query, parsing and
            // the blocking waits in the later steps would otherwise stall the UI.
            thread(start = true) {
                bookID = sessionUtil.getEBookID(productID)

                // Reopening needs the saved license file, a known book id and a matching database
                // row; a miss at any of these falls back to a fresh download.
                if (lcplFile.exists() && bookID != "") {
                    val book = database.books.has(bookID)
                    if (book != null && book.isNotEmpty()) {
                        selectedBook = book[0]
                    }
                    if (selectedBook != null) {
                        loadOfflineBook()
                    } else {
                        downloadLcpl()
                    }
                } else {
                    downloadLcpl()
                }
            }
        }
    }

    private fun loadOfflineBook() {
        offlineBook = true
        val fullPathFile = "$R2DIRECTORY${selectedBook?.fileName}"
        val file = File(fullPathFile)
        val pubBox = parser.parse(fullPathFile)
        if (pubBox != null) {

            // Without a table of contents, each reading-order item is added to listOfTables with
            // its final extension removed. The regex only matches the last dot and what follows
            // it, so "a.b.xhtml" becomes "a.b".
            if (pubBox.publication.tableOfContents.size < 1) {
                val regex = Regex("(\\.[^.]+)$")
                pubBox.publication.readingOrder.forEach {
                    it.title = it.title?.let { title -> regex.replace(title, "") }
                    pubBox.publication.listOfTables.add(it)
                }
            }

            // Only a container that carries DRM information goes on; otherwise this method returns
            // without starting the reader.
            pubBox.container.drm?.let {
                prepareAndStartActivityWithLCP(it, pubBox, selectedBook!!, file, fullPathFile, pubBox.publication)
            }
        }
    }

    private fun initVars() {

        lcplFileDir = File(lcpFilesPath)

        // A missing extra gives the string "null", which then becomes part of the license file
        // name and the session lookup.
        productID = intent.extras?.get("productId").toString()

        // Binding port 0 lets the system choose a free port. The socket is closed so Server can
        // bind that port itself, and its localPort stays readable after close.
        val sock = ServerSocket(0)
        sock.localPort
        sock.close()
        val port = sock.localPort
        localPort = port

        server = Server(port)
        parser = EpubParser()
        // The server starts here, before the database is touched, so its bundled assets are loaded
        // before any book is registered.
        startServer()

        database = BooksDatabase(this)
        // Fills the shared books list, which prepareToServe later prepends new entries to.
        books = database.books.list()

        // For productID "123" this is lcpFilesPath + "/123.lcpl"; onStart uses the file's presence
        // to decide whether the book can be reopened.
        lcplFile = File("$lcpFilesPath/$productID.lcpl")

        sessionUtil = SessionUtil(this)
        connectionUtil = ConnectionUtil(this)

        R2DIRECTORY = "${this.getExternalFilesDir(null)?.path}/"

        positionsDB = PositionsDatabase(this)
    }

    private fun prepareAndStartActivityWithLCP(drm: DRM, pub: PubBox, book: Book, file: File, publicationPath: String, publication: Publication) {
        // Only the LCP brand is handled, and any other DRM brand does nothing here.
        if (drm.brand == DRM.Brand.lcp) {
            // Here add is false, so nothing is inserted, and lcp is true, so the server
            // registration waits for the passphrase check. The call still overwrites bookID with
            // the publication identifier.
            prepareToServe(pub, book.fileName, file.absolutePath, false, true)

            // The first callback fills in the encryption data from the license-bearing DRM and
            // swaps in the returned container and publication. The second registers the EPUB at
            // "/<fileName>" with the user properties JSON, builds the page list and launches
            // EpubActivity. handleLcpPassphrase does all its work before it returns, so get()
            // comes back at once.
            handleLcpPassphrase(publicationPath, drm, { d -> pub.apply {
                val values = parser.fillEncryption(this.container, this.publication, d)
                this.container = values.first
                this.publication = values.second
                d.license
            }}, { _ ->
                server.addEpub(pub.publication, pub.container, "/" + book.fileName, applicationContext.filesDir.path + "/" + Injectable.Style.rawValue + "/UserProperties.json")

                prepareSyntheticPageList(pub.publication, book)
                // Checked again after the slow license work so that an activity already destroyed
                // launches no reader.
                if (AppStatus.isEBookLoaderAlive) {
                    startActivity(intentFor<EpubActivity>("publicationPath" to publicationPath, "publicationFileName" to book.fileName, "publication" to publication, "bookId" to book.id))
                    finish()
                }
            }, {}).get()
        }
    }

    fun prepareSyntheticPageList(pub: Publication, book: Book) {
        // A page list is built only when the publication has none of its own and the positions
        // database has nothing yet for this book id; book.id and the metadata identifier must be
        // non-null or the !! throws.
        if (pub.pageList.isEmpty() && !positionsDB.positions.isInitialized(book.id!!)) {
            val syntheticPageList = R2SyntheticPageList(
                    positionsDB, book.id!!, pub.metadata.identifier!!)
            when(pub.type) {

                Publication.TYPE.EPUB -> {
                    syntheticPageList.execute(Triple("http://127.0.0.1:$localPort/", book.fileName!!, pub.readingOrder))
                }

                Publication.TYPE.WEBPUB -> {
                    syntheticPageList.execute(Triple("", book.fileName!!, pub.readingOrder))
                }

                else -> {}
            }
        }
    }

    /**
     * Retrieve the domain name from a url.
     *
     * @param   url    the url to parse.
     * @return         the domain name part of the url.
     */
    fun getDomainName(url: String): String {
        val urlCopy = url.replace("https://", "")
        return urlCopy.substring(0,urlCopy.indexOf("/"))
    }

    private fun downloadLcpl() {
        val url = fulfillmentLink
        // The license directory may not exist on first use, and the later write to lcplFile needs
        // it.
        if (!lcplFileDir.exists()) {
            lcplFileDir.mkdirs()
        }

        // The three progress steps are the license download, the license evaluation, and the parse
        // and save.
        updateProgress(resources.getString(R.string.loading) + " 1/3")

        val domain = getDomainName(url)

        val builder = OkHttpClient.Builder()

        // The base URL is only the host, and the call below gets the rest of the link as a
        // relative path. Together they request the whole fulfillment link.
        val retrofitService = Retrofit.Builder()
                .baseUrl("https://$domain")
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build()
                .create(IFileDownloader::class.java)

        val downloadCall = retrofitService.downloadFileWithDynamicUrlSync(url.replace("https://$domain/", ""))
        // Retrofit on Android delivers these callbacks on the main thread, which is why the file
        // write and the license parsing are moved onto other threads.
        downloadCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Only a response with a body goes on, and an empty body leaves the activity as it
                // is.
                if (response.body() != null) {
                    val writer = thread(start = true) {
                        val currentFile = File(lcplFile.path)
                        // writeResponseBodyToDisk first deletes any older license at this path.
                        val writtenToDisk = writeResponseBodyToDisk(response.body(), currentFile.path)

                        Timber.d("file download was a success? $writtenToDisk")
                    }

                    // The timer fires once after 500 ms on its own thread, so parseIntentLcpl and
                    // its sleeps and blocking calls also run off the UI thread.
                    if (AppStatus.isEBookLoaderAlive) {
                        val timer = Timer()
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                // The license is read once the writer has finished with the file,
                                // and the timer's thread ends after this single task.
                                writer.join()
                                timer.cancel()
                                val lcplJson = lcplFile.readBytes()
                                parseIntentLcpl(lcplJson)
                            }
                        }, 500L)
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Runs on the main thread, so the toast is shown directly.
                Toast.makeText(this@EBookLoaderActivity, getString(R.string.Please_try_again), Toast.LENGTH_SHORT).show()
                stopServer()
                finish()
            }
        })
    }

    fun parseIntentLcpl(lcpl: ByteArray) {
        updateProgress(resources.getString(R.string.loading) + " 2/3")

        try {
            // LcpLicense is built from the raw license bytes and this activity. evaluate returns a
            // path string or null, and a null ends the load here with no further step.
            val license = LcpLicense(lcpl, this)
            Thread.sleep(1000)

            val localPath = license.evaluate(lcpl)

            if (localPath != null) {
                val file = File(localPath)

                // Stays on this background thread: parsing, the database and the license check
                // block, and prepareToServe hands its own part to the UI thread.
                run {
                    if (AppStatus.isEBookLoaderAlive) {
                        Thread.sleep(2000)
                        // Parses the publication file that the license evaluation produced.
                        var pubBox = parser.parse(localPath)
                        if (pubBox != null){
                            // The container's own DRM is passed in; the returned pair replaces
                            // both the container and the publication in pubBox.
                            val values = parser.fillEncryption(pubBox.container, pubBox.publication, pubBox.container.drm)

                            pubBox.container = values.first
                            pubBox.publication = values.second

                            // Here add is true, so prepareToServe inserts the book, saves its
                            // identifier for productID and sets bookID to that identifier, which
                            // the lookup below depends on.
                            prepareToServe(pubBox, file.name, file.absolutePath, true, true)

                            updateProgress(resources.getString(R.string.loading) + " 3/3")

                            // Finds the row just inserted. loadOfflineBook then parses the file
                            // again from R2DIRECTORY plus its stored name and runs the passphrase
                            // check.
                            val book = database.books.has(bookID)
                            if (book != null && book.isNotEmpty()) {
                                selectedBook = book[0]
                                loadOfflineBook()
                            } else {
                                runOnUiThread {
                                    Toast.makeText(this, getString(R.string.Please_try_again), Toast.LENGTH_SHORT).show()
                                    stopServer()
                                    finish()
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception from the steps above ends here. The toast is posted to the UI thread,
            // while stopServer and finish run on this thread.
            runOnUiThread {
                Toast.makeText(applicationContext, resources.getString(R.string.failedopenbook) + " - " + resources.getString(R.string.Please_try_again), Toast.LENGTH_LONG).show()
            }
            stopServer()
            finish()
        }
    }

    fun updateProgress(text: String) {
        // Posted to the UI thread because every caller runs on a background thread.
        runOnUiThread { findViewById<TextView>(R.id.ebook_loader_status).text = text }
    }

    private fun handleLcpPassphrase(publicationPath: String, drm: DRM, parsingCallback: (DRM) -> Unit, callback: (DRM) -> Unit, callbackUI: () -> Unit): Promise<Unit, Exception> {
        val service = LcpHttpService(this)
        val session = LcpSession(publicationPath, this)

        fun validatePassphrase(activity: EBookLoaderActivity, service: LcpHttpService, session: LcpSession, passphraseHash: String):Promise<Any?, Exception> {
            // A separate preferences file keeps the last revocation list fetched, so a check can
            // still be done without network.
            val preferences = activity.getSharedPreferences("org.readium.r2.lcp", Context.MODE_PRIVATE)
            activity.connectionUtil.isNetworkConnected()

            // The revocation list is fetched on a Kovenant worker only while a network is
            // connected; otherwise the step yields null.
            return task {
                if (activity.connectionUtil.isNetworkConnected()){
                    service.certificateRevocationList("http://crl.edrlab.telesec.de/rl/EDRLab_CA.crl").get()
                } else {
                    null
                }
            }.then { pemCrl ->

                if (pemCrl != null){
                    preferences.edit().putString("pemCrtl", pemCrl).apply()
                    val status = if (!activity.offlineBook) {
                        session.resolve(passphraseHash, pemCrl).get()
                    } else {
                        session.offlineResolve(passphraseHash, pemCrl).get()
                    }
                    // A String status counts as refused: the user is told, the server stops, the
                    // activity finishes and the promise resolves to Unit. Any other status is
                    // passed on unchanged.
                    if (status is String) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, activity.getString(R.string.Please_try_again), Toast.LENGTH_SHORT).show()
                            activity.stopServer()
                            activity.finish()
                        }
                        Unit
                    } else {
                        status
                    }
                } else {
                    // Try to validate passphrase with saved pemCrl
                    val pemCrtl = preferences.getString("pemCrtl", "")!!
                    val status = if (!activity.offlineBook) {
                        session.resolve(passphraseHash, pemCrtl).get()
                    } else {
                        session.offlineResolve(passphraseHash, pemCrtl).get()
                    }
                    if (status is String) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, activity.getString(R.string.Please_try_again), Toast.LENGTH_SHORT).show()
                            activity.stopServer()
                            activity.finish()
                        }
                        Unit
                    } else {
                        status
                    }
                }
            }.fail { it.printStackTrace() }
        }

        // Runs on the calling thread, which waits for it anyway: Kovenant's worker pool (a single
        // thread on a two-core device) must stay free for validatePassphrase's task.
        return Promise.of(run {
            val passphrase = "<lcp-passphrase>"
            // The session is given only the SHA-256 hash of the passphrase.
            val passphraseHash = HASH.sha256(passphrase)
            val status = try {
                validatePassphrase(this, service, session, passphraseHash).get()
            } catch (e: Exception) {
                // A failed revocation list fetch or resolve ends here like a refused check.
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.Please_try_again), Toast.LENGTH_SHORT).show()
                    stopServer()
                    finish()
                }
                null
            }
            // Anything other than a DRMLicense was refused: the user has been told, and the book
            // is neither served nor opened.
            drm.license = (status as? DRMLicense) ?: return@run
            // Encryption data is filled in before the EPUB is served, because the server
            // registration in callback relies on the updated container and publication.
            drm.let { parsingCallback(it) }

            drm.let { callback(it) }
            callbackUI()
        })
    }

    fun prepareToServe(pub: PubBox?, fileName: String?, absolutePath: String, add: Boolean, lcp: Boolean) {

        // runOnUiThread runs the task at once when it is called on the UI thread; from a
        // background thread the caller blocks on get() until the UI thread has run it.
        val futureTask = FutureTask {

            val publication = pub!!.publication
            val container = pub.container
            // The identifier must be non-null. It becomes the book's href, the saved session id
            // and the returned id.
            var bookId: String = publication.metadata.identifier!!
            if (publication.type == Publication.TYPE.EPUB) {
                // The port is stored per book, for example "<identifier>-publicationPort" →
                // "54321".
                preferences.edit().putString("$bookId-publicationPort", localPort.toString()).apply()

                val stream = ByteArrayOutputStream()
                // getBitmapFromURL always returns null, so the stream stays empty. The stored cover
                // is the one unpacked from the EPUB below.
                val coverCompressed = publication.coverLink?.let { getBitmapFromURL(it.href!!)?.compress(Bitmap.CompressFormat.PNG, 100, stream) }

                if (coverCompressed == null && !publication.images.isEmpty()) {
                    getBitmapFromURL(publication.images.first().href!!)?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }

                // The cover bytes come straight from the EPUB zip entry that the cover href names,
                // without its leading slash; a ZipException leaves the cover null.
                val coverByteArray = publication.coverLink?.href?.let { coverLinkHref ->
                    try {
                        ZipUtil.unpackEntry(File(absolutePath), coverLinkHref.removePrefix("/"))
                    } catch (e: ZipException) {
                        null
                    }
                }

                val authorName = authorName(publication)

                if (add) { // Save Book in database

                    // The id -1 is replaced by the id that insert returns. When insert returns
                    // null, the book is neither listed nor saved for productID.
                    val book = Book(
                            id = -1L,
                            filePath = absolutePath,
                            title = publication.metadata.title,
                            author = authorName,
                            href = bookId,
                            cover = coverByteArray,
                            progression = "{}",
                            extension = Publication.EXTENSION.EPUB
                    )

                    database.books.insert(book, false)?.also {
                        book.id = it
                        books.add(0, book)

                        sessionUtil.saveEBookID(productID, bookId)
                    }
                }

                // For LCP books the server registration happens only after the passphrase check,
                // in prepareAndStartActivityWithLCP.
                if (!lcp) {
                    server.addEpub(publication, container, "/$fileName", applicationContext.filesDir.path + "/" + Injectable.Style.rawValue + "/UserProperties.json")
                }

                val book = Book(
                        filePath = absolutePath,
                        title = publication.metadata.title,
                        author = authorName,
                        href = bookId,
                        cover = coverByteArray,
                        progression = "{}",
                        extension = Publication.EXTENSION.EPUB
                )
                return@FutureTask bookId
            }
            // A non-EPUB publication yields "", which the caller stores in bookID.
            bookId = ""
            return@FutureTask bookId
        }

        runOnUiThread(futureTask)
        bookID = futureTask.get()
    }

    private fun startServer() {
        // The server is started only if it is not running; a start failure is only logged, and
        // resources load only when it is actually running.
        if (!server.isAlive) {
            try {
                server.start()
            } catch (e: IOException) {
                Timber.e(e.message)
            }

        }
        if (server.isAlive) {

            server.loadReadiumCSSResources(assets)
            server.loadR2ScriptResources(assets)
            server.loadR2FontResources(assets, applicationContext)

            // These search, hashing and highlight resources are served alongside every book as
            // injectable scripts and styles.
            server.loadCustomResource(assets.open("Search/mark.js"), "mark.js", Injectable.Script)
            server.loadCustomResource(assets.open("Search/search.js"), "search.js", Injectable.Script)
            server.loadCustomResource(assets.open("Search/mark.css"), "mark.css", Injectable.Style)

            server.loadCustomResource(assets.open("scripts/crypto-sha256.js"), "crypto-sha256.js", Injectable.Script)
            server.loadCustomResource(assets.open("scripts/highlight.js"), "highlight.js", Injectable.Script)
        }
    }

    private fun stopServer() {
        if (server.isAlive) {
            server.stop()
        }

    }

    override fun onDestroy() {
        // Cleared before super so that threads still running see the activity as gone and skip
        // launching the reader.
        AppStatus.isEBookLoaderAlive = false
        super.onDestroy()
    }

    fun authorName(publication: Publication): String {
        // Uses the first listed author, or "" when there are none.
        return publication.metadata.authors.firstOrNull()?.name ?: ""
    }

    fun getBitmapFromURL(src: String): Bitmap? {
        // no download
        return null
    }

    /**
     * Reads META-INF/encryption.xml from the container and adds one Encryption per EncryptedData
     * node to the publication through encryptionParser. A missing or unreadable file returns with
     * nothing changed.
     */
    private fun parseEncryption(container: Container, publication: Publication, drm: DRM?) {
        val encryptionData: ByteArray
        encryptionData = try {
            container.data(relativePath = "META-INF/encryption.xml")
        } catch (e: Exception) {
            return
        }

        val encryption = XmlParser()
        encryption.parseXml(ByteArrayInputStream(encryptionData), namespace = true)
        // Returns without changes when there is no encryption element or no EncryptedData in it.
        val data = encryption.getFirst("encryption")?.get("EncryptedData") ?: return
        for (node in data) {
            val encryption = Encryption()
            val retrievalURL = node.getFirst("KeyInfo")?.getFirst("RetrievalMethod")?.attributes?.get("URI") as String?

            if (retrievalURL == "license.lcpl#/encryption/content_key" && drm?.brand == DRM.Brand.lcp) {
                encryption.scheme = DRM.Scheme.lcp
            }
            encryption.algorithm = node.getFirst("EncryptionMethod")?.attributes?.get("Algorithm") as String?
            encryptionParser.parseEncryptionProperties(node, encryption)
            encryptionParser.add(encryption, publication, node)
        }
    }

    /**
     * Writes a stream of bytes to file.
     *
     * @param [body] The [okhttp3.ResponseBody] to write.
     * @param [path] The destination file.
     * @return True if written successfully, false otherwise.
     */
    fun writeResponseBodyToDisk(body: ResponseBody?, path: String): Boolean {
        // The outer try catches an IOException thrown while the streams are closed in the inner
        // finally.
        try {
            val file = File(path)

            // An older file is removed so the output starts empty.
            if (file.exists()) {
                file.delete()
            }

            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val fileReader = ByteArray(4096)

                // OkHttp gives -1 when the length is unknown, and the value is only used in the
                // progress log.
                val fileSize = body?.contentLength()
                var fileSizeDownloaded: Long = 0

                inputStream = body?.byteStream()
                outputStream = file.outputStream()

                while (true) {
                    val read = inputStream!!.read(fileReader)

                    // read returns -1 at end of stream, and only the first read bytes of each
                    // chunk are written.
                    if (read == -1) {
                        break
                    }

                    outputStream.write(fileReader, 0, read)

                    fileSizeDownloaded += read.toLong()

                    Timber.d("file download: $fileSizeDownloaded of $fileSize")
                }

                outputStream.flush()

                return true
            } catch (e: IOException) {
                // A failed copy returns false and leaves whatever part of the file was already
                // written.
                return false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            // Closing the streams failed
            return false
        }
    }
}
