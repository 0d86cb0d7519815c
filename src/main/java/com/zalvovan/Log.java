/*
 * Wraps android.util.Log. The five level methods drop a message unless Configuration.getUseLog()
 * is true at call time. The API and HTTP helpers build a message and go through those methods
 * under fixed tags, so the same switch governs them.
 */
package com.zalvovan;

import java.util.Map;

/**
 * The SDK's console log: prints through android.util.Log while Configuration.getUseLog() is on.
 */
public class Log {
    private static final String API_TAG = "ZalvovanAPI";
    private static final String HTTP_TAG = "ZalvovanHTTP";

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null on to
        // android.util.Log.
        if (Configuration.getUseLog()) android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        if (Configuration.getUseLog()) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (Configuration.getUseLog()) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (Configuration.getUseLog()) android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        if (Configuration.getUseLog()) android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void APICalled(String method, String params) {
        // Example: APICalled("UIView.show", "id : 3") logs "[Called] UIView.show" with "id : 3" on
        // the next line, at info level under API_TAG.
        i(API_TAG, "[Called] " + method + "\n" + params);
    }

    public static void APICallback(String method, String result) {
        i(API_TAG, "[Callback] " + method + "\n" + result);
    }

    public static void APIReturn(String method, String value) {
        i(API_TAG, "[Return] " + method + "\n" + value);
    }

    public static void HttpStart(int id, String method, String url, Map<String, String> headers, String body) {
        // Logged at debug level. The headers map prints through its toString, and the id ties this
        // line to the matching success or fail line.
        d(HTTP_TAG, "[" + id + "] start " + method + " " + url + "\nheaders : " + headers + "\nbody : " + body);
    }

    public static void HttpEndSuccess(int id, String method, String url, String body) {
        d(HTTP_TAG, "[" + id + "] success " + method + " " + url + "\nbody : " + body);
    }

    /**
     * Failures log at warn level, so they stand apart from the debug-level start and success
     * lines.
     */
    public static void HttpEndFail(int id, String method, String url, String body) {
        w(HTTP_TAG, "[" + id + "] fail " + method + " " + url + "\nbody : " + body);
    }
}
