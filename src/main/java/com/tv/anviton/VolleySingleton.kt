/*
 * Lazily builds a single Volley request queue tied to the application context and lets callers add
 * requests to it.
 */
package com.tv.anviton

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

// The one app-wide Volley request queue.
class VolleySingleton private constructor(context: Context) {
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        @Volatile
        private var instance: VolleySingleton? = null

        /**
         * Double-checked under the companion's lock, so concurrent first calls still create one
         * instance; later contexts are ignored.
         */
        fun getInstance(context: Context): VolleySingleton =
            instance ?: synchronized(this) { instance ?: VolleySingleton(context).also { instance = it } }
    }
}
