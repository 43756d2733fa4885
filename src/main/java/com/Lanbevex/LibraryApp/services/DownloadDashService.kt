/*
 * Runs an ExoPlayer download service that takes add, remove, pause, clear-expired and init
 * commands as intents. It keys every download as "userId/productId" and reports progress to the
 * loans screen through broadcasts limited to this app's package. onCreate must build the
 * DownloadManager before the base class starts, because the base class gets it through
 * getDownloadManager. Each command restarts a one-second main-thread task that reads the whole
 * download index and broadcasts each state, while a single listener, attached on the first add,
 * reports changes as they happen. Both paths use updateProductStatus to drop exact repeats and
 * update the shared OfflineVars maps of active and removing downloads.
 */
package com.Lanbevex.LibraryApp.services

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.Lanbevex.LibraryApp.Helpers.OfflineVars
import com.Lanbevex.LibraryApp.R
import com.Lanbevex.LibraryApp.utils.AppStatus
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.mcxiaoke.koi.ext.toStringList
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import timber.log.Timber

/**
 * Passing 0 to DownloadService means the base class does not run the service in the foreground, so
 * the empty Notification from getForegroundNotification is not posted.
 */
class DownloadDashService : DownloadService(0), CoroutineScope {
    private val jobId = 1
    private lateinit var downloadManager: DownloadManager
    private lateinit var dataSourceFactory: DefaultDataSourceFactory
    /**
     * Built without a looper argument, so it runs on the thread that constructs the service, the
     * main thread for an Android service; it carries the periodic reporting task.
     */
    private val handler = Handler()
    val delay: Int = 1000
    /**
     * Set false while a command is handled or while any download is queued, downloading or
     * removing. sendAllDownloadStates sets it back to true first, so the periodic task stops
     * broadcasting once nothing is active.
     */
    private var serviceIsIdle = true
    private var listenerAdded = false
    /**
     * Holds the last message broadcast for each download id, which updateProductStatus uses to
     * drop repeats; ACTION_INIT_DOWNLOADER_SERVICE replaces it with an empty map.
     */
    private var lastProductStatus = HashMap<String, Message>()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * messageValue gives the kind of update (0 queued, 1 paused, 2 downloading, 3 finished or
     * deleted, 4 failed, 5 removing); messageStatus holds the text shown, if any.
     */
    private class Message {
        var messageValue: Int = 0
        var messageStatus = ""
    }

    override fun onCreate() {
        try{
            if (!handlerThread.isAlive) handlerThread.start()
            Handler(handlerThread.looper)
            val databaseProvider = OfflineVars.exoDatabaseProvider
            // Runs each download task directly on the thread that submits it instead of handing it
            // to a pool.
            val downloadExecutor = Executor(Runnable::run)
            dataSourceFactory = DefaultDataSourceFactory(OfflineVars.mainContext!!, Util.getUserAgent(OfflineVars.mainContext!!, "DownloadDashService"));
            // Must be assigned before super.onCreate, because the base class asks
            // getDownloadManager for it and the lateinit field would otherwise still be unset.
            downloadManager = DownloadManager(
                OfflineVars.mainContext!!,
                databaseProvider!!,
                OfflineVars.SimpleDownloadCache.getInstance(OfflineVars.mainContext!!)!!,
                dataSourceFactory,
                downloadExecutor
            )
            super.onCreate()
        } catch (e: Exception) {
            Timber.e(e)
            // Without its download manager the service cannot serve a command, so it does not
            // come up.
            throw e
        }
    }

    /**
     * On API 21 and up, a platform job with id 1 watches the download manager's requirements;
     * older devices get no scheduler.
     */
    override fun getScheduler(): Scheduler? {
        return if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            PlatformScheduler(this, jobId)
        else null
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>
    ): Notification {
        return Notification()
    }

