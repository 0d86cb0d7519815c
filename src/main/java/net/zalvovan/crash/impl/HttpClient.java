/*
 * Queues every request on one daemon worker, so requests run one at a time in the order they were
 * submitted and the caller returns at once. The worker opens an HttpURLConnection, sends the
 * optional body, reads the status, headers and body, and turns the outcome into an HttpResponse
 * code. It then calls the callback on the worker thread, for successes and failures alike.
 */
package net.zalvovan.crash.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests one after another on a background thread and hands each outcome to its
 * callback on that thread. Callers may hold locks, so nothing here blocks the caller.
 */
class HttpClient {

    interface HttpCallback {
        void onResponse(HttpResponse response, Map<String, List<String>> headers, String body);
    }

    /**
     * Applied to both connecting and reading, so a request that stalls in either phase ends as
     * TIMEOUT after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A daemon thread, so pending uploads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "|CrashReport-Http|");
        thread.setDaemon(true);
        return thread;
    });

    static void request(final String url, final String method, final byte[] body, final Map<String, String> headers, final HttpCallback callback) {
        executor.execute(() -> {
            // Header names are matched without regard to case, as HTTP defines them. Without an
            // answer there are no headers: null.
            Map<String, List<String>> responseHeaders = null;
            String responseBody = "";
            int resultCode;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setRequestMethod(method);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    // Fixed-length mode sends Content-Length up front and streams the body without
                    // buffering a second copy.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                // The request is completed here; this call waits for the server's status.
                int status = connection.getResponseCode();
                responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line appears in getHeaderFields under a null key; it is skipped
                    // because the case-insensitive comparator cannot compare null.
                    if (header.getKey() != null) {
                        responseHeaders.put(header.getKey(), header.getValue());
                    }
                }
                // Below 400 the body comes from the input stream, otherwise from the error stream,
                // which can be null and then reads as "".
                responseBody = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                // For example 204 becomes SUCCESS (0), while 302 and 404 are passed on as 302 and
                // 404.
                resultCode = (200 <= status && status < 300) ? HttpResponse.SUCCESS : status;
            } catch (SocketTimeoutException e) {
                // Caught before the general IOException, of which it is a subclass, so a timeout
                // keeps its own code.
                resultCode = HttpResponse.TIMEOUT;
            } catch (IOException | RuntimeException e) {
                CrashLogger.error("Request to " + url + " failed : " + e.getMessage());
                resultCode = HttpResponse.NETWORK_ERROR;
            } finally {
                if (connection != null) {
                    // Runs whether the request worked or failed.
                    connection.disconnect();
                }
            }
            if (callback != null) {
                // The callback runs on the worker thread; a slow callback delays every queued
                // request.
                callback.onResponse(new HttpResponse(resultCode), responseHeaders, responseBody);
            }
        });
    }

    /**
     * Closes the stream it is given and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
