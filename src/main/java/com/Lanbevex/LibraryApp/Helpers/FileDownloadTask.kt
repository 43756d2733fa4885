/*
 * Downloads a URL on whatever thread runs this Runnable and writes the bytes to path, reporting
 * the outcome with index to an optional DownloaderCallback. downloadFile blocks until the Fuel
 * request completes and wraps the bytes in an already resolved Promise, mapping a failed request
 * to an empty array.
 */
package com.Lanbevex.LibraryApp.Helpers

import java.io.File
import java.net.URL

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result

import kotlinx.coroutines.runBlocking

import nl.komponents.kovenant.Promise

import com.github.kittinunf.fuel.coroutines.awaitByteArrayResponseResult

class FileDownloadTask(private val index: Int, private val path: String, private val url: String) : Runnable {

    /**
     * Stays null unless setDownloaderCallback is called before run; without it, results are
     * dropped silently.
     */
    private var listener: DownloaderCallback? = null

    override fun run() {
        try {

            val urlConnection = URL(url).openConnection()
            urlConnection.connect()

            val file = File(path)

            val fileData = downloadFile(url).get()

            // An earlier file is replaced only once the new download has data.
            if(fileData.isNotEmpty()){
                if (file.exists())
                    file.delete()
                file.createNewFile()
                file.writeBytes(fileData)
                listener?.onFinish(index)
            }else{
                // An empty array stands for both a failed request and an empty response body.
                listener?.onError("Unable To Te Fetch File", index)
            }

        } catch (e: Exception) {
            // Any thrown exception, whether from connecting or from writing the file, is reported
            // with an empty message.
            listener?.onError("", index)

        }
    }

    fun setDownloaderCallback(listener: DownloaderCallback) {
        this.listener = listener
    }

    fun downloadFile(url: String): Promise<ByteArray, Exception> {

        return Promise.of(runBlocking {
            val (_, response, result) = Fuel.get(url).awaitByteArrayResponseResult()
            when (result) {
                is Result.Success -> {
                    response.data
                }
                is Result.Failure -> {

                    ByteArray(0)
                }
            }
        })
    }

    interface DownloaderCallback {
        public fun onError(message: String, index: Int)
        public fun onFinish(index: Int)
    }

}