    override fun onDestroy() {
        // Drops the pending reporting task so it cannot run after the service is destroyed.
        handler.removeCallbacksAndMessages(null)
        handlerThread.quit()
        try{
            super.onDestroy()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * The base onStartCommand is never called, so the actions below are handled only here.
     * Example: userId "u1" and productId 42 give id "u1/42"; a missing userId becomes the text
     * "null" and a missing productId becomes 0.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        serviceIsIdle = false
        // A null intent handles no action and posts no reporting task, though serviceIsIdle has
        // already been set to false.
        if (intent == null) return START_REDELIVER_INTENT
        val userId: String = "${intent.getStringExtra("userId")}"
        // Download ids have the form "userId/productId"
        if (intent.action == "ACTION_ADD_DOWNLOAD") {
            // Resumes a manager that is paused as a whole, so the new request can start.
            if(downloadManager.isInitialized) {
                if(downloadManager.downloadsPaused) {
                    downloadManager.resumeDownloads()
                }
            }
            // A missing "Uri" extra turns into the text "null" here.
            val url: String = intent.getStringExtra("Uri").toString()
            val id: String = userId + "/" + intent.getIntExtra("productId", 0)
            // No stream keys are given, so the request picks no subset of the content's streams.
            val streamKeys: List<StreamKey> = emptyList()
            val downloadRequest: DownloadRequest = DownloadRequest.Builder(id, Uri.parse(url))
                    .setStreamKeys(streamKeys)
                    .build()
            startDownloading(downloadRequest)
        }

        if (intent.action == "ACTION_REMOVE_DOWNLOAD") {
            removeDownload(userId + "/" + intent.getIntExtra("productId", 0))
        }

        if (intent.action == "ACTION_PAUSE_DOWNLOAD") {
            pauseDownload(userId + "/" + intent.getIntExtra("productId", 0))
        }
        if (intent.action == "ACTION_INIT_DOWNLOADER_SERVICE") {
            // With the cache empty, updateProductStatus treats every download as new, so the next
            // report sends all states again.
            lastProductStatus = HashMap()
            sendAllDownloadStates(userId)
        }

        if (intent.action == "ACTION_CLEAR_EXPIRED_LOANS") {
            val itemsUrl: String = intent.getStringExtra("Uri").toString()
            // For this action the "Uri" extra holds product ids separated by ';', and these are
            // the downloads of this user to keep.
            val ids: List<String> = itemsUrl.toStringList(";")
            clearExpiredBooks(ids, userId)
        }
        // Keep reporting download states while the service is busy
        val handlerTask = object : Runnable {
            override fun run() {
                // Broadcasts only while something is active, but always posts itself again, so it
                // runs every second until the next command or onDestroy removes it.
                if (serviceIsIdle == false) {
                    sendAllDownloadStates(userId)
                }
                handler.postDelayed(this, delay.toLong())
            }
        }
        // One reporting task at a time: the one of an earlier command is replaced.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(handlerTask, delay.toLong())
        return START_REDELIVER_INTENT
    }

    override fun getDownloadManager(): DownloadManager {
        return downloadManager
    }

    /**
     * Removes each download of userId whose product id is not in ids and leaves other users'
     * downloads alone. Example: ids ["12","15"] for user "u1" keep "u1/12", remove "u1/30" and
     * leave "u2/30".
     */
    private fun clearExpiredBooks (
            ids: List<String>,
            userId: String
    ) {
        try{
            val downloadCursor = downloadManager.downloadIndex.getDownloads()
            try {
                while (downloadCursor.moveToNext()) {
                    val download = downloadCursor.download
                    if (!ids.contains(download.request.id.split('/').last()) && download.request.id.split('/').first() == userId) {
                        removeDownload(download.request.id)
                    }
                }
            } finally {
                downloadCursor.close()
            }
        } catch (e: Exception) {
            Timber.e(e)
    }

    }
    /**
     * Property initializers run at construction, so the thread exists before onCreate starts it,
     * even though it is declared down here.
     */
    var handlerThread = HandlerThread("BiblioMsgHandler")
    /**
     * Stores msg and returns true when prodItem has no earlier message or its value or text
     * differ; an exact repeat returns false. Example: two sends of value 2 with the same 40% text
     * broadcast once, and a later 41% broadcasts again.
     */
    private fun updateProductStatus (
            prodItem: String,
            msg: Message
    ): Boolean {
        if (!lastProductStatus.containsKey(prodItem)) {
            lastProductStatus[prodItem] = msg
        } else {
            val lastMsg = lastProductStatus[prodItem]
            if (lastMsg == null || lastMsg.messageValue != msg.messageValue || lastMsg.messageStatus != msg.messageStatus) {
                lastProductStatus[prodItem] = msg
            } else {
                return false
            }
        }
        return true
    }

    private fun sendDownloading (
            prodItem: String,
            message: String
    ) {
        val msg = Message()
        msg.messageValue = 2
        msg.messageStatus = message
        // The && stops before updateProductStatus while the loans screen is hidden, so states from
        // that time are neither sent nor cached.
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            // Limits delivery to receivers in this app's package.
            intent.setPackage("com.Lanbevex.LibraryApp")
            // Receivers get only the product id, for example "42" from "u1/42".
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("downloading", true)
            intent.putExtra("value", message)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendPaused (
            prodItem: String,
            message: String
    ) {
        val msg = Message()
        msg.messageValue = 1
        msg.messageStatus = message
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("paused", true)
            intent.putExtra("value", message)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendFinished (
            prodItem: String
    ) {
        val msg = Message()
        msg.messageValue = 3
        msg.messageStatus = ""
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("finished", true)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendDeleted (
            prodItem: String
    ) {
        val msg = Message()
        // Uses the same value and text as sendFinished, so updateProductStatus treats a finished
        // report and a deleted report for one id as the same message.
        msg.messageValue = 3
        msg.messageStatus = ""
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("deleted", true)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendRemoving (
            prodItem: String
    ) {
        val msg = Message()
        msg.messageValue = 5
        msg.messageStatus = ""
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("removing", true)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendFailed (
            prodItem: String
    ) {
        val msg = Message()
        msg.messageValue = 4
        msg.messageStatus = ""
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("failed", true)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun sendQueued (
            prodItem: String
    ) {
        val msg = Message()
        msg.messageValue = 0
        msg.messageStatus = ""
        if (AppStatus.isMyLoansForeGround && updateProductStatus(prodItem, msg)) {
            val intent = Intent("com.axiell.biblio.services.myloans.updateui")
            intent.setPackage("com.Lanbevex.LibraryApp")
            intent.putExtra("item_id", prodItem.split('/').last())
            intent.putExtra("queued", true)
            OfflineVars.mainContext!!.sendBroadcast(intent)
        }
    }

    private fun removeDownload (
            downloadId: String
    ) {
        downloadManager.removeDownload(downloadId)
    }

    private fun pauseDownload (
            downloadId: String
    ) {
        // A non-zero stop reason moves the download to the stopped state, which the listener and
        // the periodic report then show as paused.
        downloadManager.setStopReason(downloadId, 1)
    }

    private fun startDownloading(
            downloadRequest: DownloadRequest
    ) {
        // Marks the id as active in the shared map before the manager starts it; STATE_COMPLETED
        // removes it again.
        OfflineVars.dashDownloads[downloadRequest.id] = 2
        downloadManager.addDownload(downloadRequest)
        // Clears any pause of the whole manager so the added request can run.
        downloadManager.resumeDownloads()
        // One listener serves every download of this manager.
        if (listenerAdded) return
        listenerAdded = true
        // Unlike the periodic report, listener events are not filtered by user. Before the first
        // add in this service instance there is no listener, and changes reach the screen only
        // through sendAllDownloadStates.
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onInitialized(downloadManager: DownloadManager) {
                Timber.d("Download Initialized")
            }

            override fun onIdle(downloadManager: DownloadManager) {
                Timber.d("Download Idle")
            }

            override fun onDownloadRemoved(
                downloadManager: DownloadManager,
                download: Download
            ) {
                // Send broadcast sendDeleted
                sendDeleted(download.request.id)
                Timber.d("onDownloadRemoved event")
            }

            override fun onDownloadChanged(
                    downloadManager: DownloadManager,
                    download: Download,
                    finalException: Exception?
            ) {
                Timber.d("onDownloadChanged event")
                when(download.state) {
                    Download.STATE_QUEUED -> {
                        sendQueued(download.request.id)
                        Timber.d("Downloading queued")
                    }
                    Download.STATE_STOPPED -> {
                        sendPaused(download.request.id, "Paused")
                        Timber.d("Downloading stopped")
                    }
                    Download.STATE_DOWNLOADING -> {
                        // No progress is broadcast here; the percentage comes from the periodic
                        // report.
                        if (!OfflineVars.dashDownloads.containsKey(download.request.id))
                        OfflineVars.dashDownloads[download.request.id] = 2
                        Timber.d("Downloading ...")
                    }
                    Download.STATE_COMPLETED -> {
                        Timber.d("Done Downloading")
                        sendFinished(download.request.id)
                        OfflineVars.dashDownloads.remove(download.request.id)
                    }
                    Download.STATE_FAILED -> {
                        sendFailed(download.request.id)
                        Timber.d("Failed Downloading")
                    }
                    Download.STATE_REMOVING -> {
                        sendRemoving(download.request.id)
                        Timber.d("Removing download")
                    }
                    Download.STATE_RESTARTING -> {
                        Timber.d("Restart downloading")
                    }
                    else -> {}
                }
            }
        })
    }

    private fun sendAllDownloadStates(userId: String) {
        // Collects every id in the download index so that ids left in dashRemoving but no longer
        // indexed can be reported as deleted.
        val downLoadsList: MutableMap<String, Int> = ConcurrentHashMap()
        try {
            // Assumes idle until a queued, removing or downloading download of any user is seen;
            // an early return or an IOException leaves it true.
            serviceIsIdle = true
            if (!::downloadManager.isInitialized) return
            val downloadCursor = downloadManager.downloadIndex.getDownloads()
            try {
                while (downloadCursor.moveToNext()) {
                    val download = downloadCursor.download
                    Timber.d(download.percentDownloaded.toString())
                    if (downLoadsList.containsKey(download.request.id) == false)
                        downLoadsList[download.request.id] = 5
                    // Completed downloads are sent again on every pass, but updateProductStatus
                    // drops each repeat.
                    if (download.state == Download.STATE_COMPLETED)
                        if (download.request.id.split('/').first() == userId) {
                        sendFinished(download.request.id)
                        OfflineVars.dashDownloads.remove(download.request.id)
                    }
                    if (download.state == Download.STATE_QUEUED) {
                        serviceIsIdle = false
                        // While the manager is paused, this user's queued downloads show as paused
                        // with a percentage: 37.8 floors to 37, giving the paused text, a space
                        // and "37%". Other users' downloads are reported as queued.
                        if (downloadManager.downloadsPaused) {
                            if (download.request.id.split('/').first() == userId)
                                sendPaused(download.request.id,
                                    getString(R.string.paused) + " " + (floor(download.percentDownloaded).toFloat()).roundToInt() + "%")
                            else
                                sendQueued(download.request.id)
                        } else {
                            sendQueued(download.request.id)
                        }
                    }
                    if (download.state == Download.STATE_STOPPED) {
                        if (download.request.id.split('/').first() == userId)
                            sendPaused(download.request.id,
                                getString(R.string.paused) + " " + (floor(download.percentDownloaded).toFloat()).roundToInt() + "%")
                    }
                    if (download.state == Download.STATE_REMOVING) {
                        serviceIsIdle = false
                        if (download.request.id.split('/').first() == userId) {
                            sendRemoving(download.request.id)
                            // Records the id so that, once it leaves the index, the loop after the
                            // cursor reports it as deleted.
                            if (!OfflineVars.dashRemoving.containsKey(download.request.id))
                                OfflineVars.dashRemoving[download.request.id] = 5
                        }
                    }
                    if (download.state == Download.STATE_DOWNLOADING) {
                        serviceIsIdle = false
                        if (download.request.id.split('/').first() == userId) {
                            if (downloadManager.downloadsPaused) {
                                sendPaused(
                                    download.request.id,
                                    getString(R.string.paused) + floor(download.percentDownloaded).toFloat()
                                        .roundToInt() + "%"
                                )
                            } else {
                                // Skips unknown or very small progress: 0.4 floors to 0 and a
                                // negative value stays below 0, so neither is sent.
                                if (floor(download.percentDownloaded).toFloat() > 0)
                                    sendDownloading(
                                        download.request.id,
                                        getString(R.string.download_status) + ": " + floor(download.percentDownloaded).toFloat()
                                            .roundToInt() + "%"
                                    )
                                if (!OfflineVars.dashDownloads.containsKey(
                                        download.request.id
                                    )
                                )
                                    OfflineVars.dashDownloads[download.request.id] = 2
                            }
                        }
                    }
                }
            } finally {
                downloadCursor.close()
            }
            // An id still in dashRemoving but gone from the index has finished removing, so it is
            // reported as deleted and taken out of the map.
            for (entry: MutableMap.MutableEntry<String, Int> in OfflineVars.dashRemoving) {
                if (!downLoadsList.containsKey(entry.key)) {
                    sendDeleted(entry.key)
                    OfflineVars.dashRemoving.remove(entry.key)
                }
            }
        } catch (e: IOException) {
            // Only an IOException from reading the index is caught; any other exception reaches
            // the caller.
            Timber.e(e, "Failed to query downloads")
        }
    }
}
