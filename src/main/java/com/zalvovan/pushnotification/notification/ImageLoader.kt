/*
 * Fills a push payload's big-picture and large-icon bitmaps, then calls the listener. A path
 * containing an http or https scheme is downloaded as a task on a cached thread pool. Any other
 * path is read from a local file right away, on the calling thread, and scaled down toward
 * 1000x400. If nothing needs downloading, the listener runs at once on the caller's thread.
 * Otherwise it runs on a pool thread after the downloads finish or the 20-second limit passes.
 */
package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImageLoader {

    companion object {
        private const val IMAGE_SIZE_WIDTH = 1000
        private const val IMAGE_SIZE_HEIGHT = 400
    }

    private val TAG = "ImageController"

    /**
     * Threads are made as needed: one for the task that waits on the downloads, plus one for each
     * download.
     */
    private val imageDownloadThreadPool: ExecutorService = Executors.newCachedThreadPool()

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, listener: () -> Unit) {
        val imageFutureTasks = arrayListOf<Callable<Unit>>()

        val imageUrl = payload.fileUrl
        if (imageUrl.isNotEmpty()) {
            // The check ignores case and matches the scheme anywhere in the string; every other
            // non-empty value is treated as a file path.
            if (imageUrl.contains("http://", true) || imageUrl.contains("https://", true)) { // url
                imageFutureTasks += Callable<Unit> {
                    val bitmap = downloadBitmap(imageUrl)
                    if (bitmap == null) {
                        Log.w(TAG, "BigPictureBitmap download is fail : $imageUrl")
                    } else {
                        // This is set from a pool thread; the listener reads the payload only
                        // after invokeAll returns.
                        payload.imageBitmap = bitmap
                    }
                }
            } else { // local file path
                loadBitmap(imageUrl)
                    ?.let { payload.imageBitmap = it }
                    ?: Log.w(TAG, "BigPictureBitmap load is fail : $imageUrl")
            }
        }

        val iconUrl = payload.largeIconUrl
        if (iconUrl.isNotEmpty()) {
            if (iconUrl.contains("http://", true) || iconUrl.contains("https://", true)) { // url
                imageFutureTasks += Callable<Unit> {
                    val bitmap = downloadBitmap(iconUrl)
                    if (bitmap == null) {
                        Log.w(TAG, "LargeIconUrl download is fail : $iconUrl")
                    } else {
                        payload.largeIconBitmap = bitmap
                    }
                }
            } else { // local file path
                loadBitmap(iconUrl)
                    ?.let { payload.largeIconBitmap = it }
                    ?: Log.w(TAG, "LargeIconUrl load is fail : $iconUrl")
            }
        }

        // With no remote image, the listener runs at once, and any local bitmaps have already been
        // set.
        if (imageFutureTasks.isEmpty()) {
            listener.invoke()
            return
        }

        // invokeAll blocks, so it runs inside another pool task and the caller is never held up.
        // Tasks still running after 20,000 ms are cancelled, their bitmaps stay unset, and the
        // listener fires anyway.
        imageDownloadThreadPool.execute {
            imageDownloadThreadPool.invokeAll(imageFutureTasks, 1000 * 20L, TimeUnit.MILLISECONDS)

            listener.invoke()
        }
    }

    /**
     * Returns null on an IOException or when the stream cannot be decoded; connecting and reading
     * each time out after 15 seconds.
     */
    private fun downloadBitmap(imageUrl: String): Bitmap? {
        Log.d(TAG, "downloadBitmap: $imageUrl")
        var result: Bitmap? = null
        var connection: URLConnection? = null
        try {
            val url: URL = URL(imageUrl)
            connection = url.openConnection()
            connection.setDoInput(true)
            connection.setReadTimeout(15000)
            connection.setConnectTimeout(15000)
            connection.connect()
            val input = connection.getInputStream()
            result = input.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }

        return result
    }

    /**
     * The first decode reads only the image size, and the second decodes with the computed sample
     * size. The result is null when the file cannot be read or decoded.
     */
    private fun loadBitmap(imagePath: String): Bitmap? {
        Log.d(TAG, "loadBitmap: $imagePath")

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imagePath, options)
        val sampleSize = calculateInSampleSize(options)
        options.inSampleSize = sampleSize
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(imagePath, options)
    }

    /**
     * Doubles the factor while both halved sides, divided by it, stay at or above the target. For
     * 4000x1600: the halves are 2000 and 800, giving factor 2, then 4, then stopping at 4 because
     * 800/4 = 200 < 400. The image decodes to 1000x400. For 1200x300 the half width 600 is under
     * 1000, so the factor stays 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options): Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1
        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= IMAGE_SIZE_HEIGHT &&
                halfWidth / inSampleSize >= IMAGE_SIZE_WIDTH
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
