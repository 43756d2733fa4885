package com.Lanbevex.LibraryApp.services

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Singleton that holds one Volley queue per process.
 */
class VolleyRequestQueue constructor(context: Context) {
    companion object {
        @Volatile
        private var instance: VolleyRequestQueue? = null

        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: VolleyRequestQueue(context).also { instance = it }
            }
    }

    /**
     * lazy creates the queue on first use, not when the singleton is built.
     */
    val requestQueue: RequestQueue by lazy {

        // applicationContext is key, it keeps you from leaking the
        // Activity or BroadcastReceiver if someone passes one in.
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }
}
