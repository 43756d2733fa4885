/*
 * Holds process-wide mutable state for offline playback and downloads in a singleton, including a
 * Context reference, and lazily builds one shared media cache.
 */
package com.Lanbevex.LibraryApp.Helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

@SuppressLint("StaticFieldLeak")
object OfflineVars {
    var mainContext: Context? = null
    var playingItemId: Int = 0
    var offlineFilesRootPath = ""
    var playerService: Intent = Intent()
    var dashDownloads = HashMap<String, Int>()
    var dashRemoving = ConcurrentHashMap<String, Int>()
    var exoDatabaseProvider: ExoDatabaseProvider? = null

    object SimpleDownloadCache {
        private var sDownloadCache: SimpleCache? = null
        /**
         * Creates the cache in the media folder of the app cache directory on the first call, with
         * no eviction, and returns that same instance afterwards; context arguments passed on
         * later calls are ignored.
         */
        fun getInstance(context: Context): SimpleCache {
            if (sDownloadCache == null) sDownloadCache = SimpleCache(
                File(context.cacheDir, "media"),
                NoOpCacheEvictor(),
                ExoDatabaseProvider(context)
            )
            return sDownloadCache!!
        }
    }
}
