/*
 * Sends HTTP requests through Volley for one fixed URL and method string, configured by setters
 * that must be called before one of the execute methods. The public execute overloads choose a
 * default content type if no Content-Type header set one, turn parameters into a query string or a
 * form body, and pass everything to a private execute that maps the method string to a Volley
 * constant and builds a ZalvovanRetryPolicy. executeRequest then builds a ZalvovanRequest and adds
 * it to ZalvovanRequestQueue under the optional tag. Both success and failure reach the caller's
 * listener with a Result and a converter value. Headers, content type and start time live on the
 * instance, so they carry over to later calls on it.
 */
package com.zalvovan.network

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.android.volley.NetworkError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.TimeoutError
import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * The converter turns response bytes into T on success, and turns error bodies or an empty array
 * into T on failure, so text requests always hand the listener a value.
 */
open class NetworkHelper<T> (
    private val url: String,
    private val method: String,
    private val converter: (ByteArray) -> T
) {
    /**
     * Stored in seconds and multiplied by 1000 for the retry policy, so the default 15 becomes
     * 15000 ms.
     */
    private var timeOutSec: Int = 15
    /**
     * Used only by text requests; executeBitmap uses the IMAGE_ constants instead of this field
     * and retryMultiplier.
     */
    private var retryCount = 1
    private var retryMultiplier = 0f

    /**
     * When true, the HttpStart/HttpEnd logs are skipped, but httpEndSuccess still logs the
     * latency.
     */
    private var ignoreLog = false

    /**
     * A duplicate key replaces the earlier value.
     */
    private val headers: MutableMap<String, String> = HashMap()
    private var latency: Long = 0
    private var startTime: Long = 0
    /**
     * Set either by a Content-Type header or by the first execute overload that finds it empty;
     * once set it stays for later calls.
     */
    private var contentType: String = ""
    private var requestQueueTag: String? = null

    fun setTimeoutSecond(sec: Int) {
        timeOutSec = sec
    }

    fun setRetryCount(count: Int) {
        retryCount = count
    }

    fun setRetryMultiplier(multiplier: Float) {
        retryMultiplier = multiplier
    }

    /**
     * An empty key is logged and ignored.
     */
    fun addHeader(key: String, value: String) {
        if (key.isEmpty()) {
            Log.w(tag, "Header key is null.")
            return
        }

        // header values containing control or non-ASCII characters are dropped
        for (c in value) {
            // Only characters 0x20 to 0x7e pass, so a value containing a tab or an accented letter
            // drops the whole header without any log.
            if (c < 0x20.toChar() || 0x7f.toChar() <= c) {
                return
            }
        }

        // The match ignores case, but the header is stored under the caller's spelling of the key.
        if (key.equals("Content-Type", ignoreCase = true)) {
            contentType = value
        }

        headers[key] = value
    }

    /**
     * Each entry goes through addHeader, so the same filtering applies and a key repeated in a
     * later call overrides an earlier one.
     */
    fun addHeaders(headers: Map<String, String>) {
        headers.forEach { (key, value) ->
            addHeader(key, value)
        }
    }

    fun setRequestQueueTag(tag: String?) {
        requestQueueTag = tag
    }

    fun getRequestQueueTag(): String? {
        return requestQueueTag
    }

    /**
     * The Bitmap is cast to T without a check, so T must be a Bitmap type for the caller to use
     * the value.
     */
    fun executeBitmap(
        listener: (result: Result, bitmap: T?) -> Unit
    ) {
        // An empty URL is reported at once: nothing is queued and httpStart is not called.
        if (TextUtils.isEmpty(url)) {
            listener(Result(65538, "url is null or empty"), null)
            return
        }

        val request = ZalvovanImageRequest(
            url, headers, Response.Listener<Bitmap> { response ->
                httpEndSuccess("bitmap")
                @Suppress("UNCHECKED_CAST")
                listener.invoke(Result(0, "Success"), response as T)
            }, Response.ErrorListener { error ->
                if (null != error) {
                    // The message joins the error class name, its message and any response body.
                    // For example, a 404 with a body gives the class name followed by " [Response
                    // Data] " and that body.
                    val msg = StringBuilder()
                    msg.append(error.javaClass.simpleName)

                    if (!TextUtils.isEmpty(error.message)) {
                        msg.append(" [Error Message] ")
                        msg.append(error.message)
                    }

                    // Stays 0 when no response came back, for example on a timeout.
                    var httpStatus = 0
                    val networkResponse = error.networkResponse
                    if (null != networkResponse) {
                        httpStatus = networkResponse.statusCode
                        val data = networkResponse.data
                        if (null != data && data.isNotEmpty()) {
                            msg.append(" [Response Data] ")
                            msg.append(String(data))
                        }
                    }

                    httpEndFail(msg.toString())

                    // Timeouts get their own code; every other image error shares one code.
                    val result = if (error is TimeoutError) {
                        Result(65540, msg.toString(), httpStatus)
                    } else {
                        Result(65539, msg.toString(), httpStatus)
                    }
                    listener.invoke(result, null)
                } else {
                    httpEndFail(null)

                    listener.invoke(
                        Result(65539, "Unknown Error"),
                        null
                    )
                }
            })

        // Only the timeout comes from the setters here. Retries and the multiplier are fixed at 2
        // and 2.0f.
        request.retryPolicy = ZalvovanRetryPolicy(
            timeOutSec * 1000,
            IMAGE_MAX_RETRIES_DEFAULT,
            IMAGE_MAX_MULT_DEFAULT
        )
        request.setShouldCache(IMAGE_SHOULD_CACHE_DEFAULT)

        // null means no body is logged for image requests.
        httpStart(null)
        ZalvovanRequestQueue.getInstance().add(
            request,
            requestQueueTag
        )
    }

    private fun executeRequest(
        url: String,
        method: Int,
        requestPriority: Request.Priority,
        shouldCache: Boolean,
        retryPolicy: RetryPolicy,
        content: ByteArray,
        listener: (result: Result, response: T) -> Unit
    ) {
        // The response String is encoded back to UTF-8 bytes so that every converter receives the
        // same input type.
        val responseListener = Response.Listener<String> { response ->
            httpEndSuccess(response)

            listener.invoke(
                Result(0, "Success"),
                converter(response.toByteArray())
            )
        }

        // Failures still call the converter. For example, CONVERTER_JSON_OBJECT given an empty
        // array fails to parse and yields an empty JSONObject.
        val errorListener = Response.ErrorListener { error ->
            if (null != error) {
                val msg = StringBuilder()
                msg.append(error.javaClass.simpleName)

                if (!TextUtils.isEmpty(error.message)) {
                    msg.append(" [Error Message] ")
                    msg.append(error.message)
                }

                var httpStatus = 0
                var responseBody: String? = null
                val networkResponse = error.networkResponse
                if (null != networkResponse) {
                    httpStatus = networkResponse.statusCode
                    val data = networkResponse.data
                    if (null != data && data.isNotEmpty()) {
                        responseBody = String(data)
                        msg.append(" Response ").append(responseBody)
                    }
                }

                httpEndFail(msg.toString())

                // Errors fall into three codes: timeout, no connection or network failure, and
                // everything else, such as server errors.
                val result = if (error is TimeoutError) {
                    Result(65540, msg.toString(), httpStatus)
                } else if (error is NoConnectionError || error is NetworkError) {
                    // When the Volley library detects a request fails, it invokes the error listener
                    // that is defined by the response listener.
                    // In your error listener, you must check the type of error
                    // that is returned to appropriately handle it.
                    Result(65539, msg.toString(), httpStatus)
                } else {
                    Result(65538, msg.toString(), httpStatus)
                }
                // A server error body is passed through the converter so the caller can read the
                // server's error payload.
                if (null == responseBody) {
                    listener.invoke(result, converter(byteArrayOf()))
                } else {
                    listener.invoke(result, converter(responseBody.toByteArray()))
                }
            } else {
                httpEndFail(null)

                listener.invoke(
                    Result(65539, "Unknown Error"),
                    converter(byteArrayOf())
                )
            }
        }

        val request = ZalvovanRequest(
            method,
            url,
            requestPriority,
            headers,
            responseListener,
            errorListener
        )
        request.setShouldCache(shouldCache)
        // Server error responses also go through the retry policy instead of failing on the first
        // attempt.
        request.setShouldRetryServerErrors(true)
        request.retryPolicy = retryPolicy
        // contentType is always set by now, because every execute path fills a default before
        // reaching here.
        request.setBodyContentType(
            contentType,
            ENCODING
        )
        request.body = content

        // The request body is logged as text, so binary content appears as decoded bytes.
        httpStart(content)
        ZalvovanRequestQueue.getInstance().add(
            request,
            requestQueueTag
        )
    }

    fun execute(
        json: JSONObject,
        listener: (result: Result, cmd: T) -> Unit
    ) {
        // The JSON default applies only if no content type is set yet.
        if (TextUtils.isEmpty(contentType)) contentType =
            "application/json"
        execute(url, method, json.toString().toByteArray(), listener)
    }

    fun execute(
        content: ByteArray,
        listener: (result: Result, cmd: T) -> Unit
    ) {
        if (TextUtils.isEmpty(contentType)) contentType =
            "application/octet-stream"
        // This is the only path that queues at NORMAL priority; the others use the IMMEDIATE
        // default.
        execute(
            url,
            method,
            content,
            listener,
            Request.Priority.NORMAL,
            false
        )
    }

    fun execute(
        listener: (result: Result, cmd: T) -> Unit
    ) {
        // With an empty map, GET sends the URL with no added query and other methods send an empty
        // body.
        execute(mapOf(), listener)
    }

    fun execute(
        params: Map<String, String>,
        listener: (result: Result, cmd: T) -> Unit
    ) {
        if (TextUtils.isEmpty(contentType)) contentType =
            "application/x-www-form-urlencoded"

        // Only GET puts the parameters in the URL. HEAD and every other method get them as a
        // form-encoded body.
        if (GET == method) {
            val getUrl = makeGetUrl(url, params)
            execute(getUrl, method, byteArrayOf(), listener)
        } else {
            execute(
                url,
                method,
                encodeParameters(params),
                listener
            )
        }
    }

    /**
     * Both the URL check and the method check call the listener themselves and return before
     * anything is queued.
     */
    private fun execute(
        url: String,
        method: String,
        content: ByteArray,
        listener: (result: Result, cmd: T) -> Unit,
        requestPriority: Request.Priority = Request.Priority.IMMEDIATE,
        shouldCache: Boolean = false
    ) {
        if (TextUtils.isEmpty(url)) {
            listener(Result(65538, "url is null or empty"), converter(byteArrayOf()))
            return
        }

        // The match is case-sensitive, so "get" gives -1 and is rejected as a wrong method.
        val requestMethod = convertRequestMethod(method)
        if (requestMethod < 0) {
            val wrongMethodMsg = "wrong method :  $method"
            Log.e(tag, wrongMethodMsg)
            listener(Result(65538, wrongMethodMsg), converter(byteArrayOf()))
        } else {
            val requestTimeout = timeOutSec * 1000
            val retryPolicy = ZalvovanRetryPolicy(
                requestTimeout,
                retryCount,
                retryMultiplier
            )
            executeRequest(
                url,
                requestMethod,
                requestPriority,
                shouldCache,
                retryPolicy,
                content,
                listener
            )
        }
    }

    /**
     * startTime is overwritten on each start, so overlapping requests on one instance measure
     * latency from the latest start.
     */
    private fun httpStart(body: ByteArray?) {
        startTime = System.nanoTime()

        if (!ignoreLog) {
            val bodyString: String? = if (null == body) {
                null
            } else {
                String(body)
            }
            Log.HttpStart(
                hashCode(),
                method,
                url,
                headers,
                bodyString
            )
        }
    }

    private fun httpEndSuccess(respBody: String) {
        val nsec = System.nanoTime() - startTime
        // Integer division truncates: 250_400_000 ns becomes 250 ms.
        latency = nsec / 1000000
        Log.v(tag, "$url : ${latency}ms")

        if (!ignoreLog) {
            Log.HttpEndSuccess(
                hashCode(),
                method,
                url,
                respBody
            )
        }
    }

    /**
     * Failures record no latency.
     */
    private fun httpEndFail(respBody: String?) {
        if (!ignoreLog) {
            Log.HttpEndFail(
                hashCode(),
                method,
                url,
                respBody
            )
        }
    }

    /**
     * Returns -1 for null or any string that is not one of the eight constants.
     */
    private fun convertRequestMethod(method: String?): Int {
        when (method) {
            GET -> return Request.Method.GET
            POST -> return Request.Method.POST
            PUT -> return Request.Method.PUT
            DELETE -> return Request.Method.DELETE
            HEAD -> return Request.Method.HEAD
            OPTIONS -> return Request.Method.OPTIONS
            TRACE -> return Request.Method.TRACE
            PATCH -> return Request.Method.PATCH
        }
        return -1
    }

    private fun makeGetUrl(url: String, params: Map<String, String>): String {
        val uriBuilder: Uri.Builder = Uri.parse(url).buildUpon()
        params.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value)
        }
        return uriBuilder.toString()
    }

    private fun encodeParameters(params: Map<String, String>): ByteArray {
        if (params.isEmpty()) return byteArrayOf()

        val builder = Uri.Builder()
        params.forEach { (key, value) ->
            if (key.isEmpty()) return@forEach
            builder.appendQueryParameter(key, value)
        }
        val uri = builder.build()
        // encodedQuery is null when every key was empty, which gives an empty body. For example,
        // {"a":"1","b":"x y"} gives "a=1&b=x%20y".
        return uri.encodedQuery?.toByteArray() ?: byteArrayOf()
    }

    companion object {
        private const val tag = "NetworkHelper"

        const val IMAGE_MAX_RETRIES_DEFAULT = 2
        const val IMAGE_MAX_MULT_DEFAULT = 2.0f
        const val IMAGE_SHOULD_CACHE_DEFAULT = true

        const val GET = "GET"
        const val POST = "POST"
        const val PUT = "PUT"
        const val DELETE = "DELETE"
        const val HEAD = "HEAD"
        const val OPTIONS = "OPTIONS"
        const val TRACE = "TRACE"
        const val PATCH = "PATCH"

        private const val ENCODING = "UTF-8"

        @JvmStatic
        val CONVERTER_JSON_OBJECT = fun(bytes: ByteArray): JSONObject {
            return try {
                JSONObject(String(bytes))
            } catch (e: JSONException) {
                JSONObject()
            }
        }

        @JvmStatic
        val CONVERTER_STRING = fun(bytes: ByteArray): String {
            return String(bytes)
        }

        @JvmStatic
        val CONVERTER_BYTE_ARRAY = fun(bytes: ByteArray): ByteArray {
            return bytes
        }
    }
}
