package com.zalvovan.pushnotification

import android.graphics.Bitmap

/**
 * The images of a push notification: the big picture (fileUrl) and the large icon (largeIconUrl), each an http(s) URL
 * or a file path ("" for none), and their bitmaps once ImageLoader has loaded them.
 */
class PushNotificationPayload(val fileUrl: String = "", val largeIconUrl: String = "") {
    var imageBitmap: Bitmap? = null
    var largeIconBitmap: Bitmap? = null
}
