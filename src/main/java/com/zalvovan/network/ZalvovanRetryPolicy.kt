/*
 * A Volley retry policy that retries only responses whose HTTP status is in the given set, 502 by
 * default. Throwing the error ends retrying at once. Errors without a response, such as timeouts,
 * still get the default backoff.
 */
package com.zalvovan.network

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.zalvovan.Log

class ZalvovanRetryPolicy(initialTimeoutMs: Int, maxNumRetries: Int, backoffMultiplier: Float, private val retryHttpStatusCode: Set<Int> = setOf(502)) : DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier) {
    @Throws(VolleyError::class)
    override fun retry(error: VolleyError) {
        Log.w(ZalvovanRetryPolicy::class.java.name, "retry : ${error.networkResponse?.statusCode}")
        error.networkResponse?.let {
            if (it.statusCode in retryHttpStatusCode) {
                super.retry(error)
            } else {
                throw error
            }
        } ?: super.retry(error)
    }
}
