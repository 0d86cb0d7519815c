package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Learns which URL a thread is about to request: URL connections consult the default
 * ResponseCache before they open their socket. This cache stores nothing and hands every call on
 * to the cache that was installed before it.
 */
class NetworkHooks extends ResponseCache {
    private static final ThreadLocal<String> requestedUrl = new ThreadLocal<>();

    private final ResponseCache previous;

    private NetworkHooks(ResponseCache previous) {
        this.previous = previous;
    }

    static synchronized void install() {
        ResponseCache current = ResponseCache.getDefault();
        if (!(current instanceof NetworkHooks)) {
            ResponseCache.setDefault(new NetworkHooks(current));
        }
    }

    /**
     * The URL the current thread asked for last, or "" if none; consume forgets it.
     */
    static String currentUrl(boolean consume) {
        String url = requestedUrl.get();
        if (consume) {
            requestedUrl.remove();
        }
        return url == null ? "" : url;
    }

    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) throws IOException {
        requestedUrl.set(uri.toString());
        return previous == null ? null : previous.get(uri, requestMethod, requestHeaders);
    }

    @Override
    public CacheRequest put(URI uri, URLConnection connection) throws IOException {
        return previous == null ? null : previous.put(uri, connection);
    }
}
