/*
 * Companion helpers for offline playback checks, color lookup, toasts, recursive deletion and
 * free-space checks. isEnoughAvailableSpace relies on getAvailableInternalMemorySizeInMB, which
 * reports megabytes, or -1 when the size is unknown.
 */
package com.Lanbevex.LibraryApp.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.widget.Toast
import androidx.core.content.ContextCompat
import timber.log.Timber
import java.io.File

class Utils {
    companion object {
        private fun isPlayingOfflineSingleMp3Possible(
            dataDir: String,
            productId: Int?
        ): Boolean {
            // Looks for dataDir/productId/productId.mp3; a null productId puts the text null into
            // the path, giving dataDir/null/null.mp3.
            val audioFile = File("$dataDir/$productId/$productId.mp3")
            return audioFile.exists()
        }

        /**
         * Only the single-MP3 file layout makes offline playback possible here.
         */
        fun isPlayingOfflinePossible(dataDir: String, productId: Int?): Boolean {
            if (isPlayingOfflineSingleMp3Possible(dataDir, productId)) {
                return true
            }
            return false
        }

        fun getColorWrapper(context: Context, id: Int): Int {
            // API 23 and later call Context.getColor directly, and older versions go through
            // ContextCompat.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.getColor(id)
            } else ContextCompat.getColor(context, id)
        }

        fun showToast(context: Context?, message: String?, length: Int) {
            // A null context or message shows nothing, and if the toast throws, the message is
            // logged as an error instead.
            if (context != null && message != null) {
                try {
                    Toast.makeText(context, message, length).show()
                } catch (exp: Exception) {
                    Timber.e(message)
                }
            }
        }

        fun deleteRecursive(fileOrDirectory: File) {
            try {
                if (fileOrDirectory.isDirectory)
                    // Children are deleted first because File.delete fails on a non-empty
                    // directory, and a null listFiles result is treated as empty.
                    for (child in fileOrDirectory.listFiles() ?: arrayOf<File>())
                        deleteRecursive(child)

                fileOrDirectory.delete()
            } catch (e: Exception) {
            }
        }

        fun isEnoughAvailableSpace(fileSize: Long): Boolean {
            val availableSize = getAvailableInternalMemorySizeInMB()
            // An unknown size (-1) never blocks the caller
            if (availableSize < 0)
                return true
            // fileSize must be given in megabytes; for example, 500 MB free with a fileSize of 600
            // returns false.
            return availableSize >= fileSize
        }

        private fun getAvailableInternalMemorySizeInMB(): Long {
            var availableSize = -1L
            try {
                val path = Environment.getDataDirectory()
                val stat = StatFs(path.path)
                val blockSize = stat.blockSizeLong
                // For example, 262,144 free blocks of 4096 bytes make 1,073,741,824 bytes, and
                // dividing by 1,048,576 gives 1024 MB; integer division drops any remainder.
                availableSize = stat.availableBlocksLong * blockSize / Constants.MEGABYTE
            } catch (e: Exception) {
                // Size stays unknown (-1)
            }
            return availableSize
        }
    }


}
